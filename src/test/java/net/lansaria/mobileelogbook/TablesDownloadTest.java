/*
 * Drives the login and update screens against a local LogbookServer, started fresh for each test,
 * then reads back through the content providers what the app stored. A test can edit the server's
 * row lists before it builds a screen, which shapes the reply that screen gets. login and
 * waitUntil move the screens forward until they finish or show a dialog, and the checks run only
 * after that. The counts and values asserted come from the server's data set, so they follow any
 * change to that data.
 */
package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.ServerSupport.count;
import static net.lansaria.mobileelogbook.ServerSupport.latest;
import static net.lansaria.mobileelogbook.ServerSupport.login;
import static net.lansaria.mobileelogbook.ServerSupport.string;
import static net.lansaria.mobileelogbook.ServerSupport.waitForDialog;
import static net.lansaria.mobileelogbook.ServerSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import app.database.LogbookDatabaseHelper;

import net.lansaria.mobileelogbook.activities.AuthenticationActivity;
import net.lansaria.mobileelogbook.activities.UpdateActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** The reference tables and favourites, downloaded at the first login and on request. */
@RunWith(RobolectricTestRunner.class)
public class TablesDownloadTest {

	/**
	 * Created in setUp and stopped in tearDown, so each test gets its own server and rows edited
	 * by one test never reach the next.
	 */
	private LogbookServer server;

	@Before
	public void setUp() throws Exception {
		// Each test needs a running server before any activity is built, because the screens
		// contact it as soon as they start.
		server = ServerSupport.startServer();
		ServerSupport.unlocked();
	}

	@After
	public void tearDown() {
		// JUnit runs this even when the test fails, so the server never outlives its test.
		server.stop();
	}

	@Test
	public void firstLoginStoresTablesFavouritesAndConsultants() throws Exception {
		// setup() takes the activity through its lifecycle before login answers the dialog with
		// the positive button; waitUntil then polls until the activity finishes, and the
		// assertions below expect the download to be complete by then.
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		login("jsmith", "secret1", AlertDialog.BUTTON_POSITIVE);
		waitUntil(auth::isFinishing);

		// Most checks are limited to this speciality; the specialities table itself is counted
		// across all its rows.
		String gs = "GeneralSur";
		// Version is read as a string; checkForDataUpdates later expects it to rise to "2" once
		// the server's serial changes.
		assertEquals("1", string(TablesContentProvider.specialitiesUri, "Version", "Name=?", gs));
		assertEquals(11, count(TablesContentProvider.specialitiesUri, null));
		assertEquals(3, count(TablesContentProvider.countriesUri, "Speciality=?", gs));
		assertEquals(6, count(TablesContentProvider.regionsUri, "Speciality=?", gs));
		assertEquals(12, count(TablesContentProvider.hospitalsUri, "Speciality=?", gs));
		assertEquals(5, count(TablesContentProvider.asaGradesUri, "Speciality=?", gs));
		assertEquals(4, count(TablesContentProvider.cepodsUri, "Speciality=?", gs));
		assertEquals(4, count(TablesContentProvider.complicationsUri, "Speciality=?", gs));
		// Supervision codes are split by Class, so the two classes are counted apart: 3 rows of
		// class C and 4 of class T.
		assertEquals(3, count(TablesContentProvider.supervisionCodesUri, "Speciality=? AND Class=?", gs, "C"));
		assertEquals(4, count(TablesContentProvider.supervisionCodesUri, "Speciality=? AND Class=?", gs, "T"));
		assertEquals(3, count(TablesContentProvider.operationGroupMasterUri, "Speciality=?", gs));
		assertEquals(6, count(TablesContentProvider.operationBodyRegionUri, "Speciality=?", gs));
		// The od. prefix qualifies the columns as the descriptions query names them.
		assertEquals("Laparoscopic cholecystectomy",
				string(TablesContentProvider.operationDescriptionsUri, "Description", "od.Speciality=? AND od.OpId=?", gs, "1001"));
		assertEquals(15, count(TablesContentProvider.operationGroupXRefsUri, "Speciality=?", gs));
		assertEquals(14, count(TablesContentProvider.operationPartsUri, "Speciality=?", gs));
		assertEquals(9, count(TablesContentProvider.operationPartDescriptionsUri, "Speciality=?", gs));
		// Every listed speciality is downloaded: the Paediatric diagnoses, without the obsolete one.
		assertEquals(3, count(TablesContentProvider.operationDiagnosisGroupsUri, "Speciality=?", "Paediatric"));
		assertEquals(8, count(TablesContentProvider.operationDiagnosisUri, "Speciality=?", "Paediatric"));
		// The favourites and consultants of the user; a consultant the server hides is left out.
		assertEquals(3, count(UserSettingsContentProvider.favouriteOperationsUri, "fo.Speciality=?", gs));
		assertEquals(2, count(UserSettingsContentProvider.favouriteHospitalsUri, "fh.Speciality=?", gs));
		assertEquals("Jones, Robert (1234567)",
				string(UserSettingsContentProvider.consultantsUri, "DisplayString", "GMNum=?", "1234567"));
		assertEquals(3, count(UserSettingsContentProvider.consultantsUri, null));
		// A fresh install has each table's unique index.
		try (LogbookDatabaseHelper helper = new LogbookDatabaseHelper(auth); Cursor c = helper.getReadableDatabase()
				.rawQuery("select name from sqlite_master where type='index' and name like '%Idx'", null)) {
			// The like pattern counts only indexes whose names end in Idx, so SQLite's own
			// automatic indexes are not included.
			assertEquals(14, c.getCount());
		}
	}

