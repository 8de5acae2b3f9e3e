package net.lansaria.mobileelogbook.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.billing.AuthenticationFragment;

import app.logbook.ui.PinLockActivity;

/**
 * Login and account set-up: hosts AuthenticationFragment, which asks for the credentials, checks them with
 * the server, stores the account and downloads the tables and favourites.
 */
public class AuthenticationActivity extends PinLockActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a rotation the retained fragment is still attached under this tag, so no second
		// one is added and the running login is kept.
		if (getFragmentManager().findFragmentByTag("AuthenticationFragment") == null) {
			final Fragment fragment = new AuthenticationFragment();
			// Retained so the login chain survives rotation.
			fragment.setRetainInstance(true);
			getFragmentManager().beginTransaction().add(fragment, "AuthenticationFragment").commit();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Leaving for any reason other than a configuration change ends the login with the screen.
		if (!isChangingConfigurations()) {
			// Found by the same tag it was added under. Removing it lets the retained fragment end
			// with the finished screen.
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("AuthenticationFragment")).commit();
			finish();
		}
	}
}
