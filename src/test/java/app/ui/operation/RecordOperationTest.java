/*
 * Runs once per form in OpsData.FORMS. Each run fills a new form by clicking each chooser view the
 * form has and feeding back the result that chooser would return, then types the text fields,
 * ticks boxes, saves, and reads the new Operation row to check that each value landed in its
 * column. answer gives each chooser a fixed choice: HospitalId 11, OpId 500, part 2, consultant
 * 7654321, supervision 2, CEPOD 3, ASA 2, enum code 2 and diagnosis 7. It records the enum answers
 * in enumAnswers, which the checks after saving compare with the row. A second test makes the same
 * choices, re-creates the screen by rotation and by ending the process, and checks that the labels
 * and the saved row keep them.
 */
package app.ui.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.billing.DatePickerFragment;

import clinical.audit.codes.CodedValue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: a new operation recorded in each speciality's form, its fields set through its choosers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RecordOperationTest {

    /**
     * "{0}" labels each run with its speciality.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> specialities() {
        return Arrays.stream(OpsData.FORMS).map(s -> new Object[] {s}).toList();
    }

    private final String spec;
    private final Context context = RuntimeEnvironment.getApplication();
    /** Operation column -> code the enum chooser answered. */
    private final Map<String, Integer> enumAnswers = new HashMap<>();

    public RecordOperationTest(String spec) {
        this.spec = spec;
    }

    /**
     * Maps the enum class named in a chooser request to the Operation column its answer is saved
     * in.
     */
    private static final Map<String, String> ENUM_COLUMNS = Map.of(
            "clinical.audit.codes.OperativeApproach", "General_Laparoscopy",
            "clinical.audit.codes.YesNo", "General_Emergency",
            "clinical.audit.codes.TimeOfDay", "General_TimeOfDay",
            "clinical.audit.codes.MortalityOutcome", "General_FatalOutcome",
            "clinical.audit.codes.Complication", "General_Complications",
            "clinical.audit.codes.EyeSide", "Ophth_EyeSurgeryDetails",
            "clinical.audit.codes.AnaestheticType", "Oral_Sedation",
            "clinical.audit.codes.SedationRole", "Oral_Sedationist",
            "clinical.audit.codes.LimbSide", "Oto_Side",
            "clinical.audit.codes.ApproachType", "Paed_Laparoscopy");

    /** What the chooser that the form started answers, as the chooser activities do. */
    private Intent answer(Intent request) throws Exception {
        // Everything up to the last dot is dropped, so the switch sees only the simple class name
        // whether or not a package prefix is present.
        String chooser = request.getComponent().getShortClassName();
        chooser = chooser.substring(chooser.lastIndexOf('.') + 1);
        Intent result = new Intent();
        switch (chooser) {
            case "DisplayHospitalsLevel1Activity":
                // Hospitals are per speciality, so the form must pass its own speciality to the
                // chooser.
                assertEquals(spec, request.getStringExtra("Speciality"));
                return result.putExtra("vnd.android.cursor.item/Hospitals", Uri.parse(TablesContentProvider.hospitalsUri
                        + "/" + OpsData.id(context, "Hospitals", spec, "HospitalId", 11)));
            case "OperationsLevel1Activity":
                return result.putExtra("vnd.android.cursor.item/OperationDescriptions", Uri.parse(
                        TablesContentProvider.operationDescriptionsUri + "/"
                                + OpsData.id(context, "OperationDescriptions", spec, "OpId", 500)));
            case "OperationPartsActivity":
                // The parts result maps a dictionary row _id to 1; here that row is PartId 2,
                // "Right side".
                HashMap<Integer, Integer> parts = new HashMap<>();
                parts.put((int) OpsData.id(context, "OperationPartsDictionary", spec, "PartId", 2), 1);
                return result.putExtra("Parts", parts);
            case "ConsultantChooserActivity":
                return result.putExtra("vnd.android.cursor.item/Consultants", Uri.parse(
                        UserSettingsContentProvider.consultantsUri + "/" + OpsData.consultantId(context, "7654321")));
            case "SimpleParamChooserActivity":
                Uri uri = request.getParcelableExtra("uri");
                // Supervision, CEPOD and ASA share this chooser and are told apart by the table
                // URI in the request; any URI other than the first two is taken to be ASA grades.
                String table = uri.equals(TablesContentProvider.supervisionCodesUri) ? "Supervision"
                        : uri.equals(TablesContentProvider.cepodsUri) ? "Cepod" : "AsaGrades";
                String idColumn = table.equals("Supervision") ? "SupervisionId" : table.equals("Cepod") ? "CepodId" : "AsaGradeId";
                // CEPOD takes code 3 of the four seeded, and the other two tables take code 2; the
                // saved row is checked against the same codes.
                int code = table.equals("Cepod") ? 3 : 2;
                return result.putExtra("ChosenId", OpsData.id(context, table, spec, idColumn, code));
            case "EnumChooserActivity":
                String enumName = request.getStringExtra("EnumName");
                CodedValue chosen = null;
                // Picks the enum constant whose code is 2. If several have that code the last one
                // wins; if none does, chosen stays null and getCode throws.
                for (Object constant : Class.forName(enumName).getEnumConstants()) {
                    if (((CodedValue) constant).getCode() == 2) chosen = (CodedValue) constant;
                }
                // The column key comes from ENUM_COLUMNS.
                enumAnswers.put(ENUM_COLUMNS.get(enumName), chosen.getCode());
                return result.putExtra("ChosenId", chosen.getCode());
            case "DiagnosisGroupsActivity":
                return result.putExtra("vnd.android.cursor.item/OperationDiagnosis", Uri.parse(
                        TablesContentProvider.operationDiagnosisUri + "/" + OpsData.id(context, "OperationDiagnosis", spec, "DiagId", 7)));
            default:
                // Any chooser not handled above fails the test.
                throw new AssertionError("unexpected chooser " + chooser);
        }
    }

    /**
     * A form without this view skips it. A form that has it must have it enabled, and clicking it
     * must start an activity for result, whose answer is then delivered back as RESULT_OK.
     */
    private void choose(OperationActivity activity, int viewId) throws Exception {
        View view = activity.findViewById(viewId);
        if (view == null) return;
        assertTrue(view.isEnabled());
        view.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no chooser for " + activity.getResources().getResourceEntryName(viewId), request);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer(request.intent));
    }

    /**
     * Covers every chooser any form has. choose skips those a form lacks and requires each of the
     * rest to be enabled when its turn comes in this order.
     */
    private static final int[] CHOOSERS = {R.id.tv_hospital, R.id.tv_operation, R.id.parts_button, R.id.tv_consultant,
            R.id.tv_supervision, R.id.tv_cepod, R.id.tv_asagrade, R.id.tv_laparoscopy, R.id.tv_emergency,
            R.id.tv_timeofday, R.id.tv_fatal, R.id.tv_complications, R.id.tv_eyesurgerydetails,
            R.id.tv_sedation, R.id.tv_sedationist, R.id.tv_side, R.id.tv_prmi_diagnosis};

    /**
     * Fields a form lacks are skipped, so the same typing serves every form.
     */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        if (field != null) field.setText(text);
    }

    @Test
    public void recordsAnOperation() throws Exception {
        OpsData.seed(context, spec, "SPR");
        OperationActivity activity = Robolectric.buildActivity(OperationActivity.class,
                new Intent(context, OperationActivity.class).putExtra("Speciality", spec)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The speciality label shows LongName, which seed sets to the name plus " surgery".
        assertEquals(spec + " surgery", ((TextView) activity.findViewById(R.id.tv_speciality)).getText().toString());

        for (int id : CHOOSERS) choose(activity, id);
        assertEquals("Royal Infirmary", ((TextView) activity.findViewById(R.id.tv_hospital)).getText().toString());

        // Every form gets every value; each form keeps only the fields it has.
        type(activity, R.id.et_patientid, "P-" + spec);
        type(activity, R.id.et_dob_day, "17");
        type(activity, R.id.et_dob_month, "05");
        type(activity, R.id.et_dob_year, "1980");
        type(activity, R.id.et_years, "4");
        type(activity, R.id.et_months, "3");
        type(activity, R.id.et_days, "12");
        type(activity, R.id.et_gestation, "38");
        type(activity, R.id.et_intraop, "Adhesiolysis");
        type(activity, R.id.et_notes, "note");
        type(activity, R.id.et_complications, "none");
        ((CheckBox) activity.findViewById(R.id.cb_private)).setChecked(true);
        // Each box that is present must sit in a visible parent, and one click ticks it; only the
        // Ortho and NeuroSurg checks below read these boxes.
        for (int box : new int[] {R.id.cb_pba, R.id.cb_microscope, R.id.cb_spinal_fixation}) {
            View view = activity.findViewById(box);
            if (view != null) {
                assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
                view.performClick();
            }
        }

        shadowOf(activity).clickMenuItem(R.id.save);
        // A complete form finishes with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The newest row is the one just saved; count is used here to read max(_id).
        ContentValues row = OpsData.row(context, OpsData.count(context, "select max(_id) from Operation"));
        assertEquals(spec, row.getAsString("Speciality"));
        assertNotNull(row.getAsString("OpId"));
        assertEquals("P-" + spec, row.getAsString("PatientId"));
        // Reference columns store row _ids, which the id lookups recompute for this speciality.
        assertEquals(OpsData.id(context, "Hospitals", spec, "HospitalId", 11), (long) row.getAsLong("Hospital"));
        assertEquals(OpsData.id(context, "OperationDescriptions", spec, "OpId", 500), (long) row.getAsLong("Operation"));
        assertEquals(OpsData.consultantId(context, "7654321"), (long) row.getAsLong("Consultant"));
        assertEquals(OpsData.id(context, "Supervision", spec, "SupervisionId", 2), (long) row.getAsLong("Supervision"));
        // Ophth has no CEPOD, and Ophth and PlasticSur have no ASA grade, so those columns stay
        // NULL.
        if (spec.equals("Ophth")) assertNull(row.getAsLong("Cepod"));
        else assertEquals(OpsData.id(context, "Cepod", spec, "CepodId", 3), (long) row.getAsLong("Cepod"));
        if (spec.equals("Ophth") || spec.equals("PlasticSur")) assertNull(row.getAsLong("AsaGrade"));
        else assertEquals(OpsData.id(context, "AsaGrades", spec, "AsaGradeId", 2), (long) row.getAsLong("AsaGrade"));
        assertEquals(1, (int) row.getAsInteger("Private"));
        assertEquals("note", row.getAsString("Notes"));
        assertEquals("none", row.getAsString("Complications"));
        // OperationDate is stored in seconds; the default is today, so it lies within one day (86
        // 400 s) of now.
        long today = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(row.getAsLong("OperationDate") - today) < 86400);

        // These three forms take a date of birth; the others take an age in years and months.
        boolean dob = spec.equals("GeneralSur") || spec.equals("Ophth") || spec.equals("OralandMax");
        if (dob) {
            Calendar birth = Calendar.getInstance();
            birth.clear();
            // clear() leaves local midnight, so the stored value is the seconds at midnight on 17
            // May 1980.
            birth.set(1980, Calendar.MAY, 17);
            assertEquals(birth.getTimeInMillis() / 1000, (long) row.getAsLong("DateOfBirth"));
        } else {
            assertEquals(4, (int) row.getAsInteger("AgeYears"));
            assertEquals(3, (int) row.getAsInteger("AgeMonths"));
        }
        // Each enum choice must appear in its column; the assertion message names the column.
        for (Map.Entry<String, Integer> answer : enumAnswers.entrySet()) {
            assertEquals(answer.getKey(), answer.getValue(), row.getAsInteger(answer.getKey()));
        }
        // The counts give how many enum choosers each form starts; GeneralSur also stores the
        // intra-operative text.
        switch (spec) {
            case "GeneralSur":
                assertEquals(5, enumAnswers.size());
                assertEquals("Adhesiolysis", row.getAsString("General_IntraOpDetails"));
                break;
            case "Ophth": case "Otolaryngo":
                assertEquals(1, enumAnswers.size());
                break;
            case "OralandMax":
                assertEquals(2, enumAnswers.size());
                break;
            case "Ortho":
                // Only PBA was ticked, so it alone is 1.
                assertEquals(Arrays.asList(1, 0, 0, 0), Arrays.asList(row.getAsInteger("Ortho_PBA"),
                        row.getAsInteger("Ortho_EWTR"), row.getAsInteger("Ortho_OutOfHours"), row.getAsInteger("Ortho_NHS")));
                break;
            case "Paediatric":
                assertEquals(1, enumAnswers.size());
                assertEquals(12, (int) row.getAsInteger("Paed_AgeDays"));
                assertEquals(38, (int) row.getAsInteger("Paed_Gestation"));
                assertEquals(OpsData.id(context, "OperationDiagnosis", spec, "DiagId", 7), (long) row.getAsLong("Paed_PrimaryDiagnosis"));
                break;
            case "NeuroSurg":
                // Microscope and spinal fixation were ticked, which gives 1 in the first and
                // fourth columns.
                assertEquals(Arrays.asList(1, 0, 0, 1, 0), Arrays.asList(row.getAsInteger("Neuro_Microscope"),
                        row.getAsInteger("Neuro_Endoscope"), row.getAsInteger("Neuro_ImageGuidance"),
                        row.getAsInteger("Neuro_SpinalFixation"), row.getAsInteger("Neuro_MinimalAccess")));
                break;
            default:
                // The remaining forms, CardiacSur and PlasticSur, start no enum chooser.
                assertTrue(enumAnswers.isEmpty());
        }
        long rowId = row.getAsLong("_id");
        // The chosen part is saved as exactly one Parts row pointing at the new operation.
        assertEquals(1, OpsData.count(context, "select count(*) from Parts where Operation=? and PartId=?",
                "" + rowId, "" + OpsData.id(context, "OperationPartsDictionary", spec, "PartId", 2)));
        // the saved hospital and consultant become the defaults of the next form
        assertEquals(11, PreferenceManager.getDefaultSharedPreferences(context).getInt("LastHospital" + spec, -1));
        assertEquals("7654321", PreferenceManager.getDefaultSharedPreferences(context).getString("LastConsultant" + spec, null));
        assertFalse(row.getAsString("OpId").isEmpty());
    }

    /** What the user chose stays shown, and is what is saved, after the screen is re-created. */
    @Test
    public void choicesSurviveRotation() throws Exception {
        OpsData.seed(context, spec, "SPR");
        ActivityController<OperationActivity> controller = Robolectric.buildActivity(OperationActivity.class,
                new Intent(context, OperationActivity.class).putExtra("Speciality", spec)).setup();
        OperationActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : CHOOSERS) choose(activity, id);
        // Sets 15 March 2020 through the picker's callback, so the date also differs from today's
        // default.
        activity.findViewById(R.id.tv_op_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerFragment) activity.getFragmentManager().findFragmentByTag("OpDatePicker")).onDateSet(null, 2020, Calendar.MARCH, 15);
        Map<Integer, String> shown = new HashMap<>();
        // Keeps the label text of every chooser shown, except the parts button, whose text is not
        // compared.
        for (int id : CHOOSERS) {
            if (id != R.id.parts_button && activity.findViewById(id) != null) shown.put(id, ((TextView) activity.findViewById(id)).getText().toString());
        }
        shown.put(R.id.tv_op_date, ((TextView) activity.findViewById(R.id.tv_op_date)).getText().toString());

        // First a rotation, then an ended process restored from its state bundle. After each,
        // every kept label must match and the parts button must still be enabled.
        for (boolean ended : new boolean[] {false, true}) {
            controller = OpsData.recreate(controller, ended);
            activity = controller.get();
            for (Map.Entry<Integer, String> label : shown.entrySet()) {
                assertEquals(activity.getResources().getResourceEntryName(label.getKey()), label.getValue(),
                        ((TextView) activity.findViewById(label.getKey())).getText().toString());
            }
            assertTrue(activity.findViewById(R.id.parts_button).isEnabled());
        }
        // The patient and age fields are typed after re-creation so that save succeeds; the checks
        // that follow are on the values chosen before re-creation.
        type(activity, R.id.et_patientid, "R-" + spec);
        type(activity, R.id.et_dob_day, "17");
        type(activity, R.id.et_dob_month, "05");
        type(activity, R.id.et_dob_year, "1980");
        type(activity, R.id.et_years, "4");
        type(activity, R.id.et_months, "3");
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        ContentValues row = OpsData.row(context, OpsData.count(context, "select max(_id) from Operation"));
        assertEquals(OpsData.id(context, "Hospitals", spec, "HospitalId", 11), (long) row.getAsLong("Hospital"));
        assertEquals(OpsData.id(context, "Supervision", spec, "SupervisionId", 2), (long) row.getAsLong("Supervision"));
        assertEquals(OpsData.consultantId(context, "7654321"), (long) row.getAsLong("Consultant"));
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2020, Calendar.MARCH, 15);
        // Both sides are cut to whole days since the epoch by dividing milliseconds by 86 400 000,
        // so the check compares the day and not the hour. OperationDate is in seconds, hence the ×
        // 1000.
        assertEquals(day.getTimeInMillis() / 86_400_000L, row.getAsLong("OperationDate") * 1000 / 86_400_000L);
        // The part chosen before re-creation is still saved as one Parts row.
        assertEquals(1, OpsData.count(context, "select count(*) from Parts where Operation=?", "" + row.getAsLong("_id")));
    }
}
