package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.SubscriptionSupport.stored;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.billingclient.StandInStore;
import net.lansaria.mobileelogbook.activities.RootActivity;
import net.lansaria.mobileelogbook.fragments.RootFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** The start-up purchase check; and the usage report sent at start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartupPurchaseCheckTest {

	/**
	 * Created anew for each test in setUp and stopped in tearDown.
	 */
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
	 * Builds a new RootActivity on each call, so a test may call it twice to simulate two
	 * launches.
	 */
	private static RootFragment startApp() throws Exception {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		RootFragment fragment = (RootFragment) root.getFragmentManager().findFragmentById(R.id.root_fragment);
		// The fragment's initialised flag marks the end of its start-up work; settle then lets the
		// follow-up tasks finish.
		ServerSupport.waitUntil(() -> fragment.initialised);
		settle();
		return fragment;
	}

	@Test
	public void usageReportIsSentAtStartUp() throws Exception {
		List<String> reports = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		HttpServer phoneHome = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		phoneHome.createContext("/androidphonehome", exchange -> {
			reports.add(exchange.getRequestURI().getQuery());
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		phoneHome.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerAddress", "http://127.0.0.1:" + phoneHome.getAddress().getPort()).commit();
		// The finally block stops the listener even when waitUntil fails on its 60-second timeout.
		try {
			Robolectric.buildActivity(RootActivity.class).setup();
			ServerSupport.waitUntil(() -> !reports.isEmpty());
		} finally {
			phoneHome.stop(0);
		}
		// Only the prefix is compared, and the whole query becomes the failure message.
		assertTrue(reports.get(0), reports.get(0).startsWith("app=elogbook&username=jsmith&device="));
	}

	@Test
	public void ownedPurchaseIsRegisteredAtStartUp() throws Exception {
		// Unpaid: the check runs and finds nothing.
		startApp();
		assertNull(server.subscription("jsmith"));
		assertEquals("[null, null, null]", stored());

		// Makes the store report an owned monthly purchase for jsmith, which the second launch
		// must register.
		Purchase owned = StandInStore.own(RuntimeEnvironment.getApplication(), "elogbook_monthly", "jsmith");
		startApp();
		ServerSupport.waitUntil(() -> server.subscription("jsmith") != null);
		String expiry = server.subscription("jsmith").get("expiry");
		// Monthly expiry is purchase time plus 30 days: 30L*24*3600*1000 = 2,592,000,000 ms, which
		// is past the int limit, hence the long literal.
		assertEquals(owned.c.getLong("purchaseTime") + 30L * 24 * 3600 * 1000, Long.parseLong(expiry));
		// Acknowledgement is waited for separately because it can arrive after the server has
		// registered the purchase.
		ServerSupport.waitUntil(() -> StandInStore.owned().get(0).c.optBoolean("acknowledged"));
		assertEquals("[elogbook_monthly, " + expiry + ", " + owned.c.getString("orderId") + "]", stored());
	}
}
