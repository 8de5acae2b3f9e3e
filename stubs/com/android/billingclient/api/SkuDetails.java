// Stand-in for Google Play Billing's SkuDetails (obfuscated member names as the code calls them).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  public final String json;
  public final JSONObject b;

  public SkuDetails(String json) throws JSONException {
    this.json = json;
    this.b = new JSONObject(json);
  }

  /** The product type, "subs" for subscriptions. */
  public String a() {
    return b.optString("type");
  }

  @Override
  public String toString() {
    return "SkuDetails: " + json;
  }
}
