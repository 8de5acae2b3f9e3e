/*
 * Hosts a retained FavouritesFragment that has no view, and keeps the screen on while it runs.
 * Leaving the screen for any reason except a configuration change removes the fragment and
 * finishes the activity.
 */
package net.lansaria.mobileelogbook.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.WindowManager;

import app.billing.FavouritesFragment;

import app.logbook.ui.PinLockActivity;

/**
 * "Download favourites": hosts FavouritesFragment, which asks for the password and downloads the
 * consultants, favourite operations and favourite hospitals.
 */
public class FavouritesActivity extends PinLockActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// After a rotation the retained fragment is still registered under this tag, so a second
		// one is not added.
		if (getFragmentManager().findFragmentByTag("FavouritesFragment") == null) {
			final Fragment fragment = new FavouritesFragment();
			fragment.setRetainInstance(true);
			getFragmentManager().beginTransaction().add(fragment, "FavouritesFragment").commit();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// A rotation must keep the retained fragment; any other pause ends the download screen for
		// good.
		if (!isChangingConfigurations()) {
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("FavouritesFragment")).commit();
			finish();
		}
	}
}
