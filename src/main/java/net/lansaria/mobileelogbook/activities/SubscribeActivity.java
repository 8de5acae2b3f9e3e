package net.lansaria.mobileelogbook.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.billing.SubscriptionListFragment;

import app.logbook.ui.PinLockActivity;

/**
 * Settings › Subscribe: hosts SubscriptionListFragment, the subscriptions on sale, which finishes
 * the activity once its dialogs are answered.
 */
public class SubscribeActivity extends PinLockActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retained like QuerySubscriptionActivity's fragment, so a rotation keeps its billing client and tasks.
		if (getFragmentManager().findFragmentByTag("SubscriptionListFragment") == null) {
			// After recreation the fragment manager already holds the tagged fragment, so only a
			// first start adds one. The tag must match the lookup above.
			final Fragment fragment = new SubscriptionListFragment();
			fragment.setRetainInstance(true);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "SubscriptionListFragment").commit();
		}
	}
}
