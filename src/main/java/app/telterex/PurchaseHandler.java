/*
 * Registers a purchase with a remote subscription server, stores the returned subscription
 * locally, and only then acknowledges the purchase to billing. registerSubscription sends the
 * purchase fields as JSON with the purchase signature in a form POST whose query carries device
 * id, username and app version. On a 200 reply whose body parses to a map holding productId and
 * expiry, it writes product, expiry and order id to the user info provider, refreshes AccountStore
 * and calls acknowledgePurchase. acknowledgePurchase either reports a failure through the event
 * reporter and the listener, or schedules an AcknowledgeTask with a TimeoutTask. Checked
 * exceptions leave registerSubscription unwrapped through sneakyThrow.
 */
package app.telterex;

import android.content.ContentValues;
import app.sync.ServerAddress;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.billing.AcknowledgeTask;
import app.billingclient.BillingEvents;
import app.billingclient.BillingResults;
import app.billing.TimeoutTask;
import app.billingclient.BillingResult;
import app.billingclient.UpdateChecker;
import app.state.FormatterBuilder;
import app.listeners.AlwaysSucceededListener;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.q2_2;
import com.google.android.gms.internal.play_billing.s;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Handles Google Play Billing subscriptions
 */
public final class PurchaseHandler {
    /**
     * Supplies the package manager, package name, device id source and content resolver used by
     * registerSubscription.
     */
    public final Context context;

    /**
     * Constructs a <code>PurchaseHandler</code> object. 
     */
    public PurchaseHandler(Context ctx) {
        context = ctx;
    }

    public void acknowledgePurchase(Purchase purchase, UpdateChecker updateChecker) {
        // The flag defaults to true, so a purchase with no acknowledged value is treated as
        // already acknowledged and the method does nothing.
        if (!purchase.c.optBoolean("acknowledged", true)) {
            String purchaseToken = purchase.d();
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            // The token travels in ap.a, and the same ap object is handed to both the listener and
            // the AcknowledgeTask.
            androidx.emoji2.text.q_2 ap = new androidx.emoji2.text.q_2(0);
            ap.a = purchaseToken;
            Log.i(PurchaseHandler.class.getSimpleName(), "Acknowledging purchase " + purchase);
            AlwaysSucceededListener l = new AlwaysSucceededListener(this, 2, ap);
            // The guards run in a fixed order: readiness, then token, then support. Each reports
            // an event built from its result, passes that same result to l.onResult and returns,
            // so the listener hears exactly once per path.
            if (!updateChecker.isReady()) {
                BillingResult response = BillingResults.SERVICE_DISCONNECTED;
                q2_2 result = BillingEvents.create(2, 3, response);
                ((androidx.activity.result.d_2) updateChecker.eventReporter).i(result);
                l.onResult(response);
                return;
            }
            // The null check above throws, so only an empty token reaches this branch.
            if (TextUtils.isEmpty(ap.a)) {
                s.e("BillingClient", "Please provide a valid purchase token.");
                BillingResult response = BillingResults.INVALID_TOKEN;
                q2_2 result = BillingEvents.create(26, 3, response);
                ((androidx.activity.result.d_2) updateChecker.eventReporter).i(result);
                l.onResult(response);
                return;
            }
            if (!updateChecker.acknowledgeSupported) {
                BillingResult response = BillingResults.ACKNOWLEDGE_NOT_SUPPORTED;
                q2_2 result = BillingEvents.create(27, 3, response);
                ((androidx.activity.result.d_2) updateChecker.eventReporter).i(result);
                l.onResult(response);
                return;
            }
            // The task and its timeout share the listener l, so whichever finishes reports the
            // outcome.
            Callable c = new AcknowledgeTask(updateChecker, ap, l, 2);
            TimeoutTask r = new TimeoutTask(updateChecker, 2, l);
            Handler handler = updateChecker.getHandler();
            // a null future means the request could not be scheduled
            Future future = updateChecker.submitTask(c, 30000L, r, handler);
            if (future != null) {
                return;
            }
            // Unlike the fixed results above, this failure reports whatever the checker's current
            // connection result is.
            BillingResult e = updateChecker.getConnectionResult();
            q2_2 result = BillingEvents.create(25, 3, e);
            ((androidx.activity.result.d_2) updateChecker.eventReporter).i(result);
            l.onResult(e);
        }
    }

