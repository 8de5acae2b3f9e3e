package app.sync2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONValue;

import app.sync.ServerAddress;
import app.telterex.DeviceIdProvider;

/**
 * Asks the subscription server whether the request's user may upload the request's operations.
 * The result carries the server's answer (valid, the expiry when the user has or had a
 * subscription, and optional title and message), or is null when the server cannot be asked.
 */
public class SubscriptionValidationTask extends AsyncTask<ValidationRequest, Void, SubscriptionStatus> {

    public final Context context;

    public SubscriptionValidationTask(Activity activity) {
        super();
        context = activity;
    }

    @Override
    protected SubscriptionStatus doInBackground(ValidationRequest... params) {
        try {
            final ValidationRequest request = params[0];
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String queryString = String.format(
                    "app=elogbook&device=%s&username=%s&version=%s&count=%d&type=ANDROID",
                    DeviceIdProvider.getDeviceId(context),
                    request.userName,
                    packageInfo.versionName,
                    request.operationCount);
            URI apiURI = ServerAddress.uri(new URI("https", "subscriptions.example", "/validateandroidupload", queryString, null));
            Log.i(getClass().getSimpleName(), "Sending: " + apiURI.toASCIIString());
            HttpClient client = new DefaultHttpClient();
            BasicHttpResponse httpResponse = (BasicHttpResponse) client.execute(new HttpGet(apiURI.toASCIIString()));
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.w(getClass().getSimpleName(), "Http error when validating subscription: " + httpResponse.getStatusLine());
                return null;
            }
            String responseBody = EntityUtils.toString(httpResponse.getEntity());
            Object jsonObject = JSONValue.parse(responseBody);
            if (!(jsonObject instanceof Map)) {
                Log.w(getClass().getSimpleName(), "Unexpected response when validating subscription: " + responseBody);
                return null;
            }
            Map jsonMap = (Map) jsonObject;
            SubscriptionStatus status = new SubscriptionStatus();
            status.valid = Boolean.TRUE.equals(jsonMap.get("valid"));
            status.title = (String) jsonMap.get("title");
            status.message = (String) jsonMap.get("message");
            String expiry = (String) jsonMap.get("expiry");
            status.expiryDate = (expiry != null) ? new Date(Long.parseLong(expiry)) : null;
            String username = (String) jsonMap.get("username");
            status.username = (username != null) ? username : request.userName;
            return status;
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Exception occured when validating subscription", e);
            return null;
        }
    }
}
