// Stand-in for Google Play Billing's Purchase (obfuscated member names as the code calls them).
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  public final String json;
  public final String signature;
  public final JSONObject c;

  public Purchase(String json, String signature) throws JSONException {
    this.json = json;
    this.signature = signature;
    this.c = new JSONObject(json);
  }

  /** The package name. */
  public String a() {
    return c.optString("packageName");
  }

  /** The product ids: "productIds" when present, else the single "productId". */
  public ArrayList<String> b() {
    ArrayList<String> products = new ArrayList<>();
    JSONArray ids = c.optJSONArray("productIds");
    if (ids != null) {
      for (int i = 0; i < ids.length(); i++) {
        products.add(ids.optString(i));
      }
    } else if (c.has("productId")) {
      products.add(c.optString("productId"));
    }
    return products;
  }

  /** The purchase state: 1 purchased, 2 pending (JSON purchaseState 4). */
  public int c() {
    return c.optInt("purchaseState", 1) != 4 ? 1 : 2;
  }

  /** The purchase token. */
  public String d() {
    return c.optString("token", c.optString("purchaseToken"));
  }

  /** The signature of the purchase JSON. */
  public String e() {
    return signature;
  }

  @Override
  public String toString() {
    return "Purchase. Json: " + json;
  }
}
