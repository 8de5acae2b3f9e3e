// Stand-in for Google Play Billing's call that asks the store service for a buy intent with extra params.
package app.billingclient;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class BuyIntentExtraParamsCall implements Callable {
  private final UpdateChecker client;
  private final String productId;
  private final Bundle extras;

  public BuyIntentExtraParamsCall(UpdateChecker client, int requestType, String productId, String skuType,
                                  BillingFlowParams params, Bundle extras) {
    this.client = client;
    this.productId = productId;
    this.extras = extras;
  }

  @Override
  public Object call() {
    StandInStore.launch(client, productId, extras.getString("accountId"));
    // Same fixed reply; requestType, skuType and params go unused.
    Bundle response = new Bundle();
    response.putInt("RESPONSE_CODE", 0);
    return response;
  }
}
