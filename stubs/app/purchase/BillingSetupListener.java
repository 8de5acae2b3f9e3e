// Stand-in for Google Play Billing's BillingClientStateListener (only the setup callback is called).
package app.purchase;

import app.billingclient.BillingResult;

public interface BillingSetupListener {
  void onSetupFinished(BillingResult outcome);
}
