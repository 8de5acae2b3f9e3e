/*
 * Drives the hospital choosers under Robolectric against seeded data for one speciality. Each test
 * checks that a route to a hospital ends with that hospital's row URI returned under KEY. The
 * routes are: a favourite picked from the operation form, country then region then hospital across
 * three nested screens, a region of the default country, free-text search, and a picked search
 * suggestion. With nested screens, each level's result is handed to the level that started it with
 * answer, one step at a time, until the first chooser has the URI.
 */
package net.lansaria.mobileelogbook.activities;

import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hospital of an operation form, picked as a favourite, by country and region, or by search. */
@RunWith(RobolectricTestRunner.class)
public class HospitalChooserTest {
	/**
	 * Extra under which every level of the hospital chooser returns the picked row's URI. Its
	 * value is the item MIME type of the hospitals table.
	 */
	private static final String KEY = "vnd.android.cursor.item/Hospitals";

	@Before
	public void setUp() {
		// Caches are reset before seeding so no test sees lookups left behind by an earlier one.
		resetCaches();
		seed(SPEC);
	}

	private static Uri hospital(final int hospitalId) {
		// Expected URI of a hospital, looked up by its HospitalId within the seeded speciality
		// rather than by a hard-coded table _id.
		return row(TablesContentProvider.hospitalsUri, SPEC, "HospitalId", hospitalId);
	}

	private static DisplayHospitalsLevel1Activity chooser() {
		// Starts the first level directly, as the form would, with the speciality it lists
		// hospitals for.
		return start(DisplayHospitalsLevel1Activity.class,
				new Intent(context(), DisplayHospitalsLevel1Activity.class).putExtra("Speciality", SPEC));
	}

	@Test
	public void favouriteHospitalIsShownInTheForm() {
		final OperationActivity form = start(OperationActivity.class,
				new Intent(context(), OperationActivity.class).putExtra("Speciality", SPEC));
		form.findViewById(R.id.tv_hospital).performClick();
		// Clicking the hospital field must start the chooser for result with 103, the form's
		// request code for hospitals; the same intent is then used to start it.
		final Intent request = started(form, DisplayHospitalsLevel1Activity.class, 103);
		assertEquals(SPEC, request.getStringExtra("Speciality"));

		final DisplayHospitalsLevel1Activity chooser = start(DisplayHospitalsLevel1Activity.class, request);
		// Favourites, then the regions of the default country (1), then the other countries.
		assertEquals("Favourites", rows(chooser).get(0));
		// The row just above London is the header of the default country's regions.
		assertEquals("England Regions", rows(chooser).get(position(chooser, "London") - 1));
		click(chooser, "Guy's Hospital");
		// A favourite answers and finishes at once, with no further level.
		assertTrue(chooser.isFinishing());
		assertEquals(hospital(101), resultUri(chooser, KEY));

		// Feeds the chooser's result into the form as the answer to request 103, which fills the
		// hospital field.
		answer(form, request, chooser);
		assertEquals("Guy's Hospital", text(form, R.id.tv_hospital));
	}

	@Test
	public void countryThenRegionThenHospitalIsPassedBack() {
		final DisplayHospitalsLevel1Activity chooser = chooser();
		click(chooser, "Scotland");
		// A country other than the default opens its regions screen with code 101; a region then
		// opens the hospital list with code 100.
		final Intent regionRequest = started(chooser, HospitalRegionActivity.class, 101);
		final HospitalRegionActivity regions = start(HospitalRegionActivity.class, regionRequest);
		click(regions, "Lothian");
		final Intent hospitalRequest = started(regions, HospitalChooserActivity.class, 100);
		final HospitalChooserActivity hospitals = start(HospitalChooserActivity.class, hospitalRequest);
		assertEquals(1, rows(hospitals).size());
		click(hospitals, "Royal Infirmary of Edinburgh");
		assertEquals(hospital(200), resultUri(hospitals, KEY));

		// The URI travels back level by level, from the hospital list to the regions and then to
		// the first level, and each level returns it unchanged.
		answer(regions, hospitalRequest, hospitals);
		assertEquals(hospital(200), resultUri(regions, KEY));
		answer(chooser, regionRequest, regions);
		assertEquals(hospital(200), resultUri(chooser, KEY));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void regionOfTheDefaultCountryListsItsHospitals() {
		final DisplayHospitalsLevel1Activity chooser = chooser();
		// A region of the default country sits on the first level, so clicking it skips the
		// regions screen and goes straight to the hospital list.
		click(chooser, "London");
		final HospitalChooserActivity hospitals = start(HospitalChooserActivity.class,
				started(chooser, HospitalChooserActivity.class, 100));
		assertEquals("[Guy's Hospital, St Thomas' Hospital]", rows(hospitals).toString());
	}

	@Test
	public void searchAndSuggestionFindAHospital() {
		DisplayHospitalsLevel1Activity chooser = chooser();
		// A search arrives through onNewIntent as ACTION_SEARCH, and settle lets the list reload
		// before rows are read. "infirm" finds "Royal Infirmary of Edinburgh" despite the capital
		// I.
		chooser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "infirm"));
		settle();
		assertEquals("[Royal Infirmary of Edinburgh]", rows(chooser).toString());
		click(chooser, "Royal Infirmary of Edinburgh");
		assertEquals(hospital(200), resultUri(chooser, KEY));

		// A picked suggestion comes as ACTION_VIEW with the row id the provider suggested.
		final String suggested;
		// Queries the suggestion path under the hospitals URI as the search framework would, with
		// "guy" as the only selection argument.
		try (Cursor c = resolver().query(Uri.parse(TablesContentProvider.hospitalsUri + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] { "guy" }, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Guy's Hospital", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			// This column holds the URI the framework puts on the ACTION_VIEW intent when the
			// suggestion is picked.
			suggested = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		}
		chooser = chooser();
		// A fresh chooser, with no search run, answers with the suggested URI straight away; for
		// "guy" that is hospital 101.
		chooser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(suggested)));
		assertEquals(hospital(101), resultUri(chooser, KEY));
	}
}
