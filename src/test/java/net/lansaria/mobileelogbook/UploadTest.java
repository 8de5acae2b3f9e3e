/*
 * Uploads stored operations to a local LogbookServer, whose subscription records decide whether an
 * upload may go ahead. Each test stores an account, inserts reference rows and operations through
 * the providers the way the forms do, then drives UploadActivity through its password dialog. It
 * checks what the server received with uploads(). setUp moves the default time zone away from UTC
 * and tearDown restores it, so the checks on the sent times hold in a zone other than UTC.
 */
package net.lansaria.mobileelogbook;

import static net.lansaria.mobileelogbook.ServerSupport.count;
import static net.lansaria.mobileelogbook.ServerSupport.isLogin;
import static net.lansaria.mobileelogbook.ServerSupport.latest;
import static net.lansaria.mobileelogbook.ServerSupport.login;
import static net.lansaria.mobileelogbook.ServerSupport.waitForDialog;
import static net.lansaria.mobileelogbook.ServerSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.lansaria.mobileelogbook.activities.RootActivity;
import net.lansaria.mobileelogbook.activities.UploadActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LogbookServer;

/** Upload the stored operations, behind the server's subscription check. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * Declared long, so 30 * DAY, which is 2,592,000,000 ms, is computed in long arithmetic; in
	 * int it would overflow.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private LogbookServer server;
	private ContentResolver resolver;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// A device away from UTC: the record's times are still sent in UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		server = ServerSupport.startServer();
		ServerSupport.unlocked();
		// The login dialog later shows this stored username already filled in, so login is passed
		// null for the name.
		ServerSupport.storeAccount("jsmith", "Smith", "John", "GeneralSur", "CON");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// Joda keeps the zone it first saw, so it is given back the run's zone too.
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
		server.stop();
	}

	/**
	 * Every value is stored as its String.valueOf text. The new row's id is parsed from the last
	 * segment of the returned Uri, so an insert that returns a Uri without a numeric segment makes
	 * parseLong throw.
	 */
	private long insert(Uri uri, Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return Long.parseLong(resolver.insert(uri, v).getLastPathSegment());
	}

	/** One operation of the speciality, at a hospital, with one part, as the forms store it. */
	private void operation(String speciality, String patientId, int hospitalId, int opId, int partId) {
		// The Hospital and Operation columns below take these provider _id values, not HospitalId
		// or OpId, yet the uploads carry HC "100" and OC "1001", so the upload turns row ids back
		// into codes.
		long hospital = insert(TablesContentProvider.hospitalsUri, "Speciality", speciality, "HospitalId", hospitalId, "RegionId", 10, "Name", "Hospital " + hospitalId);
		long description = insert(TablesContentProvider.operationDescriptionsUri, "Speciality", speciality, "OpId", opId, "Description", "Operation " + opId, "Obsolete", 0);
		long part = insert(TablesContentProvider.operationPartDescriptionsUri, "Speciality", speciality, "PartId", partId, "Name", "Part " + partId);
		// OpId here is a text id built from the patient id, "id-H100" for H100, and is separate
		// from the description's numeric OpId.
		long op = insert(OperationsContentProvider.CONTENT_URI, "Speciality", speciality, "OpId", "id-" + patientId, "PatientId", patientId,
				"OperationDate", 1710504000L, "DateOfBirth", 441806400L, "AgeYears", 40, "Private", 0, "Hospital", hospital, "Operation", description);
		// A part is inserted under its operation's own Uri path; its PartId column holds the _id
		// of the part description row.
		insert(Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + op + "/Parts"), "Operation", op, "PartId", part, "PartInvolvement", 2);
	}

	private static UploadActivity upload() {
		return Robolectric.buildActivity(UploadActivity.class).setup().get();
	}

	@Test
	public void uploadWithAValidSubscription() throws Exception {
		// The subscription runs 30 days past now, so it is valid when checked.
		server.giveSubscription("jsmith", "elogbook_annual", System.currentTimeMillis() + 30 * DAY);
		operation("GeneralSur", "H100", 100, 1001, 1);
		operation("Ortho", "H200", 110, 2001, 11);

		UploadActivity activity = upload();
		// The upload first asks for the password; the test polls until the latest dialog is the
		// login one.
		waitUntil(() -> isLogin(latest()));
		assertEquals("jsmith", ((TextView) latest().findViewById(R.id.username)).getText().toString());
		login(null, "secret1", AlertDialog.BUTTON_POSITIVE);
		waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		List<Map<String, Object>> uploads = server.uploads();
		assertEquals(2, uploads.size());
		// The test does not rely on upload order, so the two records are told apart by their SP
		// value.
		Map<String, Object> general = uploads.get(0).get("SP").equals("GeneralSur") ? uploads.get(0) : uploads.get(1);
		Map<String, Object> ortho = general == uploads.get(0) ? uploads.get(1) : uploads.get(0);
		assertEquals("H100", general.get("HN"));
		assertEquals("jsmith", general.get("UD"));
		// Only the start of OD is compared, so its time-of-day part is left unchecked.
		assertTrue(((String) general.get("OD")).startsWith("2024-03-15"));
		// BT is the stored DateOfBirth rendered in UTC with a Z suffix, even though setUp moved
		// the device's zone.
		assertEquals("1984-01-01T12:00:00.00Z", general.get("BT"));
		assertEquals("100", general.get("HC"));
		assertEquals("1001", general.get("OC"));
		// OPD is the part description's PartId (1), not its row _id, and OPV is the stored
		// PartInvolvement of 2.
		assertEquals(List.of(Map.of("OPD", "1", "OPV", "2")), general.get("parts"));
		assertEquals("Ortho", ortho.get("SP"));
		assertEquals("H200", ortho.get("HN"));
		assertEquals("110", ortho.get("HC"));
		assertEquals("2001", ortho.get("OC"));
		assertEquals(List.of(Map.of("OPD", "11", "OPV", "2")), ortho.get("parts"));
		// Operations are removed from the device once they have been uploaded.
		assertEquals(0, count(OperationsContentProvider.CONTENT_URI, null));

		// A default of -1 makes a missing preference fail the check below, since now minus -1 is
		// far above 60000 ms.
		long uploaded = PreferenceManager.getDefaultSharedPreferences(activity).getLong("LastUploaded", -1);
		assertTrue(System.currentTimeMillis() - uploaded < 60000);
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		String shown = ((TextView) root.findViewById(R.id.lastUploaded)).getText().toString();
		// The screen text only has to contain the upload time as formatted by the device's date
		// format.
		assertTrue(shown, shown.contains(DateFormat.getDateFormat(root).format(new Date(uploaded))));
	}

	@Test
	public void noOrExpiredSubscriptionStopsTheUpload() throws Exception {
		// No subscription has been given here, so the server reports none.
		operation("GeneralSur", "H100", 100, 1001, 1);
		UploadActivity activity = upload();
		AlertDialog needed = waitForDialog("Subscription needed");
		needed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		// Two days before now is 2 × 86,400,000 ms back, so this subscription has already expired
		// when it is checked.
		long expiry = System.currentTimeMillis() - 2 * DAY;
		server.giveSubscription("jsmith", "elogbook_monthly", expiry);
		activity = upload();
		// The expected message formats the expiry with the same device date format the app is
		// expected to use.
		waitForDialog("Your subscription expired on " + DateFormat.getDateFormat(activity).format(new Date(expiry))
				+ ". You can renew your subscription from the Settings screen.");
		// Nothing reaches the server and the operation stays stored, so a refused upload loses no
		// data.
		assertEquals(0, server.uploads().size());
		assertEquals(1, count(OperationsContentProvider.CONTENT_URI, null));
	}

	@Test
	public void wrongPasswordAndBackDuringTheUpload() throws Exception {
		server.giveSubscription("jsmith", "elogbook_annual", System.currentTimeMillis() + 30 * DAY);
		operation("GeneralSur", "H100", 100, 1001, 1);
		UploadActivity activity = upload();
		waitUntil(() -> isLogin(latest()));
		// A wrong password must produce the validation failure dialog before anything is sent.
		login(null, "wrong", AlertDialog.BUTTON_POSITIVE);
		AlertDialog failed = waitForDialog(activity.getString(R.string.password_validation_failed_message));
		assertEquals(0, server.uploads().size());

		// Retry, then Back while the operations are sent: "Cancel uploads?", Yes closes.
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> isLogin(latest()));
		AlertDialog again = latest();
		((android.widget.EditText) again.findViewById(R.id.password)).setText("secret1");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// stepUntil advances until the upload progress fragment is attached, and Back is sent only
		// after that.
		ServerSupport.stepUntil(() -> activity.getFragmentManager().findFragmentByTag("UploadProgressDialog") != null);
		DialogFragment progress = (DialogFragment) activity.getFragmentManager().findFragmentByTag("UploadProgressDialog");
		progress.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		progress.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog cancel = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(ServerSupport.shows(cancel, "Cancel uploads?"));
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(activity::isFinishing);
	}

	@Test
	public void uploadWithNothingStoredShowsTheHelp() throws Exception {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// With no operations stored, the menu item shows help and starts no other activity.
		shadowOf(root).clickMenuItem(R.id.upload_menu_item);
		waitForDialog(root.getString(R.string.no_uploads_message));
		assertEquals(null, shadowOf(root).getNextStartedActivity());
	}
}
