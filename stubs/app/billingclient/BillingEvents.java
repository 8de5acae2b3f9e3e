// Stand-in for Google Play Billing's log event factory (as called from SubscriptionListFragment, PurchaseHandler and BackgroundCheckTask).
package app.billingclient;

import com.google.android.gms.internal.play_billing.q2_2;

public final class BillingEvents {
  public static q2_2 create(int reason, int operation, BillingResult result) {
    return new q2_2(reason, operation, result);
  }
}
