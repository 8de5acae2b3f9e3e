// Stand-in for Google Play Billing's AcknowledgePurchaseParams (obfuscated name): purchase token a.
package androidx.emoji2.text;

public final class q_2 {
  public String a;

  public q_2(int unused) {
  }
}
