/*
 * Hosts a retained, UI-less SubscriptionCheckFragment tagged "QuerySubscriptionFragment" behind
 * the PIN lock, adding it only when none is found, so a recreated activity reuses the check
 * already running. A pause caused by anything other than a configuration change removes that
 * fragment and finishes the activity.
 */
package net.lansaria.mobileelogbook.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.billing.SubscriptionCheckFragment;

import app.logbook.ui.PinLockActivity;

public class QuerySubscriptionActivity extends PinLockActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getFragmentManager().findFragmentByTag("QuerySubscriptionFragment") == null) {
			final Fragment fragment = new SubscriptionCheckFragment();
			fragment.setRetainInstance(true);
			getFragmentManager().beginTransaction().add(fragment, "QuerySubscriptionFragment").commit();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (!isChangingConfigurations()) {
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("QuerySubscriptionFragment")).commit();
			finish();
		}
	}
}
