package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.click;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.position;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.rows;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;

import java.util.Date;

import net.lansaria.mobileelogbook.activities.QuerySubscriptionActivity;
import net.lansaria.mobileelogbook.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** The Subscription section of the settings. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionStatusTest {

	private LogbookServer server;

	@Before
	public void setUp() throws Exception {
		server = SubscriptionSupport.setUp("jsmith");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the row at the position titled "Status".
	 */
	private static String status(SettingsActivity settings) {
		return rows(settings).get(position(settings, "Status"));
	}

	/** Clicks "Query subscription from server" and runs the screen it starts until it closes. */
	private static void query(SettingsActivity settings) throws Exception {
		// The click must start QuerySubscriptionActivity, which the helper builds from the started
		// intent and runs until it finishes.
		click(settings, "Query subscription from server");
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(QuerySubscriptionActivity.class.getName(), next.getComponent().getClassName());
		QuerySubscriptionActivity query = start(QuerySubscriptionActivity.class, next);
		ServerSupport.waitUntil(query::isFinishing);
		position(settings, "Status");
	}

	@Test
	public void newUserIsNotSubscribedUntilTheServerHoldsASubscription() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		// A fresh account has no server record, so the section offers Subscribe.
		assertEquals("Status|Not subscribed", status(settings));
		assertTrue(rows(settings).contains("Subscribe"));

		// 100 days ahead is 100L*24*3600*1000 = 8,640,000,000 ms, which needs a long literal.
		Date expiry = new Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000);
		server.giveSubscription("jsmith", "elogbook_annual", expiry.getTime());
		query(settings);
		ServerSupport.waitUntil(() -> status(settings).startsWith("Status|Expires"));
		assertEquals("Status|Expires: " + DateFormat.getDateFormat(settings).format(expiry), status(settings));
		assertFalse(rows(settings).contains("Subscribe"));

		// An expired one reads "Expired" and offers Subscribe again.
		Date past = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
		// One day back is 86,400,000 ms, which fits an int. The new record replaces the annual
		// one, so the status must change to Expired.
		server.giveSubscription("jsmith", "elogbook_monthly", past.getTime());
		query(settings);
		ServerSupport.waitUntil(() -> status(settings).startsWith("Status|Expired"));
		assertEquals("Status|Expired: " + DateFormat.getDateFormat(settings).format(past), status(settings));
		// An expired subscription counts as none for the Subscribe row.
		assertTrue(rows(settings).contains("Subscribe"));
	}
}
