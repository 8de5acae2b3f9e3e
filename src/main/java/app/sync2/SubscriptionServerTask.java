package app.sync2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONValue;

import app.sync.ServerAddress;
import app.telterex.DeviceIdProvider;

/**
 * A task that asks the subscription server about a user; the answer is a JSON object.
 */
public abstract class SubscriptionServerTask<P> extends AsyncTask<P, Void, SubscriptionStatus> {

    /**
     * The activity kept as a context. It supplies package info and the device id here, and the
     * content resolver in subclasses.
     */
    public final Context context;

    public SubscriptionServerTask(Activity activity) {
        super();
        context = activity;
    }

    /**
     * GETs path with the query "app=elogbook&device=...&username=...&version=..." + more +
     * "&type=ANDROID". Returns the JSON object answered, or null (logged as an error "when doing")
     * for a status other than 200 or an answer that is not an object.
     */
    protected final Map getJson(String path, String username, String more, String doing) throws Exception {
        final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // more is appended right after the version and must begin with "&", as "&count=3" does.
        // Passing "" adds nothing.
        final String queryString = String.format(
                "app=elogbook&device=%s&username=%s&version=%s%s&type=ANDROID",
                DeviceIdProvider.getDeviceId(context),
                username,
                packageInfo.versionName,
                more);
        // The five-argument URI constructor quotes characters that are not legal in a query, and
        // it needs path to start with "/" because an authority is given. ServerAddress may then
        // swap the scheme, host and port.
        URI apiURI = ServerAddress.uri(new URI("https", "subscriptions.example", path, queryString, null));
        Log.i(getClass().getSimpleName(), "Sending: " + apiURI.toASCIIString());
        HttpClient client = new DefaultHttpClient();
        HttpResponse httpResponse = client.execute(new HttpGet(apiURI.toASCIIString()));
        // A status other than 200 returns null without reading the body.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.w(getClass().getSimpleName(), "Http error when " + doing + ": " + httpResponse.getStatusLine());
            return null;
        }
        String responseBody = EntityUtils.toString(httpResponse.getEntity());
        Object jsonObject = JSONValue.parse(responseBody);
        // Anything other than a JSON object, such as an array, is logged and gives null.
        if (!(jsonObject instanceof Map)) {
            Log.w(getClass().getSimpleName(), "Unexpected response when " + doing + ": " + responseBody);
            return null;
        }
        return (Map) jsonObject;
    }
}
