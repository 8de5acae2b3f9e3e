// Stand-in for Google Play Billing's internal empty immutable list (k_2.f).
package com.google.android.gms.internal.play_billing;

public final class k_2 extends f_2 {
  public static final k_2 f = new k_2();

  @Override
  public Object get(int index) {
    throw new IndexOutOfBoundsException("index " + index + " of an empty list");
  }

  @Override
  public int size() {
    return 0;
  }
}
