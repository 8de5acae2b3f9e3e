package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.SubscriptionSupport.stored;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.Purchase;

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

/** Issue 9 job 4: the start-up purchase check. */
@RunWith(RobolectricTestRunner.class)
public class StartupPurchaseCheckTest {

	private LogbookServer server;

	@Before
	public void setUp() throws Exception {
		server = SubscriptionSupport.setUp("jsmith");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static RootFragment startApp() throws Exception {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		RootFragment fragment = (RootFragment) root.getFragmentManager().findFragmentById(R.id.root_fragment);
		ServerSupport.waitUntil(() -> fragment.initialised);
		settle();
		return fragment;
	}

	@Test
	public void ownedPurchaseIsRegisteredAtStartUp() throws Exception {
		// Unpaid: the check runs and finds nothing.
		startApp();
		assertNull(server.subscription("jsmith"));
		assertEquals("[null, null, null]", stored());

		Purchase owned = StandInStore.own(RuntimeEnvironment.getApplication(), "elogbook_monthly", "jsmith");
		startApp();
		ServerSupport.waitUntil(() -> server.subscription("jsmith") != null);
		String expiry = server.subscription("jsmith").get("expiry");
		assertEquals(owned.c.getLong("purchaseTime") + 30L * 24 * 3600 * 1000, Long.parseLong(expiry));
		ServerSupport.waitUntil(() -> StandInStore.owned().get(0).c.optBoolean("acknowledged"));
		assertEquals("[elogbook_monthly, " + expiry + ", " + owned.c.getString("orderId") + "]", stored());
	}
}
