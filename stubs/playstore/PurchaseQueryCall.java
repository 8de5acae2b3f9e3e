// Stand-in for Google Play Billing's queryPurchasesAsync call to the store service; the callback hears the owned purchases on the client's handler.
package playstore;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.billingclient.BillingResults;
import app.billingclient.StandInStore;
import app.billingclient.UpdateChecker;
import callbacks.BillingCallback;

public final class PurchaseQueryCall implements Callable {
  private final UpdateChecker client;
  private final String type;
  private final BillingCallback callback;

  public PurchaseQueryCall(UpdateChecker client, String type, BillingCallback callback, int unused) {
    this.client = client;
    this.type = type;
    this.callback = callback;
  }

  @Override
  public Object call() {
    final ArrayList purchases = StandInStore.purchases(type);
    client.getHandler().post(new Runnable() {
      @Override
      public void run() {
        callback.onQueryResult(BillingResults.OK, purchases);
      }
    });
    return null;
  }
}
