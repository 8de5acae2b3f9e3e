package callbacks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.billing.BackgroundCheckTask;
import app.billingclient.BillingResult;
import app.billingclient.PurchasesUpdatedListener;
import app.billingclient.UpdateChecker;
import app.model2.UserInfo;
import app.telterex.AccountStore;
import app.telterex.PurchaseHandler;
import net.lansaria.mobileelogbook.fragments.RootFragment;

/**
 * The start-up billing listeners of RootFragment. Kind 8 hears the purchases updated on
 * RootFragment's billing client, kind 9 the subscriptions BackgroundCheckTask found owned. Each
 * purchased subscription goes to the subscription server through PurchaseHandler, as after a
 * purchase in SubscriptionListFragment, so UserInfo holds the expiry the server gives.
 */
public final class BillingCallback implements PurchasesUpdatedListener {
  /**
   * Kind 9 means owner is a BackgroundCheckTask; any other kind means owner is the RootFragment
   * itself.
   */
  public final int kind;
  public final Object owner;

  public BillingCallback(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
    onQueryResult(billingResult, purchases);
  }

  public void onQueryResult(BillingResult billingResult, List purchases) {
    Log.i(BillingCallback.class.getSimpleName(), "Purchases (" + billingResult + "): " + purchases);
    // A non-zero response code, a null list or an empty list registers nothing.
    if (billingResult.responseCode != 0 || purchases == null || purchases.isEmpty()) {
      return;
    }
    RootFragment fragment = kind == 9 ? ((BackgroundCheckTask) owner).fragment : (RootFragment) owner;
    Activity activity = fragment.getActivity();
    // With no activity or no stored user there is no username to register under, so nothing is
    // sent.
    final UserInfo user = activity != null ? AccountStore.getUser(activity) : null;
    if (user == null) {
      return;
    }
    // The application context is kept because the worker may outlive the activity.
    final Context context = activity.getApplicationContext();
    final UpdateChecker checker = fragment.updateChecker;
    // The list is copied so the worker thread iterates its own list.
    final List owned = new ArrayList(purchases);
    // The server is called off the main thread.
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        PurchaseHandler handler = new PurchaseHandler(context);
        for (Object item : owned) {
          Purchase purchase = (Purchase) item;
          // 1: purchased; a pending purchase waits for a later update
          if (purchase.c() != 1) {
            continue;
          }
          // Each purchase is caught on its own, so one failed registration does not stop the rest.
          try {
            Date expiry = handler.registerSubscription(checker, purchase, user.m_username);
            Log.i(BillingCallback.class.getSimpleName(), "Registered " + purchase + ", expiry " + expiry);
          } catch (Exception e) {
            Log.e(BillingCallback.class.getSimpleName(), "Exception occurred registering purchase", e);
          }
        }
      }
    });
  }
}
