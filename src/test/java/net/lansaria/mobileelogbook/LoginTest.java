/*
 * Drives the authentication screen against a LogbookServer that is started before each test and
 * stopped after it, with the app unlocked first. waitUntil and waitForDialog block until the
 * screen finishes or until a dialog with a given message appears. A first login must store the
 * account from the server, run the subscription query and download the tables, after which
 * RootActivity starts nothing. The login dialog must survive recreation. A wrong password, an
 * unknown user, a stopped server, an empty field and a missing network each lead to their own
 * dialog or to a repeated login. Logging in again updates the stored account without downloading
 * tables.
 */
package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.ServerSupport.isLogin;
import static net.lansaria.mobileelogbook.ServerSupport.latest;
import static net.lansaria.mobileelogbook.ServerSupport.login;
import static net.lansaria.mobileelogbook.ServerSupport.waitForDialog;
import static net.lansaria.mobileelogbook.ServerSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import app.model2.UserInfo;
import app.telterex.AccountStore;
import net.lansaria.mobileelogbook.activities.AuthenticationActivity;
import net.lansaria.mobileelogbook.activities.RootActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LogbookServer;

/** Log in and set up the account against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private LogbookServer server;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.startServer();
		ServerSupport.unlocked();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds and sets up a fresh AuthenticationActivity; the tests expect this setup to show the
	 * login dialog.
	 */
	private static AuthenticationActivity authentication() {
		return Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
	}

	/**
	 * Counts the rows a provider query returns for an optional selection, closing the cursor
	 * through try-with-resources.
	 */
	private static int count(android.net.Uri uri, String selection, String... args) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null)) {
			return c.getCount();
		}
	}

	@Test
	public void logInStoresTheAccountAndTheChainGoesOn() throws Exception {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// With no account stored, the first screen RootActivity starts is authentication, and that
		// intent is reused so the chain carries on from it.
		Intent next = shadowOf(root).getNextStartedActivity();
		assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());

		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, next).setup().get();
		assertTrue(isLogin(latest()));
		login("jsmith", "secret1", AlertDialog.BUTTON_POSITIVE);
		waitUntil(auth::isFinishing);

		UserInfo account = AccountStore.getUserInfo(auth);
		assertEquals("jsmith", account.m_username);
		assertEquals("Smith", account.m_surname);
		assertEquals("John", account.m_givenName);
		assertEquals("GeneralSur", account.m_speciality);
		assertEquals("CON", account.m_grade);
		// The subscription query ran: the server holds none, so none is stored.
		assertNull(account.m_expiry);
		// The table download followed.
		assertEquals(12, count(TablesContentProvider.hospitalsUri, "Speciality=?", "GeneralSur"));

		// Clearing the recorded starts first means any launch found next must come from the second
		// root, which must start nothing now that an account is stored.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		RootActivity again = Robolectric.buildActivity(RootActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void loginDialogComesBackWhenTheScreenIsRecreated() throws Exception {
		ActivityController<AuthenticationActivity> auth = Robolectric.buildActivity(AuthenticationActivity.class).setup();
		// Recreating destroys and rebuilds the activity. The new instance must show the login
		// dialog again, and logging in through it must still finish the screen and store the
		// account.
		auth.recreate();
		assertTrue(isLogin(latest()));
		login("jsmith", "secret1", AlertDialog.BUTTON_POSITIVE);
		waitUntil(auth.get()::isFinishing);
		assertEquals("jsmith", AccountStore.getUserInfo(auth.get()).m_username);
	}

	@Test
	public void wrongPasswordOrServerErrorShowsValidationDialogs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AuthenticationActivity auth = authentication();
		login("jsmith", "wrong", AlertDialog.BUTTON_POSITIVE);
		AlertDialog failed = waitForDialog(app.getString(R.string.user_validation_failed_message));
		// Back does not dismiss it: the answer must come from a button.
		failed.onBackPressed();
		assertTrue(failed.isShowing());
		// OK shows the login again.
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(isLogin(latest()));

		// A user the server does not know fails the same way; Cancel closes the screen.
		login("nobody", "secret1", AlertDialog.BUTTON_POSITIVE);
		failed = waitForDialog(app.getString(R.string.user_validation_failed_message));
		// Cancel on the failure dialog ends the screen, and the user table stays empty because no
		// login succeeded.
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(auth::isFinishing);
		assertEquals(0, count(UserInfoContentProvider.userInfoUri, null));

		// With the server gone the check cannot be done: "error occurred".
		server.stop();
		// A fresh screen is needed because the previous one has finished. With the server stopped,
		// the check errors out instead of failing validation, so a different message is expected.
		authentication();
		login("jsmith", "secret1", AlertDialog.BUTTON_POSITIVE);
		waitForDialog(app.getString(R.string.user_validation_error_message));
	}

	@Test
	public void emptyFieldsAskAgainAndNoNetworkIsReported() throws Exception {
		AuthenticationActivity auth = authentication();
		// An empty username or password only brings the login dialog back, and the screen stays
		// open.
		login("", "secret1", AlertDialog.BUTTON_POSITIVE);
		assertTrue(isLogin(latest()));
		login("jsmith", "", AlertDialog.BUTTON_POSITIVE);
		assertTrue(isLogin(latest()));
		assertFalse(auth.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the app report that no network is available.
		// Acknowledging that dialog closes the screen without storing any account.
		shadowOf(cm).setActiveNetworkInfo(null);
		login("jsmith", "secret1", AlertDialog.BUTTON_POSITIVE);
		AlertDialog offline = waitForDialog(auth.getString(R.string.network_unavailable_message));
		offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(auth::isFinishing);
		assertEquals(0, count(UserInfoContentProvider.userInfoUri, null));
	}

	@Test
	public void logInAgainUpdatesTheStoredAccount() throws Exception {
		ContentValues row = new ContentValues();
		row.put("Username", "akhan");
		row.put("Validated", 1);
		row.put("Surname", "Khan");
		row.put("GivenName", "Aisha");
		row.put("Speciality", "Ortho");
		row.put("Grade", "SPR");
		RuntimeEnvironment.getApplication().getContentResolver().insert(UserInfoContentProvider.userInfoUri, row);
		// Entry 1 of the users rows gets a new grade and surname, so finding them in the account
		// afterwards shows the login copied them from the server rather than keeping the stored
		// row.
		server.rows("users").get(1).put("surgicalGrade", "CON");
		server.rows("users").get(1).put("sn", "Khan-Jones");

		Activity auth = authentication();
		AlertDialog dialog = latest();
		assertEquals("akhan", ((android.widget.TextView) dialog.findViewById(R.id.username)).getText().toString());
		assertFalse(dialog.findViewById(R.id.username).isEnabled());
		login(null, "secret2", AlertDialog.BUTTON_POSITIVE);
		waitUntil(auth::isFinishing);

		UserInfo account = AccountStore.getUserInfo(auth);
		assertEquals("Khan-Jones", account.m_surname);
		assertEquals("CON", account.m_grade);
		// There is still one row, because the existing account was updated in place rather than
		// added a second time.
		assertEquals(1, count(UserInfoContentProvider.userInfoUri, null));
		// An existing account is only updated: no table download follows.
		assertEquals(0, count(TablesContentProvider.hospitalsUri, null));
	}
}
