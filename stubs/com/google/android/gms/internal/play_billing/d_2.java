// Stand-in for Google Play Billing's internal iterator of an empty immutable list (only its type and one value are used).
package com.google.android.gms.internal.play_billing;

public final class d_2 {
}
