/*
 * Starts a subscription query for the stored account when the fragment is created, behind a
 * progress dialog, or shows a network-unavailable dialog when offline. Any dialog answer sent to
 * this fragment closes the activity. Pausing for any reason other than a configuration change
 * cancels a query that is still running.
 */
package app.billing;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import app.telterex.AccountStore;
import app.telterex.IndeterminateProgressDialogFragment;
import app.model2.UserInfo;
import net.lansaria.mobileelogbook.R;

public final class SubscriptionCheckFragment extends Fragment
                                implements DialogResultListener {
  public SubscriptionQueryTask queryTask = null;


  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    UserInfo account = AccountStore.getUser(getActivity());
    // With no stored user the task gets a null account name.
    final String accountName = account != null ? account.m_username : null;

    // check if the network is available
    ConnectivityManager manager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();

    // if no network, then can't do anything
    if(info == null || !info.isConnected()) {
      AppDialogFragment.newNetworkUnavailableDialog(getActivity(), getTag()).show(getFragmentManager(), "NetworkUnavailableDialogFragment");
      // No task starts and queryTask stays null, which onPause allows for.
      return;
    }

    // otherwise show progress and query the subscription
    DialogFragment dialog = IndeterminateProgressDialogFragment.newInstance(getActivity(), R.string.querying_subscription);
    dialog.show(getFragmentManager(), "QuerySubscriptionProgressDialog");

    this.queryTask = new SubscriptionQueryTask(this, getActivity());
    //noinspection unchecked
    this.queryTask.execute(new String[]{accountName});
  }

  @Override
  public void onPause() {
    super.onPause();

    // During a configuration change the task keeps running; cancel(false) lets a running
    // doInBackground finish but stops onPostExecute from being called.
    if(!getActivity().isChangingConfigurations()) {
      if(this.queryTask != null) {
        if (this.queryTask.getStatus() != AsyncTask.Status.FINISHED)
          this.queryTask.cancel(false);
      }
    }
  }

  /**
   * Closes the activity once the dialog has been answered
   */
  @Override
  public void onDialogResult(String tag, boolean positive) {
    getActivity().finish();
  }
}
