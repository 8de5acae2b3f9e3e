/*
 * Runs the base subscription query for a SubscriptionCheckFragment. When the query ends, it
 * dismisses the fragment's progress dialog and then either reports a failure or closes the
 * activity.
 */
package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.Log;

import net.lansaria.mobileelogbook.R;

import app.telterex.IndeterminateProgressDialogFragment;
import app.sync2.SubscriptionStatus;

/**
 * Task for querying subscriptions on behalf of a fragment.
 */
public final class SubscriptionQueryTask
    extends app.sync2.SubscriptionQueryTask {
  /**
   * The fragment whose fragment manager holds the progress dialog and whose activity is finished
   * on success.
   */
  public final SubscriptionCheckFragment
      owner;

  /**
   * Construct task for querying subscriptions.
   *
   * @param owner   Fragment requesting the query
   * @param context Activity handed to the base task
   */
  public SubscriptionQueryTask(SubscriptionCheckFragment owner,
                               Activity context) {
    super(context);
    this.owner = owner;
  }

  @Override
  public void onPostExecute(SubscriptionStatus result) {
    // A dialog tagged "QuerySubscriptionProgressDialog" must already be showing in the owner's
    // fragment manager, because dismiss is called without a null check.
    IndeterminateProgressDialogFragment progressDialog
        = (IndeterminateProgressDialogFragment) owner
                                       .getFragmentManager()
                                       .findFragmentByTag(
                                           "QuerySubscriptionProgressDialog");
    progressDialog.dismiss();
    // A null status is the only failure case: it is logged and an error dialog is shown, and the
    // activity stays open. Any non-null status, whatever it holds, finishes the activity.
    if (result == null) {
      String msg = "In onPostExecute result is null";
      Log.w(SubscriptionQueryTask.class.getSimpleName(), msg);
      DialogFragment dialog = AppDialogFragment
                                  .newOkDialog(owner.getActivity(),
                                               R.string.error_occured_title,
                                               R.string.query_subscription_error_message,
                                               owner.getTag());
      dialog.show(owner.getFragmentManager(), "QuerySubscriptionErrorDialog");
    }
    else {
      owner.getActivity().finish();
    }
  }
}
