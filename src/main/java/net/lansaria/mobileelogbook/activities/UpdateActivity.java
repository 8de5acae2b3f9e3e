/*
 * Keeps the screen on while a retained, UI-less UpdateFragment tagged "UpdateFragment" runs. The
 * fragment is added only when none is found, so a rotation reuses it. The caller's
 * ARGUMENT_SHOW_NO_UPDATES_DIALOG extra is copied into the fragment's arguments. A pause not
 * caused by a configuration change removes the fragment and finishes.
 */
package net.lansaria.mobileelogbook.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.WindowManager;

import app.billing.UpdateFragment;

import app.logbook.ui.PinLockActivity;

public class UpdateActivity extends PinLockActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (getFragmentManager().findFragmentByTag("UpdateFragment") == null) {
			final Fragment fragment = new UpdateFragment();
			final Bundle extras = getIntent().getExtras();
			// Defaults to false when the intent has no extras or lacks the flag.
			boolean noUpdatesDialog = false;
			if (extras != null) {
				noUpdatesDialog = extras.getBoolean("ARGUMENT_SHOW_NO_UPDATES_DIALOG", false);
			}
			final Bundle arguments = new Bundle();
			arguments.putBoolean("ARGUMENT_SHOW_NO_UPDATES_DIALOG", noUpdatesDialog);
			fragment.setArguments(arguments);
			fragment.setRetainInstance(true);

			getFragmentManager().beginTransaction().add(fragment, "UpdateFragment").commit();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (!isChangingConfigurations()) {
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("UpdateFragment")).commit();
			finish();
		}
	}
}