	/** Adds a row to the stand-in's data; an empty value is a null column, left out of the reply. */
	private void add(String section, String... pairs) {
		// pairs alternates column name and value, and LinkedHashMap keeps the order given; an odd
		// number of arguments makes pairs[i + 1] throw ArrayIndexOutOfBoundsException.
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put(pairs[i], pairs[i + 1]);
		}
		// The row goes at the end of the section, so it comes after that section's existing
		// records.
		server.rows(section).add(row);
	}

	@Test
	public void aRecordWithANullColumnTakesNothingFromTheRecordBefore() throws Exception {
		// Each follows a record that has the element: an obsolete diagnosis, a hidden consultant,
		// a named hospital and a named complication.
		add("table operationdiagnosis", "Speciality", "Paediatric", "ID", "34", "Diagnosis", "Volvulus", "obsolete", "");
		// The empty HD leaves this consultant unhidden, so it must appear with its display string
		// despite the hidden one before it.
		add("settings consultants", "username", "jsmith", "GM", "4567801", "SU", "Green", "FN", "Gary", "INS", "G", "HD", "");
		// An empty N means no name: the assertions expect "" rather than a name carried over from
		// the previous hospital.
		add("table HospitalsMain", "Speciality", "*", "ID", "302", "R", "30", "N", "");
		add("table complications", "Speciality", "*", "ID", "5", "NM", "");
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		login("jsmith", "secret1", AlertDialog.BUTTON_POSITIVE);
		waitUntil(auth::isFinishing);

		assertEquals("Volvulus", string(TablesContentProvider.operationDiagnosisUri, "Name", "Speciality=? AND DiagId=?", "Paediatric", "34"));
		assertEquals("Green, Gary (4567801)", string(UserSettingsContentProvider.consultantsUri, "DisplayString", "GMNum=?", "4567801"));
		assertEquals("", string(TablesContentProvider.hospitalsUri, "Name", "Speciality=? AND HospitalId=?", "GeneralSur", "302"));
		assertEquals("", string(TablesContentProvider.complicationsUri, "Name", "Speciality=? AND ComplicationId=?", "GeneralSur", "5"));
	}

	@Test
	public void aFailedDownloadShowsItsErrorAndOkCloses() throws Exception {
		// Only ID is malformed; the other columns are well formed, so the non-numeric ID is the
		// only thing that can make this download fail.
		Map<String, String> bad = new LinkedHashMap<>();
		bad.put("Speciality", "*");
		bad.put("ID", "not a number");
		bad.put("R", "10");
		bad.put("N", "Broken Hospital");
		server.rows("table HospitalsMain").add(bad);

		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		login("jsmith", "secret1", AlertDialog.BUTTON_POSITIVE);
		// The dialog is found by the app's own message resource, so the test keeps working if that
		// text is reworded.
		AlertDialog error = waitForDialog(auth.getString(R.string.update_download_error_message));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(auth::isFinishing);
		// No hospital rows exist for any speciality after the failure, so none of the failed
		// download's hospitals are kept.
		assertEquals(0, count(TablesContentProvider.hospitalsUri, null));
	}

	/**
	 * With true, a check that finds nothing newer shows the no-updates dialog; with false, a check
	 * that downloads finishes with no dialog, as the second step below shows.
	 */
	private static UpdateActivity checkForUpdates(boolean showNoUpdates) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
				.putExtra("ARGUMENT_SHOW_NO_UPDATES_DIALOG", showNoUpdates);
		return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
	}

	@Test
	public void checkForDataUpdates() throws Exception {
		// An account plus every server speciality at version 1 make the device look already in
		// step, so the first check finds nothing newer.
		ServerSupport.storeAccount("jsmith", "Smith", "John", "GeneralSur", "CON");
		for (Map<String, String> s : server.rows("specialities")) {
			ContentValues v = new ContentValues();
			v.put("Name", s.get("Name"));
			v.put("LongName", s.get("LongName"));
			v.put("Version", 1);
			RuntimeEnvironment.getApplication().getContentResolver().insert(TablesContentProvider.specialitiesUri, v);
		}

		// Nothing newer on the server.
		UpdateActivity update = checkForUpdates(true);
		AlertDialog none = waitForDialog(update.getString(R.string.no_updates_message));
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(update::isFinishing);

		// A newer serial: that speciality's tables are downloaded and its version stored.
		server.rows("specialities").get(1).put("serial", "2");
		update = checkForUpdates(false);
		waitUntil(update::isFinishing);
		assertEquals("2", string(TablesContentProvider.specialitiesUri, "Version", "Name=?", "GeneralSur"));
		assertEquals(12, count(TablesContentProvider.hospitalsUri, "Speciality=?", "GeneralSur"));
		assertEquals(0, count(TablesContentProvider.hospitalsUri, "Speciality=?", "Ortho"));

		// Operations still stored: upload them first.
		server.rows("specialities").get(5).put("serial", "2");
		ContentValues op = new ContentValues();
		op.put("Speciality", "GeneralSur");
		op.put("OpId", "op-1");
		op.put("PatientId", "P1");
		android.net.Uri stored = RuntimeEnvironment.getApplication().getContentResolver().insert(OperationsContentProvider.CONTENT_URI, op);
		update = checkForUpdates(false);
		waitForDialog(update.getString(R.string.updates_available_pending_uploads_message));
		// Deleting the stored operation clears the pending upload, so the next check goes ahead
		// with the download.
		RuntimeEnvironment.getApplication().getContentResolver().delete(stored, null, null);

		// Back during the download asks "cancel download?"; Yes cancels and closes.
		// The server (whose handler locks it) answers only after setup() has run the looper, so the
		// steps below see the download under way.
		UpdateActivity downloading;
		// The lock is released as soon as setup() returns, and only then can the server's handler
		// send its reply.
		synchronized (server) {
			downloading = checkForUpdates(false);
		}
		// stepUntil advances until the progress fragment is attached; looking it up any earlier
		// would return null.
		ServerSupport.stepUntil(() -> downloading.getFragmentManager().findFragmentByTag("DownloadProgressDialog") != null);
		DialogFragment progress = (DialogFragment) downloading.getFragmentManager().findFragmentByTag("DownloadProgressDialog");
		// Both the key-down and key-up events are sent because an Android dialog acts on Back at
		// the key-up that follows a tracked key-down.
		progress.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		progress.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// getLatestDialog returns the most recently shown dialog, which is the confirmation raised
		// by Back.
		AlertDialog cancel = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull(cancel);
		assertTrue(ServerSupport.shows(cancel, "Cancel download of updates?"));
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(downloading::isFinishing);
	}
}
