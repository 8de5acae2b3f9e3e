// Stand-in for Google Play Billing's BillingResult: the response code and debug message of a billing call.
// The code also calls it app.purchase.BillingOutcome, app.billing.BillingOutcome, playstore.BillingResponse
// and app.common.BillingResponse; those callers point here.
package app.billingclient;

public final class BillingResult {
  public final int responseCode;
  public final String debugMessage;

  public BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  @Override
  public String toString() {
    return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
  }
}
