/*
 * Registers a completed Purchase for a username on a background thread, through PurchaseHandler
 * and the fragment's billingClient. Then, on the main thread, it closes the completing-purchase
 * progress dialog and shows either an error dialog or the new expiry date in the device's medium
 * date format. A null Date is the one failure signal passed from doInBackground to onPostExecute.
 */
package app.billing;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.Date;

import app.telterex.PurchaseHandler;
import app.telterex.IndeterminateProgressDialogFragment;

import net.lansaria.mobileelogbook.R;

/**
 * This AsyncTask registers a newly purchased subscription
 * and reports the new expiry date.
 */
public final class PurchaseCompletionTask extends AsyncTask<Void, Void, Date> {

	public final SubscriptionListFragment fragment;
	public final Purchase purchase;
	public final String username;

	public PurchaseCompletionTask(SubscriptionListFragment fragment, 
			Purchase purchase, String username) {
		super();
		this.fragment = fragment;
		this.purchase = purchase;
		this.username = username;
	}

	/**
	 * Register the subscription and return the
	 * new expiry date.
	 * 
	 * @return the new expiry date or null if an error occurred
	 */
	@Override
	protected Date doInBackground(Void... args) {
		Date newExpiry = null;
		PurchaseHandler ph = new PurchaseHandler(this.fragment.getActivity());

		// Any exception is logged and swallowed, which leaves newExpiry null, so the user sees the
		// same error dialog as for a null result.
		try {
			newExpiry = ph.registerSubscription(this.fragment.billingClient,
					this.purchase, this.username);
		}
		catch (Exception e) {
			Log.e(PurchaseCompletionTask.class.getSimpleName(),
					"Exception occurred completing purchase", e);
		}

		return newExpiry;
	}

	@Override
	protected void onPostExecute(Date newExpiry) {
		FragmentManager fragmentManager = this.fragment.getFragmentManager();

		// When the fragment is stopped or detached, no dialog is touched and the outcome is not
		// shown at all.
		if (! this.fragment.stopped && (fragmentManager != null)) {
			Fragment frag = fragmentManager.findFragmentByTag("CompletingPurchaseProgressDialog");

			// The progress dialog may already be gone, so it is dismissed only when found.
			if (frag != null)
				((IndeterminateProgressDialogFragment) frag).dismiss();

			if (newExpiry == null) {
				Log.e(PurchaseCompletionTask.class.getSimpleName(),
						"Error occurred completing purchase, newExpiry is null");
				DialogFragment errorDialog =
						AppDialogFragment.newOkDialog(this.fragment.getActivity(), R.string.error_occured_title,
								R.string.complete_purchase_error_message, this.fragment.getTag());
				errorDialog.show(fragmentManager, "CompletingPurchaseErrorDialog");
			}
			else {
				String msg = "New expiry date is " +
						DateFormat.getMediumDateFormat(this.fragment.getActivity()).format(newExpiry);
				DialogFragment outcomeDialog = AppDialogFragment.newMessageDialog("Purchase successful",
						msg, this.fragment.getActivity().getString(android.R.string.ok),
						null, this.fragment.getTag());
				outcomeDialog.show(fragmentManager, "CompletingPurchaseErrorDialog");
			}
		}
	}
}
