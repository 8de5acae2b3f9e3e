/*
 * Keeps the screen on while a retained, UI-less UploadFragment runs, adding it only when none
 * tagged "UploadFragment" exists yet. A pause not caused by a configuration change removes it and
 * finishes the activity.
 */
package net.lansaria.mobileelogbook.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.WindowManager;

import app.billing.UploadFragment;

import app.logbook.ui.PinLockActivity;

public class UploadActivity extends PinLockActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (getFragmentManager().findFragmentByTag("UploadFragment") == null) {
			final Fragment fragment = new UploadFragment();
			fragment.setRetainInstance(true);
			getFragmentManager().beginTransaction().add(fragment, "UploadFragment").commit();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (!isChangingConfigurations()) {
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("UploadFragment")).commit();
			finish();
		}
	}

	/**
	 * Back does nothing here, so pressing it neither finishes the activity nor removes the
	 * fragment.
	 */
	@Override
	public final void onBackPressed() {
	}
}
