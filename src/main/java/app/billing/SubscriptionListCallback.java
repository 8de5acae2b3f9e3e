package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.Log;

import java.util.ArrayList;

import app.telterex.IndeterminateProgressDialogFragment;

import net.lansaria.mobileelogbook.R;

/**
 * 
 * Receives the list of subscription SKUs and starts
 * the query of their details.
 *
 */
public final class SubscriptionListCallback extends SubscriptionsTask {

	public final SubscriptionListFragment fragment;

	public SubscriptionListCallback(SubscriptionListFragment fragment, 
			Activity parentActivity) {

		super(parentActivity);
		this.fragment = fragment;
	}

	/**
	 * The result is an ArrayList of sku ids or null
	 * if the request was unsuccessful.
	 * 
	 * Execute a SkuDetailsQueryTask if the billing client
	 * is ready, otherwise dismiss the progress dialogue
	 * and show an error.
	 */
	@Override
	public void onPostExecute(ArrayList result) {
		// Null means the SKU request failed. The cast is unchecked, so a non-list result throws
		// ClassCastException here.
		@SuppressWarnings("unchecked")
		ArrayList<String> skuList = (ArrayList<String>) result;

		// Both failure branches dismiss the progress dialog and show the same error. On success it
		// stays open, because SkuDetailsQueryTask dismisses it once the details arrive.
		if (skuList == null) {
			IndeterminateProgressDialogFragment progressDialog =
					(IndeterminateProgressDialogFragment) this.fragment.getFragmentManager().
					findFragmentByTag("GetSubscriptionsProgressDialog");
			// The progress dialog must still be registered under this tag, otherwise this call
			// throws NullPointerException.
			progressDialog.dismiss();
			DialogFragment alertDialog = AppDialogFragment.newOkDialog(
					this.fragment.getActivity(), R.string.error_occured_title,
					R.string.get_subscriptions_error_message, this.fragment.getTag());
			alertDialog.show(this.fragment.getFragmentManager(), "GetSubscriptionsErrorDialog");
		}

		// Check that the billing client is initialised
		else if ((this.fragment.billingClient == null) ||
				(! this.fragment.billingClient.isReady())) {
			Log.w(SubscriptionListFragment.class.getSimpleName(),
					"BillingClient either null or not started: " +
					this.fragment.billingClient);

			IndeterminateProgressDialogFragment progressDialog =
					(IndeterminateProgressDialogFragment) this.fragment.getFragmentManager().
					findFragmentByTag("GetSubscriptionsProgressDialog");
			progressDialog.dismiss();
			DialogFragment alertDialog =
					AppDialogFragment.newOkDialog(this.fragment.getActivity(),
							R.string.error_occured_title,
							R.string.get_subscriptions_error_message,
							this.fragment.getTag());

			alertDialog.show(this.fragment.getFragmentManager(),
					"GetSubscriptionsErrorDialog");
		}
		else {
			// The list goes in as the task's single parameter, and the task copies it before use.
			new SkuDetailsQueryTask(this.fragment).execute(skuList);
		}
	}
}
