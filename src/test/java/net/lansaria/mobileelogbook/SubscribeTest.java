package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.SubscriptionSupport.stored;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.click;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.position;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.rows;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.settle;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.ListView;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.billingclient.StandInStore;
import net.lansaria.mobileelogbook.activities.SettingsActivity;
import net.lansaria.mobileelogbook.activities.SubscribeActivity;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** Subscribe, through the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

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
	 * Looks the fragment up by tag on every call, so it returns null until the activity has added
	 * it.
	 */
	private static ListFragment list(SubscribeActivity activity) {
		return (ListFragment) activity.getFragmentManager().findFragmentByTag("SubscriptionListFragment");
	}

	private static List<String> products(SubscribeActivity activity) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list(activity).getListAdapter().getCount(); i++) {
			// Asks the adapter for a new row view each time (no view to reuse and no parent) and
			// reads its text1.
			rows.add(((android.widget.TextView) list(activity).getListAdapter().getView(i, null, null)
					.findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	/** Taps a product and runs the purchase screen the billing client opens. */
	private static void buy(SubscribeActivity activity, int row) {
		// The list view itself stands in for the row view, and the row index doubles as the item
		// id.
		ListView view = list(activity).getListView();
		view.performItemClick(view, row, row);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Fails if the tap did not make the billing client open its purchase screen.
		assertEquals(ProxyBillingActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(ProxyBillingActivity.class, next).setup();
		settle();
	}

	@Test
	public void productsShowAndOnlyACompletedPurchaseSubscribes() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		click(settings, "Subscribe");
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(SubscribeActivity.class.getName(), next.getComponent().getClassName());
		SubscribeActivity subscribe = start(SubscribeActivity.class, next);
		ServerSupport.waitUntil(() -> list(subscribe).getListAdapter().getCount() == 2);
		// Rows come annual first, so row 0 buys elogbook_annual and row 1 buys elogbook_monthly.
		assertEquals("[elogbook_annual (Mobile eLogbook) £9.99, elogbook_monthly (Mobile eLogbook) £9.99]",
				products(subscribe).toString());

		// By default the user leaves the purchase screen without buying: nothing changes.
		buy(subscribe, 0);
		// An unfinished purchase leaves no dialog, no owned purchase, no server record and no
		// stored values, and the screen stays open.
		assertNull(ServerSupport.latest());
		assertTrue(StandInStore.owned().isEmpty());
		assertNull(server.subscription("jsmith"));
		assertEquals("[null, null, null]", stored());
		assertFalse(subscribe.isFinishing());

		// The test lets the next purchase complete: registered, stored, acknowledged, shown.
		StandInStore.completeNextPurchase();
		buy(subscribe, 0);
		ServerSupport.waitUntil(() -> server.subscription("jsmith") != null);
		String expiry = server.subscription("jsmith").get("expiry");
		Date expiryDate = new Date(Long.parseLong(expiry));
		// The expected text uses the medium date format of the activity's locale, as the app
		// formats it.
		AlertDialog dialog = ServerSupport.waitForDialog(
				"New expiry date is " + DateFormat.getMediumDateFormat(subscribe).format(expiryDate));
		Purchase purchase = StandInStore.owned().get(0);
		assertEquals("elogbook_annual", server.subscription("jsmith").get("productId"));
		// Annual expiry is 12 * 30 days: 12 * 30L * 24 * 3600 * 1000 = 31,104,000,000 ms after the
		// purchase time.
		assertEquals(purchase.c.getLong("purchaseTime") + 12 * 30L * 24 * 3600 * 1000, Long.parseLong(expiry));
		assertEquals("[elogbook_annual, " + expiry + ", " + purchase.c.getString("orderId") + "]", stored());
		assertTrue(purchase.c.getBoolean("acknowledged"));

		// Confirming the dialog closes the screen, and the settings Status row then updates on its
		// own, in the short date format.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerSupport.waitUntil(subscribe::isFinishing);
		ServerSupport.waitUntil(() -> rows(settings).get(position(settings, "Status")).startsWith("Status|Expires: "));
		assertEquals("Status|Expires: " + DateFormat.getDateFormat(settings).format(expiryDate),
				rows(settings).get(position(settings, "Status")));
	}

	@Test
	public void unreachableProductListShowsTheError() throws Exception {
		// Points the app at loopback port 1, where this test relies on the connection failing.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerAddress", "http://127.0.0.1:1").commit();
		SubscribeActivity subscribe = start(SubscribeActivity.class, new Intent(RuntimeEnvironment.getApplication(), SubscribeActivity.class));
		AlertDialog dialog = ServerSupport.waitForDialog(subscribe.getString(R.string.get_subscriptions_error_message));
		// After the failure the list stays empty, and confirming the error dialog closes the
		// screen.
		assertEquals(0, list(subscribe).getListAdapter().getCount());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerSupport.waitUntil(subscribe::isFinishing);
	}

	@Test
	public void purchaseTheServerRefusesIsNotStoredNorAcknowledged() throws Exception {
		// An account the subscription server does not know.
		ContentValues values = new ContentValues();
		values.put("Username", "stranger");
		// A null selection updates every row, which here is only the account that setUp inserted.
		RuntimeEnvironment.getApplication().getContentResolver().update(UserInfoContentProvider.userInfoUri, values, null, null);
		// Runs after the direct provider update and before the screen starts.
		app.telterex.AccountStore.refresh();
		SubscribeActivity subscribe = start(SubscribeActivity.class, new Intent(RuntimeEnvironment.getApplication(), SubscribeActivity.class));
		ServerSupport.waitUntil(() -> list(subscribe).getListAdapter().getCount() == 2);
		StandInStore.completeNextPurchase();
		// Row 1 is the monthly product.
		buy(subscribe, 1);
		ServerSupport.waitForDialog(subscribe.getString(R.string.complete_purchase_error_message));
		assertEquals("[null, null, null]", stored());
		// The purchase exists in the store but stays unacknowledged, because acknowledging depends
		// on the server accepting it.
		assertFalse(StandInStore.owned().get(0).c.getBoolean("acknowledged"));
	}
}
