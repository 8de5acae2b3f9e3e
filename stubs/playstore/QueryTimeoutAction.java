// Stand-in for Google Play Billing's timeout action of queryPurchasesAsync.
package playstore;

import com.google.android.gms.internal.play_billing.k_2;

import app.billingclient.BillingResults;
import app.billingclient.UpdateChecker;
import callbacks.BillingCallback;

public final class QueryTimeoutAction implements Runnable {
  private final BillingCallback callback;

  public QueryTimeoutAction(UpdateChecker client, int unused, BillingCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    callback.onQueryResult(BillingResults.buildResult(-3, "Timeout communicating with service."), k_2.f);
  }
}
