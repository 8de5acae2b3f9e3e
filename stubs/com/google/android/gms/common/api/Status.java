// Stand-in for com.google.android.gms.common.api.Status (a type only here).
package com.google.android.gms.common.api;

public final class Status {
}
