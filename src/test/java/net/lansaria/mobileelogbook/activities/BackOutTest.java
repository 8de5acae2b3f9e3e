/*
 * Checks that leaving a chooser without choosing keeps the value an operation form shows. The form
 * starts a chooser for a result; the test builds that chooser from the recorded intent, acts in
 * it, and hands its result back with answer(). After each round it reads the form's field. setUp
 * clears the static caches and seeds the reference tables, so the names clicked here exist.
 */
package net.lansaria.mobileelogbook.activities;

import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backing out of a chooser leaves the form's value as it was. */
@RunWith(RobolectricTestRunner.class)
public class BackOutTest {

	@Before
	public void setUp() {
		resetCaches();
		seed(SPEC);
	}

	@Test
	public void backOutKeepsTheFormValue() {
		final OperationActivity form = start(OperationActivity.class,
				new Intent(context(), OperationActivity.class).putExtra("Speciality", SPEC));
		// Tapping the hospital field must start the level-1 hospital chooser with request code
		// 103; started() fails on any other screen or code.
		form.findViewById(R.id.tv_hospital).performClick();
		Intent request = started(form, DisplayHospitalsLevel1Activity.class, 103);
		final DisplayHospitalsLevel1Activity first = start(DisplayHospitalsLevel1Activity.class, request);
		click(first, "Guy's Hospital");
		// A real choice is passed back first, so the value later kept by backing out is a known
		// one.
		answer(form, request, first);
		assertEquals("Guy's Hospital", text(form, R.id.tv_hospital));

		form.findViewById(R.id.tv_hospital).performClick();
		request = started(form, DisplayHospitalsLevel1Activity.class, 103);
		final DisplayHospitalsLevel1Activity second = start(DisplayHospitalsLevel1Activity.class, request);
		// Into a country, back out of its regions, then out of the chooser.
		click(second, "Scotland");
		// Choosing a country starts the region list with request code 101.
		final Intent regionRequest = started(second, HospitalRegionActivity.class, 101);
		final HospitalRegionActivity regions = start(HospitalRegionActivity.class, regionRequest);
		regions.onBackPressed();
		answer(second, regionRequest, regions);
		// After backing out of the regions, the country chooser is still open.
		assertTrue(!second.isFinishing());
		// Back from a search shows the lists again; the next Back leaves without a choice.
		second.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "guy"));
		settle();
		assertEquals("[Guy's Hospital]", rows(second).toString());
		second.onBackPressed();
		// The first Back returns from the search to the full list, which begins with the
		// Favourites heading.
		assertEquals("Favourites", rows(second).get(0));
		assertTrue(!second.isFinishing());
		second.onBackPressed();
		// The second Back finishes with RESULT_CANCELED, and the form must ignore that result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
		answer(form, request, second);
		assertEquals("Guy's Hospital", text(form, R.id.tv_hospital));

		final String consultant = text(form, R.id.tv_consultant);
		form.findViewById(R.id.tv_consultant).performClick();
		// The consultant field uses request code 105.
		request = started(form, ConsultantChooserActivity.class, 105);
		final ConsultantChooserActivity consultants = start(ConsultantChooserActivity.class, request);
		consultants.onBackPressed();
		answer(form, request, consultants);
		assertEquals(consultant, text(form, R.id.tv_consultant));
	}
}
