// Stand-in for Google Play Billing's internal helper that logs and reads the response bundle of the billing service.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

public final class s {
  /** The response code in the bundle: a missing code is OK (0), a missing bundle or a code that is not an int is ERROR (6). */
  public static int a(Bundle bundle, String tag) {
    if (bundle == null) {
      e(tag, "Unexpected null bundle received!");
      return 6;
    }
    Object code = bundle.get("RESPONSE_CODE");
    if (code == null) {
      return 0;
    }
    if (code instanceof Integer) {
      return (Integer) code;
    }
    e(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
    return 6;
  }

  public static String c(Bundle bundle, String tag) {
    if (bundle == null || bundle.getString("DEBUG_MESSAGE") == null) {
      return "";
    }
    return bundle.getString("DEBUG_MESSAGE");
  }

  public static void e(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void f(String tag, String msg, Throwable t) {
    Log.w(tag, msg, t);
  }
}
