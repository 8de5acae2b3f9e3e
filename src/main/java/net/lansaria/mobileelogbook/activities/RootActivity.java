package net.lansaria.mobileelogbook.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import net.lansaria.mobileelogbook.R;

import app.telterex.AccountStore;

import app.logbook.ui.PinLockActivity;

/**
 * Activity shown when the user starts the app.  Its only function is to redirect to either the
 * SetPinActivity or AuthenticationActivity depending on whether an ID key is stored in the default
 * shared preferences and whether an account is already loaded.
 */
public class RootActivity extends PinLockActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The flag is only ever set to true here, so the block runs at most once per process.
		if (!AccountStore.initialised) {
			AccountStore.initialised = true;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		/* If no ID key is stored, allow the user to set a PIN; otherwise, if no account is loaded
		 * and the authentication dialogue is not already showing, open the authentication screen. */
		Intent intent = null;
		// A missing IdKey preference means no PIN has been set yet, which takes priority over any
		// account check.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("IdKey", null) == null) {
			intent = new Intent(this, SetPinActivity.class);
		}
		else if (AccountStore.getUserInfo(this) == null &&
				getFragmentManager().findFragmentByTag("AuthenticationFragment") == null) {
			intent = new Intent(this, AuthenticationActivity.class);
		}
		// When a key exists and an account is loaded, this activity stays on its own layout.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
