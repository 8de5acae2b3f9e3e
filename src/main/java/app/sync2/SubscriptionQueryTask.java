package app.sync2;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Log;

import java.util.Date;
import java.util.Map;

import app.telterex.AccountStore;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

/**
 * params[0] is the username. Asks the subscription server for the user's subscription and stores
 * its Product, Expiry and OrderId in UserInfo (NULL when the server holds none). The result is the
 * user's status, or null on any failure, when UserInfo is left as it was.
 */
public class SubscriptionQueryTask extends SubscriptionServerTask<String> {

  public SubscriptionQueryTask(final Activity activity) {
    super(activity);
  }

  @Override
  protected SubscriptionStatus doInBackground(String... params) {
    try {
      final String username = params[0];
      Map jsonMap = getJson("/androidsubscription", username, "", "querying subscription");
      if (jsonMap == null) {
        return null;
      }
      String expiry = (String) jsonMap.get("expiry");

      SubscriptionStatus status = new SubscriptionStatus();
      status.username = username;
      // expiry is a string of milliseconds since the epoch. A non-numeric value throws and is
      // caught below, so the task returns null and UserInfo stays as it was.
      status.expiryDate = (expiry != null) ? new Date(Long.parseLong(expiry)) : null;
      status.valid = (status.expiryDate != null) && status.expiryDate.after(new Date());

      ContentValues values = new ContentValues();
      values.put("Product", (String) jsonMap.get("productId"));
      // Stored in milliseconds, the unit of getTime. A missing expiry writes NULL.
      values.put("Expiry", (status.expiryDate != null) ? Long.valueOf(status.expiryDate.getTime()) : null);
      values.put("OrderId", (String) jsonMap.get("orderId"));
      // With no selection every UserInfo row is updated, which is the single account row
      // AccountStore caches.
      context.getContentResolver().update(UserInfoContentProvider.userInfoUri, values, null, null);
      // The cache is read again so later getters see the new columns.
      AccountStore.refresh();
      return status;
    } catch (Exception e) {
      Log.w(getClass().getSimpleName(), "Exception occured when querying subscription", e);
      return null;
    }
  }
}
