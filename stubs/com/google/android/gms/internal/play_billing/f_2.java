// Stand-in for Google Play Billing's internal immutable list type.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;

public abstract class f_2 extends AbstractList {
  public static final d_2 c = new d_2();
}
