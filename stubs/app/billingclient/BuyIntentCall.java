// Stand-in for Google Play Billing's call that asks the store service for a buy intent (plain form).
package app.billingclient;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class BuyIntentCall implements Callable {
  private final UpdateChecker client;
  private final String productId;

  public BuyIntentCall(UpdateChecker client, String productId, String skuType, int unused) {
    this.client = client;
    this.productId = productId;
  }

  @Override
  public Object call() {
    StandInStore.launch(client, productId, null);
    // Always code 0 and no BUY_INTENT, unlike the Play service's reply.
    Bundle response = new Bundle();
    response.putInt("RESPONSE_CODE", 0);
    return response;
  }
}
