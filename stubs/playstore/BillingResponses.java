// Stand-in for Google Play Billing's table of fixed billing results (as called from BackgroundCheckTask).
package playstore;

import app.billingclient.BillingResult;

public final class BillingResponses {
  public static final BillingResult DISCONNECTED = new BillingResult(-1, "Service connection is disconnected.");
  public static final BillingResult INVALID_PRODUCT_TYPE = new BillingResult(5, "Invalid product type.");
}
