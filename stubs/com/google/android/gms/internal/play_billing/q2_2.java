// Stand-in for Google Play Billing's internal log event (a proto sent to Google's logging; here it is only kept).
package com.google.android.gms.internal.play_billing;

import app.billingclient.BillingResult;

public final class q2_2 {
  public final int reason, operation;
  public final BillingResult result;

  public q2_2(int reason, int operation, BillingResult result) {
    this.reason = reason;
    this.operation = operation;
    this.result = result;
  }
}
