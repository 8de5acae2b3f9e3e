package app.sync2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONValue;

import app.sync.ServerAddress;
import app.telterex.AccountStore;
import app.telterex.DeviceIdProvider;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

/**
 * params[0] is the username. Asks the subscription server for the user's subscription and stores
 * its Product, Expiry and OrderId in UserInfo (NULL when the server holds none). The result is the
 * user's status, or null on any failure, when UserInfo is left as it was.
 */
public class SubscriptionQueryTask extends AsyncTask<String, Void, SubscriptionStatus> {

  public final Context context;

  public SubscriptionQueryTask(final Activity activity) {
    super();
    context = activity;
  }

  @Override
  protected SubscriptionStatus doInBackground(String... params) {
    try {
      final String username = params[0];
      final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      final String queryString = String.format(
          "app=elogbook&device=%s&username=%s&version=%s&type=ANDROID",
          DeviceIdProvider.getDeviceId(context),
          username,
          packageInfo.versionName);
      URI apiURI = ServerAddress.uri(new URI("https", "subscriptions.example", "/androidsubscription", queryString, null));
      Log.i(getClass().getSimpleName(), "Sending: " + apiURI.toASCIIString());
      HttpClient client = new DefaultHttpClient();
      HttpResponse httpResponse = client.execute(new HttpGet(apiURI.toASCIIString()));
      if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        Log.w(getClass().getSimpleName(), "Http error when querying subscription: " + httpResponse.getStatusLine());
        return null;
      }
      String responseBody = EntityUtils.toString(httpResponse.getEntity());
      Object jsonObject = JSONValue.parse(responseBody);
      if (!(jsonObject instanceof Map)) {
        Log.w(getClass().getSimpleName(), "Unexpected response when querying subscription: " + responseBody);
        return null;
      }
      Map jsonMap = (Map) jsonObject;
      String expiry = (String) jsonMap.get("expiry");

      SubscriptionStatus status = new SubscriptionStatus();
      status.username = username;
      status.expiryDate = (expiry != null) ? new Date(Long.parseLong(expiry)) : null;
      status.valid = (status.expiryDate != null) && status.expiryDate.after(new Date());

      ContentValues values = new ContentValues();
      values.put("Product", (String) jsonMap.get("productId"));
      values.put("Expiry", (status.expiryDate != null) ? Long.valueOf(status.expiryDate.getTime()) : null);
      values.put("OrderId", (String) jsonMap.get("orderId"));
      context.getContentResolver().update(UserInfoContentProvider.userInfoUri, values, null, null);
      AccountStore.refresh();
      return status;
    } catch (Exception e) {
      Log.w(getClass().getSimpleName(), "Exception occured when querying subscription", e);
      return null;
    }
  }
}
