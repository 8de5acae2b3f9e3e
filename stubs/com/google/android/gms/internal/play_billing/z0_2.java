// Stand-in for an obfuscated Play Billing library type (only a parameter type of
// CatalogUtils.requireNullResult).
package com.google.android.gms.internal.play_billing;

public final class z0_2 {
}
