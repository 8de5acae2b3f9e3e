// Stand-in for Google Play Billing's table of fixed billing results (as called from PurchaseHandler).
package app.billing;

import app.billingclient.BillingResult;

public final class BillingOutcomes {
  public static final BillingResult notReady = new BillingResult(-1, "Service connection is disconnected.");
  public static final BillingResult invalidToken = new BillingResult(5, "Invalid purchase token.");
  public static final BillingResult unsupported = new BillingResult(-2, "Client does not support acknowledge.");
}
