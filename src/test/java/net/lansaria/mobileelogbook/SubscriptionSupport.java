package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.insert;
import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.resetCaches;

import android.database.Cursor;

import app.billingclient.StandInStore;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** Set-up of the subscription tests: the server stand-in, an unpaid store and the account of a server user. */
final class SubscriptionSupport {

	/**
	 * Holds static helpers only, so it has no instances.
	 */
	private SubscriptionSupport() {
	}

	static LogbookServer setUp(String username) throws Exception {
		// Caches and the store are cleared first, so that nothing from an earlier test leaks into
		// this one.
		resetCaches();
		StandInStore.reset();
		LogbookServer server = ServerSupport.startServer();
		ServerSupport.unlocked();
		insert(TablesContentProvider.specialitiesUri, "Name", "GeneralSur", "LongName", "General Surgery", "Version", 1);
		// The account names GeneralSur, the speciality inserted just above.
		insert(UserInfoContentProvider.userInfoUri, "Username", username, "Validated", 1, "Surname", "Smith",
				"GivenName", "John", "Speciality", "GeneralSur", "Grade", "CON");
		return server;
	}

	/** The stored Product, Expiry and OrderId of the account, e.g. "[elogbook_annual, 1700000000000, GPA.1]". */
	static String stored() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UserInfoContentProvider.userInfoUri,
				new String[] { "Product", "Expiry", "OrderId" }, null, null, null)) {
			c.moveToFirst();
			// An unset column prints as "null" through string concatenation.
			return "[" + c.getString(0) + ", " + c.getString(1) + ", " + c.getString(2) + "]";
		}
	}
}
