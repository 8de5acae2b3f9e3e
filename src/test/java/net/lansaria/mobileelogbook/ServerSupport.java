package net.lansaria.mobileelogbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.internal.play_billing.PinLock;

import java.util.function.BooleanSupplier;

import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

import server.LogbookServer;

/** Test set-up shared by the server tests: the stand-in server, the PIN, waiting, dialogs. */
final class ServerSupport {

	private ServerSupport() {
	}

	/** Starts the stand-in and points the app at it; a device has an ANDROID_ID, set one here. */
	static LogbookServer startServer() throws Exception {
		LogbookServer server = LogbookServer.start();
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerAddress", server.address()).commit();
		// The value is fixed so that every run presents the same device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		return server;
	}

	/** A PIN is set and was just entered, so no screen asks for it. */
	static void unlocked() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("IdKey", BCrypt.hashpw("12345", BCrypt.gensalt(4))).commit();
		// The current time makes any PIN check during the test see a fresh unlock.
		PinLock.lastUnlockTime = System.currentTimeMillis();
	}

	/** Runs the main looper (AsyncTask results arrive there) until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 60 s deadline. The failure message names the showing dialog to tell where the run
		// stopped.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Posted results run first, then the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out; showing: " + describe(ShadowDialog.getLatestDialog()), System.currentTimeMillis() < end);
			// The sleep is in real time, so background threads can progress between looper runs.
			Thread.sleep(10);
		}
	}

	/** As waitUntil, one main-looper task at a time, to catch a state that the next task ends. */
	static void stepUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// idle() would run every queued task and could pass a short-lived state. Running one task
		// at a time checks the condition between tasks.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out; showing: " + describe(ShadowDialog.getLatestDialog()), System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				// With nothing queued, background work still has to post; sleep briefly instead of
				// spinning.
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	private static String describe(Dialog dialog) {
		if (dialog == null || !dialog.isShowing()) {
			return "no dialog";
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return dialog.getClass().getSimpleName() + " " + (message == null ? "" : message.getText());
	}

	static AlertDialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when the newest dialog is not an AlertDialog or has been dismissed, so callers can
		// test it directly.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** Waits for a showing alert whose title or message is the given text. */
	static AlertDialog waitForDialog(String text) throws InterruptedException {
		// Each latest() call runs the looper again, so the dialog is looked up again after the
		// check.
		waitUntil(() -> latest() != null && shows(latest(), text));
		return latest();
	}

	static boolean shows(AlertDialog dialog, String text) {
		return text.equals(text(dialog, android.R.id.message)) || text.equals(text(dialog, dialog.getContext().getResources()
				.getIdentifier("alertTitle", "id", "android")));
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/** The login dialog is showing: type into it and press its button (Ok or Cancel). */
	static void login(String username, String password, int button) {
		AlertDialog dialog = latest();
		EditText user = dialog.findViewById(R.id.username);
		// Null leaves the username as it is (locked when an account is stored).
		if (username != null) {
			user.setText(username);
		}
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(button).performClick();
		// This runs only the click's immediate effects. Work the click starts off the main thread
		// still needs waitUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean isLogin(AlertDialog dialog) {
		// Only the login dialog has a username field.
		return dialog != null && dialog.findViewById(R.id.username) != null;
	}

	/** An account as a login stores it. */
	static void storeAccount(String username, String surname, String givenName, String speciality, String grade) {
		ContentValues row = new ContentValues();
		row.put("Username", username);
		row.put("Validated", 1);
		row.put("Surname", surname);
		row.put("GivenName", givenName);
		row.put("Speciality", speciality);
		row.put("Grade", grade);
		RuntimeEnvironment.getApplication().getContentResolver().insert(UserInfoContentProvider.userInfoUri, row);
	}

	static int count(Uri uri, String selection, String... args) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null)) {
			return c.getCount();
		}
	}

	static String string(Uri uri, String column, String selection, String... args) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, selection, args, null)) {
			// Null when no row matches.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
