/*
 * SubscriptionListCallback starts this task with the subscription SKU ids. The task hands a copy
 * of them to the fragment's billingClient along with a FormatterBuilder built from this task and
 * the result list, then blocks its background thread on skuLatch for at most 30 seconds.
 * onPostExecute then dismisses the subscriptions progress dialog and either reports an error or
 * appends the returned details to the fragment's adapter.
 */
package app.billing;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.telterex.IndeterminateProgressDialogFragment;
import app.state.FormatterBuilder;
import s0.g_2;

import net.lansaria.mobileelogbook.R;

/**
 * Obtain subscription SKU details from the billing client.
 *
 */
public final class SkuDetailsQueryTask extends AsyncTask<ArrayList<String>, Void, List<SkuDetails>> {

	public final SubscriptionListFragment fragment;
	/**
	 * With a count of one, a single countDown ends the wait in doInBackground early; nothing in
	 * this class counts it down.
	 */
	public final CountDownLatch skuLatch = new CountDownLatch(1);

	public SkuDetailsQueryTask(SubscriptionListFragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * Query the billing client for the details of the SKUs
	 * in the first parameter, waiting up to 30 seconds.
	 * 
	 */
	@Override
	protected List<SkuDetails> doInBackground(ArrayList<String>... skus) {
		// This list is returned on every path, so the result is never null. It is empty when the
		// client is not ready, on any exception, or when nothing was added before the wait ended.
		final ArrayList<SkuDetails> returnedProducts = new ArrayList<>();

		try {
			// Check that the billing client is initialised
			if ((this.fragment.billingClient == null) ||
					(! this.fragment.billingClient.isReady())) {
				Log.w(SkuDetailsQueryTask.class.getSimpleName(),
						"BillingClient either null or not started: " +
								this.fragment.billingClient);
			}
			else {
				ArrayList<String> skuList = new ArrayList<String>(skus[0]);
				g_2 params = new g_2(1);
				params.a = "subs";
				params.b = skuList;
				this.fragment.billingClient.c(params,
						new FormatterBuilder(this, returnedProducts, 20));

				// await gives false on timeout, and the list is then returned with whatever it
				// holds.
				if (! this.skuLatch.await(30, TimeUnit.SECONDS)) {
					Log.w(SkuDetailsQueryTask.class.getSimpleName(),
							"Timeout waiting for SKU details");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return returnedProducts;
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled query
	 * leaves both the progress dialog and the adapter untouched.
	 */
	@Override
	protected void onCancelled(List<SkuDetails> skuDetailsResult) {
	}

	/**
	 * Dismiss the progress dialogue, and add the subscriptions to
	 * the list if skuDetailsResult is not null or empty, otherwise
	 * show an error.
	 */
	@Override
	protected void onPostExecute(List<SkuDetails> skuDetailsResult) {
		IndeterminateProgressDialogFragment progressDialog =
				(IndeterminateProgressDialogFragment) this.fragment.getFragmentManager().
				findFragmentByTag("GetSubscriptionsProgressDialog");
		progressDialog.dismiss();

		if ((skuDetailsResult == null) || (skuDetailsResult.size() == 0)) {
			Log.w(SkuDetailsQueryTask.class.getSimpleName(),
					"In onPostExecute returnedProducts is " +
							((skuDetailsResult == null) ? "null" : skuDetailsResult.size()));
			DialogFragment dialog = AppDialogFragment.newOkDialog(this.fragment.getActivity(),
					R.string.error_occured_title, R.string.query_subscription_error_message,
					this.fragment.getTag());
			dialog.show(this.fragment.getFragmentManager(), "GetSubscriptionsErrorDialog");
		}
		else {
			for (SkuDetails skuDetails : skuDetailsResult) {
				this.fragment.adapter.items.add(skuDetails);
				this.fragment.adapter.notifyDataSetChanged();
			}
		}
	}
}
