// Stand-in for Google Play Billing's SkuDetailsParams (obfuscated name): product type a, SKUs b.
package s0;

import java.util.List;

public final class g_2 {
  public String a;
  public List<String> b;

  public g_2(int unused) {
  }
}
