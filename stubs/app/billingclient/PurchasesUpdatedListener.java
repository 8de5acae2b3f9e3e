// Stand-in for Google Play Billing's PurchasesUpdatedListener.
package app.billingclient;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
