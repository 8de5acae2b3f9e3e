/*
 * Checks the settings screen: what it shows, where each choice is stored, and how a new operation
 * form changes as a result. Rows are read as "title|value" strings, so one assertion covers the
 * label and the current value. The helpers handle three kinds of row: rows that pop up a list
 * dialog, rows that start a chooser for result, and form fields filled through their own choosers
 * so a form can be saved. The "use last" defaults work through a saved operation. The form is
 * saved through the save menu, and the next new form starts with that operation's hospital and
 * consultant.
 */
package net.lansaria.mobileelogbook.activities;

import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import app.telterex.DisplayFieldsCache;
import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, and its default hospital and consultant. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		resetCaches();
		seed(SPEC);
	}

	private static SharedPreferences prefs() {
		// The preferences the settings write. The new forms in these tests read what is stored
		// here.
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	private static SettingsActivity settings() {
		return start(SettingsActivity.class, new Intent(context(), SettingsActivity.class));
	}

	private static OperationActivity newForm(final String speciality) {
		return start(OperationActivity.class, new Intent(context(), OperationActivity.class).putExtra("Speciality", speciality));
	}

	/** The settings row that starts with this title, e.g. "Default hospital|Guy's Hospital". */
	private static String row(final SettingsActivity settings, final String title) {
		// Finds the row by its title and returns the whole "title|value" string.
		return rows(settings).get(position(settings, title));
	}

	/** Clicks a settings row that offers a list and picks the entry. */
	private static void choose(final SettingsActivity settings, final String title, final String entry) {
		// Opens the row's list dialog. The entry is matched by its text, not its position, so the
		// test does not depend on dialog order.
		click(settings, title);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final android.widget.ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				// Lets the click's effect on preferences and rows happen before the caller reads
				// them.
				settle();
				return;
			}
		}
		// The dialog listed no entry with this text.
		throw new AssertionError("no " + entry);
	}

	/** Runs the chooser a settings row starts and gives its answer back to the settings. */
	private static <T extends android.app.ListActivity> T chooser(final SettingsActivity settings, final String title,
			final Class<T> type, final int requestCode, final String pick) {
		click(settings, title);
		// The request code must match the settings row's own code; the chooser's answer is then
		// delivered to the settings under it.
		final Intent request = started(settings, type, requestCode);
		final T chooser = start(type, request);
		click(chooser, pick);
		answer(settings, request, chooser);
		return chooser;
	}

	/** Picks through its chooser when the form has the field. */
	private static void pick(final OperationActivity form, final int field, final Class<? extends android.app.ListActivity> type,
			final int requestCode, final String row) {
		// A field missing from the form's layout is skipped; for example, et_years is absent when
		// age is entered as a date of birth. This lets one fill work whatever entry methods are
		// set.
		if (form.findViewById(field) == null) {
			return;
		}
		form.findViewById(field).performClick();
		final Intent request = started(form, type, requestCode);
		final android.app.ListActivity chooser = start(type, request);
		click(chooser, row);
		answer(form, request, chooser);
	}

	private static void type(final Activity form, final int id, final String text) {
		// Same rule for text fields: a field the form does not show is skipped.
		if (form.findViewById(id) != null) {
			((EditText) form.findViewById(id)).setText(text);
		}
	}

	/** The other fields a form needs before it saves. */
	private static void fillTheRest(final OperationActivity form) {
		// Both age styles are filled: a date of birth of 17/05/1980 and an age of 40 years, 3
		// months and 2 days. Only the fields present take effect.
		pick(form, R.id.tv_operation, OperationsLevel1Activity.class, 104, "Appendicectomy");
		pick(form, R.id.tv_supervision, SimpleParamChooserActivity.class, 107, "Performed");
		pick(form, R.id.tv_cepod, SimpleParamChooserActivity.class, 108, "Elective");
		pick(form, R.id.tv_asagrade, SimpleParamChooserActivity.class, 109, "ASA 1");
		type(form, R.id.et_patientid, "P1");
		type(form, R.id.et_dob_day, "17");
		type(form, R.id.et_dob_month, "05");
		type(form, R.id.et_dob_year, "1980");
		type(form, R.id.et_years, "40");
		type(form, R.id.et_months, "3");
		type(form, R.id.et_days, "2");
	}

	@Test
	public void screenShowsUserSubscriptionConfigurationDownloadsAndSupport() {
		SettingsActivity settings = settings();
		final List<String> rows = rows(settings);
		// With default settings and no subscription, header rows have no value and setting rows
		// show "title|value".
		assertEquals("[User, User|Joe Bloggs (jbloggs), Speciality|General Surgery, Subscription, Status|Not subscribed, "
				+ "Query subscription from server, Subscribe, Configuration, Patient ID entry method|Alphanumeric, "
				+ "Age/DoB entry method|Years/months/days, Default hospital, Default consultant, Default country|England, "
				+ "Default operation date|Current date, Display fields, Downloads, Download Favourites, Check for data updates, "
				+ "Support, Email support, Log level|Low, Version: 1.0]", rows.toString());

		final Calendar expiry = Calendar.getInstance();
		// An expiry 30 days ahead is written to the user info table. A new settings screen is then
		// started to show it.
		expiry.add(Calendar.DAY_OF_YEAR, 30);
		final ContentValues values = new ContentValues();
		values.put("Expiry", expiry.getTimeInMillis());
		resolver().update(UserInfoContentProvider.userInfoUri, values, null, null);
		settings = settings();
		// The status shows the expiry in the locale's date format. The Subscribe row is gone once
		// a subscription is known.
		assertEquals("Status|Expires: " + android.text.format.DateFormat.getDateFormat(settings).format(expiry.getTime()),
				row(settings, "Status"));
		assertFalse(rows(settings).contains("Subscribe"));
	}

	@Test
	public void changedSpecialityIsStoredAndOpensItsForm() {
		final SettingsActivity settings = settings();
		// 101 is the speciality row's request code; the list offers every speciality.
		final SpecialityChooserActivity chooser = chooser(settings, "Speciality", SpecialityChooserActivity.class, 101, "Urology");
		assertEquals("[General Surgery, Paediatric Surgery, Urology]", rows(chooser).toString());
		assertEquals("Speciality|Urology", row(settings, "Speciality"));
		// The speciality is also stored in the account's user info, not only on the screen.
		assertEquals("Urology", app.telterex.AccountStore.getUserInfo(context()).m_speciality);

		// The main screen's "add" now opens the Urology form.
		final RootActivity root = start(RootActivity.class, new Intent(context(), RootActivity.class));
		// The main screen's add item starts the form for result with the stored speciality.
		shadowOf(root).clickMenuItem(R.id.add_menu_item);
		final Intent request = shadowOf(root).getNextStartedActivityForResult().intent;
		assertEquals(OperationActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("Urology", request.getStringExtra("Speciality"));
		assertEquals("Urology", text(start(OperationActivity.class, request), R.id.tv_speciality));
	}

	@Test
	public void defaultHospitalAndConsultantStartANewForm() {
		final SettingsActivity settings = settings();
		final DefaultHospitalChooserActivity hospitals = chooser(settings, "Default hospital",
				DefaultHospitalChooserActivity.class, 102, "Guy's Hospital");
		assertEquals("[, Use last hospital, Favourites, Guy's Hospital, England Regions, London, Countries, Scotland]",
				rows(hospitals).toString());
		// The default hospital chooser lists the hospitals of the current speciality.
		assertEquals(SPEC, hospitals.getIntent().getStringExtra("Speciality"));
		// Stored under the speciality, the key the forms read.
		assertEquals(101, prefs().getInt("DefaultHospital" + SPEC, -1));
		// Picking a real hospital turns UseLastHospital off.
		assertFalse(prefs().getBoolean("UseLastHospital", true));
		assertEquals("Default hospital|Guy's Hospital", row(settings, "Default hospital"));

		chooser(settings, "Default consultant", DefaultConsultantChooserActivity.class, 105, "Smith, John (1234567)");
		assertEquals("1234567", prefs().getString("DefaultConsultant" + SPEC, null));
		assertEquals("Default consultant|Smith, John (1234567)", row(settings, "Default consultant"));

		chooser(settings, "Default country", CountryChooserActivity.class, 103, "Scotland");
		// Scotland is country 2; the default country is 1.
		assertEquals(2, prefs().getInt("DefaultCountry" + SPEC, -1));
		assertEquals("Default country|Scotland", row(settings, "Default country"));

		// Caches are reset so the new form is built from the changed preferences.
		resetCaches();
		OperationActivity form = newForm(SPEC);
		assertEquals("Guy's Hospital", text(form, R.id.tv_hospital));
		assertEquals("Smith, John (1234567)", text(form, R.id.tv_consultant));

		// "Use last ...": the form starts with the hospital and consultant of the last saved operation.
		final DefaultHospitalChooserActivity useLast = chooser(settings, "Default hospital",
				DefaultHospitalChooserActivity.class, 102, "Use last hospital");
		// A "use last" choice answers with result code 1 (Activity.RESULT_FIRST_USER), not
		// RESULT_OK. This sets UseLastHospital instead of storing a hospital.
		assertEquals(1, shadowOf(useLast).getResultCode());
		assertTrue(prefs().getBoolean("UseLastHospital", false));
		assertEquals("Default hospital|Last hospital", row(settings, "Default hospital"));
		final DefaultConsultantChooserActivity useLastConsultant = chooser(settings, "Default consultant",
				DefaultConsultantChooserActivity.class, 105, "Use last consultant");
		assertEquals(1, shadowOf(useLastConsultant).getResultCode());
		assertEquals("Default consultant|Last consultant", row(settings, "Default consultant"));

		form = newForm(SPEC);
		form.findViewById(R.id.tv_hospital).performClick();
		// Chooses a hospital by search and a consultant by list, both different from the defaults.
		// A saved operation then leaves them behind as the "last" ones.
		Intent request = started(form, DisplayHospitalsLevel1Activity.class, 103);
		final DisplayHospitalsLevel1Activity hospital = start(DisplayHospitalsLevel1Activity.class, request);
		hospital.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Edinburgh"));
		settle();
		click(hospital, "Royal Infirmary of Edinburgh");
		answer(form, request, hospital);
		form.findViewById(R.id.tv_consultant).performClick();
		request = started(form, ConsultantChooserActivity.class, 105);
		final ConsultantChooserActivity consultant = start(ConsultantChooserActivity.class, request);
		click(consultant, "Jones, Mary (7654321)");
		answer(form, request, consultant);
		fillTheRest(form);
		shadowOf(form).clickMenuItem(R.id.save);
		// RESULT_OK means the form accepted its fields and saved.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		form = newForm(SPEC);
		// The next form takes the last saved operation's hospital and consultant, not Guy's and
		// Smith.
		assertEquals("Royal Infirmary of Edinburgh", text(form, R.id.tv_hospital));
		assertEquals("Jones, Mary (7654321)", text(form, R.id.tv_consultant));
	}

	@Test
	public void entryTypesAndDefaultDateChangeTheNewForm() {
		final SettingsActivity settings = settings();
		OperationActivity form = newForm("Urology");
		// Masking with TYPE_MASK_CLASS compares only the input class, ignoring variation and flag
		// bits.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) form.findViewById(R.id.et_patientid)).getInputType() & InputType.TYPE_MASK_CLASS);
		assertNotNull(form.findViewById(R.id.et_years));
		// Today's date, as a new form shows it before the default date setting changes.
		final String today = text(form, R.id.tv_op_date);

		choose(settings, "Patient ID entry method", "Numeric");
		// Entry methods are stored as upper-case names, such as NUMERIC and DATE_OF_BIRTH.
		assertEquals("NUMERIC", prefs().getString("PatientIDEntryType", null));
		assertEquals("Patient ID entry method|Numeric", row(settings, "Patient ID entry method"));
		choose(settings, "Age/DoB entry method", "Date of birth");
		assertEquals("DATE_OF_BIRTH", prefs().getString("AgeEntryType", null));
		assertEquals("Age/DoB entry method|Date of birth", row(settings, "Age/DoB entry method"));
		// The date a saved operation left behind.
		final Calendar last = Calendar.getInstance();
		last.set(2020, Calendar.MARCH, 15);
		// LastOpDate is written directly as epoch milliseconds. With "Last operation date" chosen,
		// a new form shows 15 March 2020 in the locale's date format.
		prefs().edit().putLong("LastOpDate", last.getTimeInMillis()).commit();
		choose(settings, "Default operation date", "Last operation date");
		assertEquals("Default operation date|Last operation date", row(settings, "Default operation date"));

		form = newForm("Urology");
		// The patient ID now takes numbers only, and the age fields are replaced by date of birth
		// fields.
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) form.findViewById(R.id.et_patientid)).getInputType() & InputType.TYPE_MASK_CLASS);
		assertNull(form.findViewById(R.id.et_years));
		assertNotNull(form.findViewById(R.id.et_dob_day));
		assertEquals(android.text.format.DateFormat.getDateFormat(form).format(last.getTime()), text(form, R.id.tv_op_date));

		choose(settings, "Default operation date", "Current date");
		// Switching back to "Current date" gives today again.
		assertEquals(today, text(newForm("Urology"), R.id.tv_op_date));
	}

	@Test
	public void displayFieldTurnedOffIsHiddenInTheForm() {
		final SettingsActivity settings = settings();
		click(settings, "Display fields");
		// 104 is the Display fields request code.
		final Intent request = started(settings, DisplayFieldsActivity.class, 104);
		// A controller is used so the screen can be taken through pause, stop and destroy before
		// the stored fields are read back.
		final ActivityController<DisplayFieldsActivity> controller = Robolectric.buildActivity(DisplayFieldsActivity.class, request).setup();
		final DisplayFieldsActivity fields = controller.get();
		final String notes = context().getString(R.string.op_notes);
		final String patientId = context().getString(R.string.op_patient_id);
		click(fields, notes);
		click(fields, patientId);
		// hiddenFields holds the titles of the fields turned off.
		assertTrue(fields.hiddenFields.contains(notes));
		// Mandatory fields cannot be turned off.
		assertFalse(fields.hiddenFields.contains(patientId));
		final View notesRow = fields.getListAdapter().getView(position(fields, notes), null, fields.getListView());
		// The notes row's checkbox is unticked, so the list matches hiddenFields.
		assertFalse(((android.widget.CheckBox) notesRow.findViewById(R.id.checkBox)).isChecked());
		controller.pause().stop().destroy();

		// Written where the cache reads it.
		DisplayFieldsCache.cache.clear();
		assertTrue(DisplayFieldsCache.loadFields(SPEC).contains(notes));
		final OperationActivity form = newForm(SPEC);
		// Only the hidden group is gone; complications stay visible.
		assertEquals(View.GONE, form.findViewById(R.id.group_notes).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.group_complications).getVisibility());
	}

	@Test
	public void emailSupportOffersTheLogFileAndLogLevelShowsTheNewLevel() throws Exception {
		final SettingsActivity settings = settings();
		final File dir = settings.getExternalFilesDir(null);
		dir.mkdirs();
		// A log file with a known line is put in the app's external files directory for the
		// support email to pick up.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "MobileTelterex.log"))) {
			out.write("saved log line\n".getBytes());
		}
		click(settings, "Email support");
		final org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// Email support starts a system chooser for result with 106, wrapping an ACTION_SEND
		// intent.
		assertEquals(106, started.requestCode);
		final Intent chooser = started.intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		final File log = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attachment is a .txt file holding the saved log line.
		assertEquals("MobileTelterex.txt", log.getName());
		final String content = new String(java.nio.file.Files.readAllBytes(log.toPath()));
		assertTrue(content, content.contains("saved log line"));
		// logcat's dump has ended before the copies are added, and is kept ahead of them.
		assertTrue(content, content.startsWith("--------- beginning of main"));

		// A country choice backed out of leaves the log file alone; the email's return deletes it.
		settings.onActivityResult(103, Activity.RESULT_CANCELED, null);
		assertTrue(log.exists());
		// receiveResult matches the started chooser intent, so the result reaches the settings as
		// request 106 and the attachment is deleted.
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, null);
		assertFalse(log.exists());

		choose(settings, "Log level", "High");
		// The log level is stored as its upper-case name.
		assertEquals("HIGH", prefs().getString("LogLevel", null));
		assertEquals("Log level|High", row(settings, "Log level"));
	}
}
