// Stand-in for Google Play Billing's SubscriptionUpdateParams (obfuscated name): replacement mode a, proration mode b, old purchase token c, original external transaction id d.
package androidx.activity.result;

public final class h_2 {
  public int a, b;
  public String c, d;

  public h_2(int unused) {
  }
}
