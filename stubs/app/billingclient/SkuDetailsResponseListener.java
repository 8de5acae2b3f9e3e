// Stand-in for Google Play Billing's SkuDetailsResponseListener (the code's listener is FormatterBuilder kind 20).
package app.billingclient;

import java.util.ArrayList;

public interface SkuDetailsResponseListener {
  void onSkuDetailsResponse(BillingResult result, ArrayList skuDetails);
}
