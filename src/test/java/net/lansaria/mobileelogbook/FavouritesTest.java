/*
 * Exercises the favourites download against a LogbookServer that is started before each test and
 * stopped after it, with the app unlocked and an account stored for jsmith. The first test inserts
 * consultants, an operation that refers to one of them and a favourite. It then runs
 * FavouritesActivity, which asks only for the password and finishes once the download has been
 * applied. Results are read with raw SQL through the database helper. A wrong password must show
 * the error dialog and leave the Consultants table empty.
 */
package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.ServerSupport.latest;
import static net.lansaria.mobileelogbook.ServerSupport.login;
import static net.lansaria.mobileelogbook.ServerSupport.waitForDialog;
import static net.lansaria.mobileelogbook.ServerSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.database.LogbookDatabaseHelper;
import net.lansaria.mobileelogbook.activities.FavouritesActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** "Download favourites" replaces the consultants and favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	private LogbookServer server;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.startServer();
		ServerSupport.unlocked();
		ServerSupport.storeAccount("jsmith", "Smith", "John", "GeneralSur", "CON");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Inserts a consultant named Old through the settings provider and returns the new row id,
	 * parsed from the last segment of the returned URI, so an operation can refer to it.
	 */
	private static long consultant(String gm) {
		ContentValues v = new ContentValues();
		v.put("GMNum", gm);
		v.put("Surname", "Old");
		v.put("DisplayString", "Old (" + gm + ")");
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(UserSettingsContentProvider.consultantsUri, v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Runs raw SQL on a readable database from a fresh helper and flattens each row into its
	 * column values joined by '|'. For example, GMNum 9999999, DisplayString 'Old (9999999)' and
	 * Hidden 1 become '9999999|Old (9999999)|1'; a null column appears as the text null.
	 */
	private static List<String> rows(String sql) {
		SQLiteDatabase db = new LogbookDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.append(i > 0 ? "|" : "").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	public void downloadReplacesFavouritesAndConsultants() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		consultant("1234567");
		// Only this consultant is referenced by an operation, which is why it must survive as a
		// hidden row instead of being deleted.
		long used = consultant("9999999");
		consultant("8888888");
		ContentValues op = new ContentValues();
		op.put("Speciality", "GeneralSur");
		op.put("OpId", "op-1");
		op.put("PatientId", "P1");
		op.put("Consultant", used);
		resolver.insert(OperationsContentProvider.CONTENT_URI, op);
		ContentValues fav = new ContentValues();
		fav.put("Speciality", "GeneralSur");
		// OpID 1005 is not among the favourites afterwards, which shows the old list was replaced
		// rather than merged.
		fav.put("OpID", 1005);
		resolver.insert(UserSettingsContentProvider.favouriteOperationsUri, fav);

		FavouritesActivity activity = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
		AlertDialog dialog = latest();
		assertEquals("jsmith", ((TextView) dialog.findViewById(R.id.username)).getText().toString());
		// The username comes from the stored account and is disabled, so login passes null for it
		// and supplies only the password.
		assertFalse(dialog.findViewById(R.id.username).isEnabled());
		login(null, "secret1", AlertDialog.BUTTON_POSITIVE);
		// waitUntil blocks until the activity finishes, which marks the end of the download.
		waitUntil(activity::isFinishing);

		assertEquals(List.of("GeneralSur|1001", "GeneralSur|1003", "GeneralSur|1009"),
				rows("select Speciality, OpID from FavouriteOperations order by OpID"));
		assertEquals(List.of("GeneralSur|100", "GeneralSur|101"),
				rows("select Speciality, HospCode from FavouriteHospitals order by HospCode"));
		// Listed ones are updated or added (not the one the server hides); one no longer listed is
		// hidden while an operation uses it, else deleted.
		assertEquals(List.of("1234567|Jones, Robert (1234567)|0", "2345678|Patel, Priya (2345678)|0",
				"9999999|Old (9999999)|1", "UNKNOWN|UNKNOWN|0"),
				rows("select GMNum, DisplayString, Hidden from Consultants order by GMNum"));
	}

	@Test
	public void wrongPasswordFailsWithTheErrorDialog() throws Exception {
		FavouritesActivity activity = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
		login(null, "wrong", AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = waitForDialog(activity.getString(R.string.favourites_download_error_message));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(activity::isFinishing);
		// Nothing was seeded in this test, so an empty table shows that a failed login writes no
		// consultants.
		assertEquals(List.of(), rows("select GMNum from Consultants"));
	}
}
