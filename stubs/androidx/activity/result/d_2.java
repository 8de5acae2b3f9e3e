// Stand-in for Google Play Billing's internal event logger (obfuscated name). Nothing is sent anywhere: events are only logged.
package androidx.activity.result;

import android.util.Log;

import com.google.android.gms.internal.play_billing.q2_2;

public class d_2 {
  public void i(q2_2 event) {
    Log.d("BillingClient", "billing event " + event.reason + "/" + event.operation + ": " + event.result);
  }
}
