/*
 * Helpers shared by the chooser tests: they write reference rows through the app's content
 * providers, start activities with Robolectric and wait for their loaders, read list rows as text,
 * and pass a chooser's result back to its caller. A test usually calls resetCaches and seed first,
 * then start, click or position to act. It uses started to pick up the next screen and answer to
 * return that screen's result. settle is the common wait, and start, click and answer each call
 * it, so lists are loaded before the next read.
 */
package net.lansaria.mobileelogbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Reference tables written through the app's providers, and driving of the list screens.
 */
public final class ChooserTestSupport {
	/**
	 * The speciality the tests pass to seed and to the forms; seed writes full tables for it.
	 */
	public static final String SPEC = "GeneralSur";

	private ChooserTestSupport() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * kv alternates column and value. An Integer is put as an integer and anything else is cast to
	 * String, so a Long or other type throws ClassCastException, and an odd length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Uri insert(final Uri table, final Object... kv) {
		final ContentValues values = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			final Object value = kv[i + 1];
			if (value instanceof Integer) {
				values.put((String) kv[i], (Integer) value);
			} else {
				values.put((String) kv[i], (String) value);
			}
		}
		return context().getContentResolver().insert(table, values);
	}

	/** Tables of two specialities, favourites, consultants and the account (grade SPR). */
	public static void seed(final String accountSpeciality) {
		// Three specialities are written: the two in the loop get full tables, while Paediatric
		// gets only the diagnosis tables.
		insert(TablesContentProvider.specialitiesUri, "Name", "GeneralSur", "LongName", "General Surgery", "Version", 1);
		insert(TablesContentProvider.specialitiesUri, "Name", "Urology", "LongName", "Urology", "Version", 1);
		// Both specialities get the same ids and names, so their rows differ only in the
		// Speciality column.
		for (final String s : new String[] { "GeneralSur", "Urology" }) {
			insert(TablesContentProvider.countriesUri, "Speciality", s, "CountryId", 1, "Name", "England");
			insert(TablesContentProvider.countriesUri, "Speciality", s, "CountryId", 2, "Name", "Scotland");
			insert(TablesContentProvider.regionsUri, "Speciality", s, "CountryId", 1, "RegionId", 10, "Name", "London");
			insert(TablesContentProvider.regionsUri, "Speciality", s, "CountryId", 2, "RegionId", 20, "Name", "Lothian");
			insert(TablesContentProvider.hospitalsUri, "Speciality", s, "HospitalId", 100, "RegionId", 10, "Name", "St Thomas' Hospital");
			insert(TablesContentProvider.hospitalsUri, "Speciality", s, "HospitalId", 101, "RegionId", 10, "Name", "Guy's Hospital");
			insert(TablesContentProvider.hospitalsUri, "Speciality", s, "HospitalId", 200, "RegionId", 20, "Name", "Royal Infirmary of Edinburgh");
			// The favourite hospital's HospCode is 101, the HospitalId of the second hospital
			// above.
			insert(UserSettingsContentProvider.favouriteHospitalsUri, "Speciality", s, "HospCode", 101);

			insert(TablesContentProvider.operationGroupMasterUri, "Speciality", s, "OGMId", 1, "Name", "Abdomen");
			insert(TablesContentProvider.operationBodyRegionUri, "Speciality", s, "OBRId", 5, "OGMId", 1, "Name", "Upper GI");
			// Group 50, named ROOT, links OpId 1001 and group 51 links 1000; 1002 is in no group
			// and appears only as a favourite.
			insert(TablesContentProvider.operationGroupUri, "Speciality", s, "OBRId", 5, "GroupId", 50, "Name", "ROOT");
			insert(TablesContentProvider.operationGroupUri, "Speciality", s, "OBRId", 5, "GroupId", 51, "Name", "Stomach");
			insert(TablesContentProvider.operationDescriptionsUri, "Speciality", s, "OpId", 1000, "Description", "Gastrectomy", "Obsolete", 0);
			insert(TablesContentProvider.operationDescriptionsUri, "Speciality", s, "OpId", 1001, "Description", "Oesophagectomy", "Obsolete", 0);
			insert(TablesContentProvider.operationDescriptionsUri, "Speciality", s, "OpId", 1002, "Description", "Appendicectomy", "Obsolete", 0);
			insert(TablesContentProvider.operationGroupXRefsUri, "Speciality", s, "GroupId", 50, "OpId", 1001);
			insert(TablesContentProvider.operationGroupXRefsUri, "Speciality", s, "GroupId", 51, "OpId", 1000);
			insert(UserSettingsContentProvider.favouriteOperationsUri, "Speciality", s, "OpID", 1002);
			insert(TablesContentProvider.operationPartDescriptionsUri, "Speciality", s, "PartId", 7, "Name", "Anastomosis");
			insert(TablesContentProvider.operationPartDescriptionsUri, "Speciality", s, "PartId", 8, "Name", "Lymphadenectomy");
			// Only operation 1000 has parts, two of them, in DisplayOrder 1 then 2.
			insert(TablesContentProvider.operationPartsUri, "Speciality", s, "OpDescription", 1000, "PartId", 7, "DisplayOrder", 1);
			insert(TablesContentProvider.operationPartsUri, "Speciality", s, "OpDescription", 1000, "PartId", 8, "DisplayOrder", 2);

			// Supervision codes come in two classes: two rows of class T and one of class C.
			insert(TablesContentProvider.supervisionCodesUri, "Speciality", s, "SupervisionId", 1, "Text", "Performed", "Code", "P", "Class", "T");
			insert(TablesContentProvider.supervisionCodesUri, "Speciality", s, "SupervisionId", 2, "Text", "Assisted", "Code", "A", "Class", "T");
			insert(TablesContentProvider.supervisionCodesUri, "Speciality", s, "SupervisionId", 3, "Text", "Supervised a trainee", "Code", "S", "Class", "C");
			insert(TablesContentProvider.cepodsUri, "Speciality", s, "CepodId", 1, "Name", "Elective", "DisplayOrder", 1);
			insert(TablesContentProvider.cepodsUri, "Speciality", s, "CepodId", 2, "Name", "Urgent", "DisplayOrder", 2);
			insert(TablesContentProvider.asaGradesUri, "Speciality", s, "AsaGradeId", 1, "Name", "ASA 1", "DisplayOrder", 1);
			insert(TablesContentProvider.asaGradesUri, "Speciality", s, "AsaGradeId", 2, "Name", "ASA 2", "DisplayOrder", 2);
		}
		insert(TablesContentProvider.specialitiesUri, "Name", "Paediatric", "LongName", "Paediatric Surgery", "Version", 1);
		insert(TablesContentProvider.operationDiagnosisGroupsUri, "Speciality", "Paediatric", "GroupId", 1, "Name", "Congenital");
		insert(TablesContentProvider.operationDiagnosisGroupsXrefUri, "Speciality", "Paediatric", "GroupId", 1, "DiagId", 11);
		insert(TablesContentProvider.operationDiagnosisUri, "Speciality", "Paediatric", "DiagId", 11, "Name", "Hirschsprung's disease");
		insert(TablesContentProvider.operationDiagnosisUri, "Speciality", "Paediatric", "DiagId", 12, "Name", "Pyloric stenosis");

		// Two consultants with DisplayOrder 1 and 2; their DisplayString is written out in full
		// rather than built from the other columns.
		insert(UserSettingsContentProvider.consultantsUri, "GMNum", "1234567", "Surname", "Smith", "Forename", "John",
				"Initial", "J", "DisplayOrder", 1, "DisplayString", "Smith, John (1234567)");
		insert(UserSettingsContentProvider.consultantsUri, "GMNum", "7654321", "Surname", "Jones", "Forename", "Mary",
				"Initial", "M", "DisplayOrder", 2, "DisplayString", "Jones, Mary (7654321)");
		// The account takes the speciality passed in, so a test can place the user in either fully
		// seeded speciality.
		insert(UserInfoContentProvider.userInfoUri, "Username", "jbloggs", "Validated", 1, "Surname", "Bloggs",
				"GivenName", "Joe", "Speciality", accountSpeciality, "Grade", "SPR");
	}

	/** The content Uri of the row of a table with the given speciality and column value. */
	public static Uri row(final Uri table, final String speciality, final String column, final Object value) {
		// With a null speciality only the column filters: column GMNum and value 1234567 give
		// "GMNum=?" with one argument, and otherwise "Speciality=? AND GMNum=?" with two.
		final String where = (speciality == null ? "" : "Speciality=? AND ") + column + "=?";
		final String[] args = speciality == null ? new String[] { String.valueOf(value) }
				: new String[] { speciality, String.valueOf(value) };
		// Only _id is requested, and when several rows match, the first one returned is used.
		try (Cursor c = context().getContentResolver().query(table, new String[] { "_id" }, where, args, null)) {
			assertNotNull(c);
			if (!c.moveToFirst()) {
				fail("no row " + column + "=" + value + " in " + table);
			}
			// Appending the _id gives the row's item Uri: a row with _id 5 gives the table's Uri
			// followed by "/5".
			return Uri.parse(table + "/" + c.getLong(0));
		}
	}

	public static void idle() {
		// Runs the main looper's tasks that are due now, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the loaders' background queries finish and their results arrive. */
	public static void settle() {
		// Ten rounds of idling, each followed by a 30 ms sleep (about 300 ms in all), give the
		// loaders' background threads time to post their results; the final idle delivers anything
		// posted during the last sleep.
		for (int i = 0; i < 10; i++) {
			idle();
			try {
				Thread.sleep(30);
			} catch (final InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	public static <T extends Activity> T start(final Class<T> type, final Intent intent) {
		// setup() brings the activity to the resumed, visible state, and settle then waits for its
		// lists to load.
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** The texts of every TextView of the list's rows, one string per row. */
	public static List<String> rows(final ListActivity activity) {
		// getView with a null convertView builds a fresh view for each position, so no recycled
		// view can carry over another row's text.
		final ListAdapter adapter = activity.getListAdapter();
		final ListView list = activity.getListView();
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	/**
	 * Walks the view tree depth first and joins non-empty TextView texts with "|". A row holding
	 * "A" and an empty view gives "A", while two filled views give "A|B"; any TextView subclass
	 * also counts.
	 */
	private static String texts(final View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		final StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final String text = texts(((ViewGroup) view).getChildAt(i));
				if (text.length() > 0) {
					all.append(all.length() > 0 ? "|" : "").append(text);
				}
			}
		}
		return all.toString();
	}

	/** Position of the row whose first text is the given one, waiting for the loaders. */
	public static int position(final ListActivity activity, final String text) {
		// Up to 100 passes, each followed by a settle of about 300 ms, so the wait lasts about 30
		// seconds before fail.
		for (int attempt = 0; attempt < 100; attempt++) {
			final List<String> rows = rows(activity);
			for (int i = 0; i < rows.size(); i++) {
				// Matches the whole row or its first "|" part, so "Guy" does not match a row
				// starting "Guy's Hospital".
				if (rows.get(i).equals(text) || rows.get(i).startsWith(text + "|")) {
					return i;
				}
			}
			settle();
		}
		fail("no row " + text + " in " + rows(activity));
		// fail always throws, so this return is never reached; it is there only because the method
		// must return a value.
		return -1;
	}

	public static void click(final ListActivity activity, final String text) {
		final int position = position(activity, text);
		final ListView list = activity.getListView();
		// The adapter's item id is passed along, since a list's item-click listener receives it
		// along with the position.
		list.performItemClick(list, position, activity.getListAdapter().getItemId(position));
		settle();
	}

	/** The activity the given one started for a result, checked against the expected screen and code. */
	public static Intent started(final Activity activity, final Class<?> type, final int requestCode) {
		// Each call takes the next recorded start-for-result off the shadow's queue, so one click
		// can be checked only once.
		final ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("nothing started", next);
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	/** Gives a finished chooser's result to the activity that started it. */
	public static void answer(final Activity caller, final Intent request, final Activity chooser) {
		// The chooser's code and intent are handed over as recorded, whether the chooser finished
		// with a choice or was backed out.
		shadowOf(caller).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		settle();
	}

	public static Uri resultUri(final Activity chooser, final String key) {
		// The result code is checked before the extra is read; getParcelableExtra returns null
		// when the key is absent.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		return (Uri) shadowOf(chooser).getResultIntent().getParcelableExtra(key);
	}

	/** The static caches the settings and forms keep between screens, emptied between tests. */
	public static void resetCaches() {
		// Static fields keep their values from one test to the next in the same process, so each
		// is set back to null, emptied or zeroed here.
		app.telterex.HospitalPrefs.useLastHospital = null;
		app.telterex.HospitalPrefs.defaultHospitals.clear();
		app.telterex.HospitalPrefs.lastHospitals.clear();
		app.telterex.ConsultantPrefs.useLastConsultant = null;
		app.telterex.ConsultantPrefs.defaultConsultants.clear();
		app.telterex.ConsultantPrefs.lastConsultants.clear();
		app.telterex.CountryPrefs.countries.clear();
		app.telterex.DisplayFieldsCache.cache.clear();
		app.telterex.PatientIdEntryType.current = null;
		app.telterex.LogLevel.current = null;
		app.sync.CatalogUtils.cachedAgeEntryMode = 0;
		app.util.ChangeDetector.useLastOpDate = null;
		app.util.ChangeDetector.lastOpDate = null;
	}

	public static String text(final Activity activity, final int id) {
		// Fails with a ClassCastException if the view is not a TextView, and with a
		// NullPointerException if the id is not in the activity's layout.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static ContentResolver resolver() {
		return context().getContentResolver();
	}
}
