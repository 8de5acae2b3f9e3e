/*
 * Drives the operation choosers under Robolectric for one seeded speciality and checks the
 * OperationDescriptions row URI each route returns. The routes are: a favourite chosen from the
 * form, a search, and browsing from All to a body region, a group and a description. There is also
 * the shortcut where a region's own operations are listed with its groups. The form test goes on
 * to the parts screen. It shows that the chosen involvement is returned as a map from part row _id
 * to supervision level. The form keeps that map and sends it back when the parts screen opens
 * again.
 */
package net.lansaria.mobileelogbook.activities;

import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The operation of a form, as a favourite, by browsing or by search, then its parts. */
@RunWith(RobolectricTestRunner.class)
public class OperationChooserTest {
	/**
	 * Extra under which each operation chooser level returns the picked description's URI.
	 */
	private static final String KEY = "vnd.android.cursor.item/OperationDescriptions";

	@Before
	public void setUp() {
		resetCaches();
		seed(SPEC);
	}

	private static Uri operation(final int opId) {
		// Finds the description's _id for this OpId in SPEC and builds its content URI. The first
		// row is read without a check, so the OpId must be seeded.
		try (Cursor c = resolver().query(TablesContentProvider.operationDescriptionsUri, new String[] { "od._id" },
				"od.Speciality=? AND od.OpId=?", new String[] { SPEC, String.valueOf(opId) }, null)) {
			c.moveToFirst();
			return Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + c.getLong(0));
		}
	}

	/** OperationPartsDictionary _id of a part of Gastrectomy. */
	private static int partRowId(final int partId) {
		// Lists the parts of Gastrectomy (OpId 1000) through the parts-by-operation path and scans
		// for the PartId. It returns the dictionary row _id, which is what the Parts map is keyed
		// by.
		try (Cursor c = resolver().query(Uri.parse(TablesContentProvider.operationPartDescriptionsUri + "/OpId/"
				+ operation(1000).getLastPathSegment()), new String[] { "opd._id", "opd.PartId" }, null, null, null)) {
			while (c.moveToNext()) {
				if (c.getInt(1) == partId) {
					return c.getInt(0);
				}
			}
		}
		// Reached only when no part of Gastrectomy has this PartId.
		throw new AssertionError("no part " + partId);
	}

	private static OperationsLevel1Activity chooser() {
		// Starts the first level directly with the speciality it lists operations for.
		return start(OperationsLevel1Activity.class,
				new Intent(context(), OperationsLevel1Activity.class).putExtra("Speciality", SPEC));
	}

	@Test
	public void favouriteOperationThenItsPartsReachTheForm() {
		final OperationActivity form = start(OperationActivity.class,
				new Intent(context(), OperationActivity.class).putExtra("Speciality", SPEC));
		form.findViewById(R.id.tv_operation).performClick();
		// 104 is the form's request code for the operation field.
		Intent request = started(form, OperationsLevel1Activity.class, 104);
		final OperationsLevel1Activity chooser = start(OperationsLevel1Activity.class, request);
		// First the Favourites header and its one entry, then the All header and its body region.
		assertEquals("[Favourites, Appendicectomy, All, Abdomen]", rows(chooser).toString());
		click(chooser, "Appendicectomy");
		// A favourite answers at once with its description URI.
		assertEquals(operation(1002), resultUri(chooser, KEY));
		answer(form, request, chooser);
		assertEquals("Appendicectomy", text(form, R.id.tv_operation));
		// Appendicectomy has no parts.
		assertTrue(!form.findViewById(R.id.parts_button).isEnabled());

		// Gastrectomy (by search) has two parts: tick one with its involvement.
		form.findViewById(R.id.tv_operation).performClick();
		request = started(form, OperationsLevel1Activity.class, 104);
		final OperationsLevel1Activity search = start(OperationsLevel1Activity.class, request);
		// "gastr" matches only Gastrectomy among the seeded descriptions.
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gastr"));
		settle();
		assertEquals("[Gastrectomy]", rows(search).toString());
		click(search, "Gastrectomy");
		answer(form, request, search);
		assertEquals("Gastrectomy", text(form, R.id.tv_operation));
		assertTrue(form.findViewById(R.id.parts_button).isEnabled());

		form.findViewById(R.id.parts_button).performClick();
		// 106 is the form's request code for the parts screen.
		request = started(form, OperationPartsActivity.class, 106);
		final OperationPartsActivity parts = start(OperationPartsActivity.class, request);
		assertEquals("[Anastomosis, Lymphadenectomy]", rows(parts).toString());
		click(parts, "Anastomosis");
		// The involvements offered are the speciality's supervision levels.
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// One dialog entry per supervision level of the speciality: three here.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		// Index 1 is the second level, Assisted. It is stored as supervision id 2, as the map
		// below shows.
		shadowOf(dialog).clickOnItem(1);
		settle();
		// A ticked part's label gains its involvement in brackets.
		assertEquals("Anastomosis (Assisted)", rows(parts).get(0));
		shadowOf(parts).clickMenuItem(OperationPartsActivity.MENU_DONE);
		final HashMap<Integer, Integer> chosen = new HashMap<Integer, Integer>();
		// PartId 7 is Anastomosis; its value 2 is the supervision id chosen above.
		chosen.put(partRowId(7), 2);
		assertEquals(chosen, shadowOf(parts).getResultIntent().getSerializableExtra("Parts"));
		answer(form, request, parts);

		// The form keeps the parts: it hands them to the parts screen again.
		form.findViewById(R.id.parts_button).performClick();
		request = started(form, OperationPartsActivity.class, 106);
		assertEquals(chosen, request.getSerializableExtra("Parts"));
		final OperationPartsActivity again = start(OperationPartsActivity.class, request);
		assertEquals("Anastomosis (Assisted)", rows(again).get(0));
		// Unticking drops the part.
		click(again, "Anastomosis (Assisted)");
		shadowOf(again).clickMenuItem(OperationPartsActivity.MENU_DONE);
		assertEquals(new HashMap<Integer, Integer>(), shadowOf(again).getResultIntent().getSerializableExtra("Parts"));
	}

	@Test
	public void browsingAllBodyRegionGroupAndDescriptionIsPassedBack() {
		final OperationsLevel1Activity chooser = chooser();
		click(chooser, "Abdomen");
		// Every nested level of operation browsing starts the next one with request code 100.
		final Intent regionRequest = started(chooser, OperationBodyRegionsActivity.class, 100);
		final OperationBodyRegionsActivity regions = start(OperationBodyRegionsActivity.class, regionRequest);
		click(regions, "Upper GI");
		final Intent groupsRequest = started(regions, OperationGroupsActivity.class, 100);
		final OperationGroupsActivity groups = start(OperationGroupsActivity.class, groupsRequest);
		// The region's own operations (its ROOT group) first, then its groups.
		assertEquals("[Operations, Oesophagectomy, Groups, Stomach]", rows(groups).toString());
		click(groups, "Stomach");
		final Intent descriptionsRequest = started(groups, OperationDescriptionActivity.class, 100);
		final OperationDescriptionActivity descriptions = start(OperationDescriptionActivity.class, descriptionsRequest);
		click(descriptions, "Gastrectomy");
		assertEquals(operation(1000), resultUri(descriptions, KEY));

		// Answers travel outward one level at a time: descriptions to groups, groups to regions,
		// regions to the first level.
		answer(groups, descriptionsRequest, descriptions);
		answer(regions, groupsRequest, groups);
		answer(chooser, regionRequest, regions);
		assertEquals(operation(1000), resultUri(chooser, KEY));
	}

	@Test
	public void operationOfTheBodyRegionItselfIsReturned() {
		// Starts the groups screen as the regions screen would. The extra is the URI of body
		// region OBRId 5.
		final Intent intent = new Intent(context(), OperationGroupsActivity.class).putExtra("Speciality", SPEC)
				.putExtra("vnd.android.cursor.item/OperationBodyRegion",
						row(TablesContentProvider.operationBodyRegionUri, SPEC, "OBRId", 5));
		final OperationGroupsActivity groups = start(OperationGroupsActivity.class, intent);
		// An operation in the region's ROOT group is returned straight from the groups screen,
		// with no descriptions screen; here that is OpId 1001.
		click(groups, "Oesophagectomy");
		assertEquals(operation(1001), resultUri(groups, KEY));
	}
}
