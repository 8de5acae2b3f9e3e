/*
 * Checks the subscription query screen. SubscriptionSupport.setUp starts a server for jsmith, and
 * each run of QuerySubscriptionActivity fetches that user's subscription and finishes. stored()
 * returns the three saved fields as a list string. A second grant must overwrite the first. An
 * unreachable server address must show the error dialog, keep the screen open until OK is pressed,
 * and store nothing.
 */
package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.SubscriptionSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import java.util.Map;

import net.lansaria.mobileelogbook.activities.QuerySubscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** "Query subscription from server". */
@RunWith(RobolectricTestRunner.class)
public class QuerySubscriptionTest {

	private LogbookServer server;

	@Before
	public void setUp() throws Exception {
		server = SubscriptionSupport.setUp("jsmith");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static QuerySubscriptionActivity query() {
		return Robolectric.buildActivity(QuerySubscriptionActivity.class).setup().get();
	}

	@Test
	public void storedStatusFollowsTheServer() throws Exception {
		server.giveSubscription("jsmith", "elogbook_annual", 1900000000000L);
		QuerySubscriptionActivity activity = query();
		ServerSupport.waitUntil(activity::isFinishing);
		Map<String, String> held = server.subscription("jsmith");
		// The order id is created on the server, so it is read back from the server's record
		// instead of being hard-coded.
		assertEquals("[elogbook_annual, 1900000000000, " + held.get("orderId") + "]", stored());

		server.giveSubscription("jsmith", "elogbook_monthly", 1800000000000L);
		activity = query();
		ServerSupport.waitUntil(activity::isFinishing);
		assertEquals("[elogbook_monthly, 1800000000000, " + server.subscription("jsmith").get("orderId") + "]", stored());
	}

	@Test
	public void unreachableServerShowsTheErrorDialog() throws Exception {
		// Pointing the server address at loopback port 1 makes the query unable to reach any
		// server.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerAddress", "http://127.0.0.1:1").commit();
		QuerySubscriptionActivity activity = query();
		AlertDialog dialog = ServerSupport.waitForDialog(activity.getString(R.string.query_subscription_error_message));
		assertFalse(activity.isFinishing());
		// All three stored fields remain null after the failure.
		assertEquals("[null, null, null]", stored());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerSupport.waitUntil(activity::isFinishing);
	}
}
