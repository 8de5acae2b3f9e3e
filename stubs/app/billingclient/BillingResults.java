// Stand-in for Google Play Billing's table of fixed billing results (as called from SubscriptionListFragment, PurchaseHandler and BackgroundCheckTask).
package app.billingclient;

public final class BillingResults {
  public static final BillingResult OK = new BillingResult(0, "");
  public static final BillingResult SERVICE_DISCONNECTED = new BillingResult(-1, "Service connection is disconnected.");
  public static final BillingResult NOT_READY = new BillingResult(-1, "Billing service is not ready.");
  public static final BillingResult ITEM_UNAVAILABLE = new BillingResult(4, "Item is unavailable.");
  public static final BillingResult SUBSCRIPTIONS_NOT_SUPPORTED = new BillingResult(-2, "Client does not support subscriptions.");
  public static final BillingResult EXTRA_PARAMS_NOT_SUPPORTED = new BillingResult(-2, "Client does not support extra params.");
  public static final BillingResult MULTI_ITEM_NOT_SUPPORTED = new BillingResult(-2, "Client does not support multi-item purchases.");
  public static final BillingResult UPDATE_NOT_SUPPORTED = new BillingResult(-2, "Client does not support subscription update.");
  public static final BillingResult INVALID_TOKEN = new BillingResult(5, "Invalid purchase token.");
  public static final BillingResult INVALID_PRODUCT_TYPE = new BillingResult(5, "Invalid product type.");
  public static final BillingResult ACKNOWLEDGE_NOT_SUPPORTED = new BillingResult(-2, "Client does not support acknowledge.");
  public static final BillingResult PRODUCT_DETAILS_NOT_SUPPORTED = new BillingResult(-2, "Client does not support ProductDetails.");

  public static BillingResult buildResult(int code, String message) {
    return new BillingResult(code, message);
  }
}
