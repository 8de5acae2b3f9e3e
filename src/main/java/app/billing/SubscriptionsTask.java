/*
 * Fetches, off the UI thread, the ids of the subscriptions a server lists for a username.
 * doInBackground takes the username as its first parameter and calls fetchSubscriptions. That
 * method builds an HTTPS GET from the device id, username and app version, passes the URI through
 * ServerAddress.uri, and parses the JSON reply. Any exception inside fetchSubscriptions is
 * rethrown unwrapped, then caught and logged by doInBackground, whose result of a list or null
 * AsyncTask hands on to the concrete subclass.
 */
package app.billing;

import app.telterex.DeviceIdProvider;
import app.sync.ServerAddress;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONValue;

public abstract class SubscriptionsTask extends AsyncTask<String, Integer, ArrayList> {

	public final Context context;

	public SubscriptionsTask(final Activity activity) {
		super();
		context = activity; 
	}

	/**
	 * Returns the "id" strings from the reply's "subscriptions" array, or null when the status is
	 * not 200 or the body is not a JSON object; for {"subscriptions":[{"id":"a"},{}]} the result
	 * is ["a"].
	 */
	public final ArrayList fetchSubscriptions(final String username) {
		try {
			final PackageManager manager = context.getPackageManager();
			final PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			final String queryString = String.format(
					"app=elogbook&device=%s&username=%s&version=%s&type=ANDROID",
					DeviceIdProvider.getDeviceId(context),
					username,
					packageInfo.versionName);
			// This URI constructor quotes characters that are illegal in a URI, such as spaces,
			// but leaves '&' and '=' in the query as they are.
			URI apiURI = ServerAddress.uri(new URI("https", "subscriptions.example", "/androidproducts", queryString, null));
			Log.i(getClass().getSimpleName(), "Sending: " + apiURI.toASCIIString());
			HttpGet httpGet = new HttpGet(apiURI.toASCIIString());
			HttpClient client = new DefaultHttpClient();
			BasicHttpResponse httpResponse = (BasicHttpResponse) client.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w(getClass().getSimpleName(), "Http error when getting subscriptions: " + httpResponse.getStatusLine());
			} else {
				String responseBody = EntityUtils.toString(httpResponse.getEntity());
				Object jsonObject = JSONValue.parse(responseBody);
				if (jsonObject instanceof Map) {
					Map jsonMap = (Map)jsonObject;
					Log.i(getClass().getSimpleName(), "Response: " + responseBody);
					// A missing "subscriptions" key yields null, and the loop then throws
					// NullPointerException; wrong element types throw ClassCastException. Both
					// reach the catch below.
					List responseSubscriptionsList = (List) jsonMap.get("subscriptions");
					ArrayList<String> subscriptionsList = new ArrayList<String>();
					for (Object obj : responseSubscriptionsList) {
						Map subscriptionMap = (Map)obj;
						Object id = subscriptionMap.get("id");
						if (id != null) {
							subscriptionsList.add((String) id);
						}
					}
					return subscriptionsList;
				} else {
					Log.w(getClass().getSimpleName(), "Unexpected response when getting subscriptions: " + responseBody);
				}
			}
		}
		catch (Throwable ex) {
			// rethrowUnchecked always throws, so this throw is never reached; it only tells the
			// compiler the block ends here, and checked exceptions such as IOException leave
			// unwrapped.
			throw rethrowUnchecked(ex);
		}
		return null;
	}

	@Override
	public final ArrayList doInBackground(String... params) {
		ArrayList result = null;
		try {
			// An empty params array throws ArrayIndexOutOfBoundsException, which is caught like
			// any other Exception and gives null; Errors pass through uncaught.
			result = fetchSubscriptions(params[0]);
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Exception occured when getting subscription", e);
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public final void onCancelled() {
		Log.i(getClass().getSimpleName(), "Cancelled");
	}

	// Throws the given throwable as is, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is erased at run time, so it performs no check; T is inferred as
		// RuntimeException at the call site, letting checked throwables escape without a throws
		// clause.
		throw (T) thrown;
	}

}
