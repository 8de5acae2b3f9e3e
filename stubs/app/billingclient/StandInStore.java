// Stand-in for the Google Play Store side of billing, which UpdateChecker talks to: the store's product
// details, the purchases the device's account owns, and the purchase screen. It answers unpaid: nothing is
// owned, and the purchase screen is left without buying (USER_CANCELED). Only a test's own call
// (own, completeNextPurchase) changes that.
package app.billingclient;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStore {
  private static final ArrayList<Purchase> owned = new ArrayList<>();
  private static boolean completeNext = false;
  private static UpdateChecker launchClient;
  private static String launchProduct, launchAccount;

  /** Test hook: back to nothing owned and a purchase screen that does not complete. */
  public static synchronized void reset() {
    owned.clear();
    completeNext = false;
    launchClient = null;
  }

  /** Test hook: the account owns an unacknowledged subscription to productId, bought now. */
  public static synchronized Purchase own(Context context, String productId, String accountId) {
    try {
      JSONObject json = new JSONObject()
          .put("orderId", "GPA.0000-" + (1000 + owned.size()))
          .put("packageName", context.getPackageName())
          .put("productId", productId)
          .put("purchaseTime", System.currentTimeMillis())
          .put("purchaseState", 0)
          .put("purchaseToken", UUID.randomUUID().toString())
          .put("obfuscatedAccountId", accountId)
          .put("autoRenewing", true)
          .put("acknowledged", false);
      Purchase purchase = new Purchase(json.toString(), "stand-in-signature");
      owned.add(purchase);
      return purchase;
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Test hook: the next purchase screen ends with the purchase made. */
  public static synchronized void completeNextPurchase() {
    completeNext = true;
  }

  /** Test hook: the purchases the account owns now. */
  public static synchronized List<Purchase> owned() {
    return new ArrayList<>(owned);
  }

  /** The store's details of the requested products (every product id is on sale here). */
  static ArrayList<SkuDetails> details(Context context, String type, List<String> skus) {
    ArrayList<SkuDetails> details = new ArrayList<>();
    try {
      for (String sku : skus) {
        details.add(new SkuDetails(new JSONObject()
            .put("productId", sku)
            .put("type", type)
            .put("title", sku + " (Mobile eLogbook)")
            .put("price", "£9.99")
            .put("skuDetailsToken", "token-" + sku)
            .toString()));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return details;
  }

  public static synchronized ArrayList<Purchase> purchases(String type) {
    // Only subscriptions are ever owned here; any other type answers an empty list.
    return "subs".equals(type) ? new ArrayList<>(owned) : new ArrayList<Purchase>();
  }

  public static synchronized void acknowledge(String token) throws JSONException {
    for (int i = 0; i < owned.size(); i++) {
      Purchase purchase = owned.get(i);
      if (purchase.d().equals(token)) {
        owned.set(i, new Purchase(new JSONObject(purchase.json).put("acknowledged", true).toString(),
            purchase.signature));
      }
    }
  }

  /** The purchase screen opens for productId (the buy intent). */
  static synchronized void launch(UpdateChecker client, String productId, String accountId) {
    launchClient = client;
    launchProduct = productId;
    launchAccount = accountId;
  }

  /** The purchase screen closes; the launching client hears the outcome on the main thread. */
  public static void purchaseScreenClosed() {
    final UpdateChecker client;
    final BillingResult result;
    final List<Purchase> purchases;
    synchronized (StandInStore.class) {
      client = launchClient;
      launchClient = null;
      if (client == null) {
        return;
      }
      if (completeNext) {
        completeNext = false;
        result = BillingResults.OK;
        purchases = new ArrayList<>();
        purchases.add(own(client.context, launchProduct, launchAccount));
      } else {
        result = BillingResults.buildResult(1, "User canceled.");
        purchases = null;
      }
    }
    client.handler.post(new Runnable() {
      @Override
      public void run() {
        client.purchasesListener.onPurchasesUpdated(result, purchases);
      }
    });
  }
}
