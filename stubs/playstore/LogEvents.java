// Stand-in for Google Play Billing's log event factory (as called from BackgroundCheckTask).
package playstore;

import app.billingclient.BillingResult;
import com.google.android.gms.internal.play_billing.q2_2;

public final class LogEvents {
  public static q2_2 failure(int reason, int operation, BillingResult result) {
    return new q2_2(reason, operation, result);
  }
}
