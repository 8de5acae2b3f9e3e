/*
 * Checks that the form's parameter choosers return their choice and that the form shows it.
 * Consultants return a row URI. Supervision and the other simple parameters return a long ChosenId
 * holding the row _id. Coded values return an int ChosenId. Diagnoses return a URI, by group or by
 * search. The pick helper does the whole cycle of clicking the field, starting the chooser with
 * the intent the form sent, clicking a row and handing the result back.
 */
package net.lansaria.mobileelogbook.activities;

import static net.lansaria.mobileelogbook.activities.ChooserTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Consultant, supervision, CEPOD, ASA grade, coded values and diagnosis come back to the form. */
@RunWith(RobolectricTestRunner.class)
public class ParamChooserTest {

	@Before
	public void setUp() {
		resetCaches();
		// Seeds the default speciality; the diagnosis test also relies on seeded Paediatric rows.
		seed(SPEC);
	}

	private static OperationActivity form(final String speciality) {
		// A new operation form for the given speciality, which decides which fields and lists it
		// offers.
		return start(OperationActivity.class, new Intent(context(), OperationActivity.class).putExtra("Speciality", speciality));
	}

	/** Clicks the form's field, picks the row in the chooser it starts, hands the answer back. */
	private static <T extends android.app.ListActivity> T pick(final OperationActivity form, final int field,
			final Class<T> chooserType, final int requestCode, final String row) {
		form.findViewById(field).performClick();
		// The request code must be the form's code for that field, or the check on the started
		// intent fails.
		final Intent request = started(form, chooserType, requestCode);
		final T chooser = start(chooserType, request);
		click(chooser, row);
		answer(form, request, chooser);
		return chooser;
	}

	@Test
	public void consultantSupervisionCepodAndAsaComeBack() {
		final OperationActivity form = form(SPEC);
		// 105 is the consultant request code. Rows read "Surname, Forename (GMNum)".
		final ConsultantChooserActivity consultants = pick(form, R.id.tv_consultant, ConsultantChooserActivity.class, 105,
				"Jones, Mary (7654321)");
		// Consultants are looked up in the user settings provider by GMNum with no speciality.
		assertEquals(row(UserSettingsContentProvider.consultantsUri, null, "GMNum", "7654321"),
				resultUri(consultants, "vnd.android.cursor.item/Consultants"));
		assertEquals("Jones, Mary (7654321)", text(form, R.id.tv_consultant));

		// A trainee (SPR) is not offered the consultant-only supervision levels.
		final SimpleParamChooserActivity supervision = pick(form, R.id.tv_supervision, SimpleParamChooserActivity.class,
				107, "Assisted");
		assertEquals("[Performed, Assisted]", rows(supervision).toString());
		// Supervision comes back as the long _id of the chosen row, under ChosenId; here that is
		// SupervisionId 2.
		assertEquals(Long.parseLong(row(TablesContentProvider.supervisionCodesUri, SPEC, "SupervisionId", 2).getLastPathSegment()),
				org.robolectric.Shadows.shadowOf(supervision).getResultIntent().getLongExtra("ChosenId", -1));
		assertEquals("Assisted", text(form, R.id.tv_supervision));

		// CEPOD (108) and ASA grade (109) use the same simple chooser class, each with its own
		// request code.
		pick(form, R.id.tv_cepod, SimpleParamChooserActivity.class, 108, "Urgent");
		assertEquals("Urgent", text(form, R.id.tv_cepod));
		pick(form, R.id.tv_asagrade, SimpleParamChooserActivity.class, 109, "ASA 2");
		assertEquals("ASA 2", text(form, R.id.tv_asagrade));
	}

	@Test
	public void codedValueComesBack() {
		final OperationActivity form = form(SPEC);
		final EnumChooserActivity yesNo = pick(form, R.id.tv_emergency, EnumChooserActivity.class, 111, "Yes");
		// The UNKNOWN fallback is not offered.
		assertEquals("[Not recorded, Yes, No]", rows(yesNo).toString());
		// A coded value comes back as an int under ChosenId; Yes is 1, with -1 meaning the extra
		// was missing.
		assertEquals(1, org.robolectric.Shadows.shadowOf(yesNo).getResultIntent().getIntExtra("ChosenId", -1));
		assertEquals("Yes", text(form, R.id.tv_emergency));
	}

	@Test
	public void paediatricDiagnosisByGroupOrSearchComesBack() {
		// The diagnosis field is used on a Paediatric form; its group chooser has request code
		// 110.
		final OperationActivity form = form("Paediatric");
		form.findViewById(R.id.tv_prmi_diagnosis).performClick();
		final Intent request = started(form, DiagnosisGroupsActivity.class, 110);
		final DiagnosisGroupsActivity groups = start(DiagnosisGroupsActivity.class, request);
		click(groups, "Congenital");
		final Intent diagnosisRequest = started(groups, DiagnosisActivity.class, 100);
		final DiagnosisActivity diagnoses = start(DiagnosisActivity.class, diagnosisRequest);
		assertEquals("[Hirschsprung's disease]", rows(diagnoses).toString());
		click(diagnoses, "Hirschsprung's disease");
		// The diagnosis list answers the group screen, which passes the URI on to the form.
		answer(groups, diagnosisRequest, diagnoses);
		final Uri hirschsprung = row(TablesContentProvider.operationDiagnosisUri, "Paediatric", "DiagId", 11);
		assertEquals(hirschsprung, resultUri(groups, "vnd.android.cursor.item/OperationDiagnosis"));
		answer(form, request, groups);
		assertEquals("Hirschsprung's disease", text(form, R.id.tv_prmi_diagnosis));

		// The same request intent starts the group screen again for a search. "pylor" finds
		// Pyloric stenosis, DiagId 12.
		final DiagnosisGroupsActivity search = start(DiagnosisGroupsActivity.class, request);
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pylor"));
		settle();
		click(search, "Pyloric stenosis");
		assertEquals(row(TablesContentProvider.operationDiagnosisUri, "Paediatric", "DiagId", 12),
				resultUri(search, "vnd.android.cursor.item/OperationDiagnosis"));
	}
}