    /**
     * Returns the expiry date from the server. Returns null when a 200 body is not a JSON object
     * or lacks productId or expiry. Any other status throws IOException.
     */
    public Date registerSubscription(UpdateChecker updateChecker, Purchase purchase, String username) {
        Date expiryDate;

        // A missing or empty order id is stored as null rather than as an empty string.
        String orderId = purchase.c.optString("orderId");
        if (orderId.isEmpty()) {
            orderId = null;
        }

        String packageName = purchase.a();
        // Only the first entry of this list is sent as productId.
        String productId = (String) purchase.b().get(0);
        long purchaseTime = purchase.c.optLong("purchaseTime");
        String purchaseToken = purchase.d();
        String developerPayload = purchase.c.optString("developerPayload");
        // When no payload is present, the first value of a FormatterBuilder built from the account
        // and profile ids is sent instead.
        if (developerPayload.isEmpty()) {
            String obfuscatedAccountId = purchase.c.optString("obfuscatedAccountId");
            String obfuscatedProfileId = purchase.c.optString("obfuscatedProfileId");
            FormatterBuilder accountIds = null;
            if (obfuscatedAccountId != null || obfuscatedProfileId != null) {
                accountIds = new FormatterBuilder(obfuscatedAccountId, 5, obfuscatedProfileId);
            }
            developerPayload = (String) accountIds.first;
        }
        // The state is sent as its decimal string, like purchaseTime, so every value in the map is
        // a String.
        String purchaseState = Integer.toString(purchase.c());

        Map<String, String> purchaseData = new HashMap();
        purchaseData.put("orderId", orderId);
        purchaseData.put("packageName", packageName);
        purchaseData.put("productId", productId);
        purchaseData.put("purchaseTime", Long.toString(purchaseTime));
        purchaseData.put("purchaseToken", purchaseToken);
        purchaseData.put("developerPayload", developerPayload);
        purchaseData.put("purchaseState", purchaseState);

        // This JSON text is the purchaseData form field; the purchase signature travels beside it
        // as dataSignature.
        JSONObject jsonObject = new JSONObject(purchaseData);

        String signedData = jsonObject.toString();
        String signature = purchase.e();
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The query carries device id, username and versionName; ServerAddress.uri decides the
            // final URI from this one.
            URI uriEndpoint = ServerAddress.uri(new URI("https", "subscriptions.example", "/registerandroidsubscription",
                    String.format("device=%s&username=%s&version=%s", DeviceIdProvider.getDeviceId(context), username, version), null));
            HttpPost httppost = new HttpPost(uriEndpoint);
            // Capacity 2 matches the two form fields.
            List<NameValuePair> nvps = new ArrayList(2);
            nvps.add(new BasicNameValuePair("purchaseData", signedData));
            nvps.add(new BasicNameValuePair("dataSignature", signature));
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httppost);
            // Only status 200 counts as success; any other status is logged and turned into an
            // IOException, which the catch rethrows unchanged.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String body = EntityUtils.toString(httpResponse.getEntity());
                Object result = JSONValue.parse(body);

                if (result instanceof Map) {
                    Map<String, String> responseMap = (Map<String, String>) result;
                    Log.i(PurchaseHandler.class.getSimpleName(), "Response: " + responseMap);
                    String product = (String) responseMap.get("productId");
                    String expiryString = (String) responseMap.get("expiry");
                    // The stored order id is the server's value, not the one sent, and may be
                    // null.
                    orderId = (String) responseMap.get("orderId");
                    if (product == null || expiryString == null) {
                        Log.w(PurchaseHandler.class.getSimpleName(), "Information missing from response");
                        return null;
                    }
                    // Expiry is read as milliseconds since the epoch; for example "86400000" is
                    // one day after the epoch. A non-numeric value throws NumberFormatException,
                    // which propagates.
                    expiryDate = new Date(Long.parseLong(expiryString));

                    ContentValues values = new ContentValues();
                    values.put("Product", product);
                    values.put("Expiry", expiryDate.getTime());
                    values.put("OrderId", orderId);
                    // Selection and arguments are null, so which rows change is left to the
                    // provider behind userInfoUri.
                    context.getContentResolver().update(UserInfoContentProvider.userInfoUri, values, null, null);
                    AccountStore.refresh();
                    // Acknowledging last means any earlier failure leaves the purchase
                    // unacknowledged.
                    acknowledgePurchase(purchase, updateChecker);
                    return expiryDate;
                } else {
                    Log.w(PurchaseHandler.class.getSimpleName(), String.format("Failed to decode response body to map: '%s'", body));
                }
            } else {
                Log.w(PurchaseHandler.class.getSimpleName(), "HTTP request failed: " + httpResponse.getStatusLine());
                throw new IOException("Http request failed: " + httpResponse.getStatusLine());
            }
        } catch (Exception ex) {
            // Every exception, checked or not, reaches the caller as thrown, without wrapping.
            throw sneakyThrow(ex);
        }
        // Reached only when a 200 body did not parse to a map.
        return null;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, which lets a checked exception be thrown without a throws
        // clause; the RuntimeException return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
