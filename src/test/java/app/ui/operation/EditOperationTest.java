/*
 * Runs each test once for every speciality in OpsData.FORMS under Robolectric. Each test seeds
 * that speciality's reference data and stores an operation with one part through stored(). It then
 * opens the operation in OperationActivity by its Uri and idles the main looper before asserting.
 * The tests check four things: a loaded form is unchanged, a save writes only the edited columns
 * and keeps the part, choosing another operation removes the old parts, and a missing operation
 * date stays missing through recreation and save.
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
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 3: a stored operation loads into its speciality's form; a change is saved and its parts stay. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EditOperationTest {

    /**
     * name = "{0}" labels each run with its speciality string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> specialities() {
        // Each speciality becomes a one-element argument array for the constructor.
        return Arrays.stream(OpsData.FORMS).map(s -> new Object[] {s}).toList();
    }

    private final String spec;
    private final Context context = RuntimeEnvironment.getApplication();

    public EditOperationTest(String spec) {
        this.spec = spec;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A stored operation of the speciality with every column the forms show, and one part. */
    private long stored(Object... extra) {
        // Columns for every form are set at once, so whichever form a speciality shows finds its
        // values. Ophth gets no Cepod, and Ophth and PlasticSur get no ASA grade; those columns
        // are stored as null.
        Object[] columns = {"AgeYears", 40, "AgeMonths", 2, "Paed_AgeDays", 9, "Private", 1, "Notes", "first note",
                "Complications", "bleeding",
                "Consultant", OpsData.consultantId(context, "1234567"),
                "Cepod", spec.equals("Ophth") ? null : OpsData.id(context, "Cepod", spec, "CepodId", 4),
                "AsaGrade", spec.equals("Ophth") || spec.equals("PlasticSur") ? null : OpsData.id(context, "AsaGrades", spec, "AsaGradeId", 1),
                "General_Laparoscopy", 2, "General_Emergency", 1, "General_TimeOfDay", 3, "General_FatalOutcome", 1,
                "General_Complications", 2, "General_IntraOpDetails", "details", "Ophth_EyeSurgeryDetails", 2,
                "Oral_Sedation", 3, "Oral_Sedationist", 1, "Oto_Side", 2, "Paed_Gestation", 36, "Paed_Laparoscopy", 1,
                "Paed_PrimaryDiagnosis", OpsData.id(context, "OperationDiagnosis", spec, "DiagId", 7),
                "Ortho_PBA", 1, "Ortho_EWTR", 0, "Ortho_OutOfHours", 1, "Ortho_NHS", 1,
                "Neuro_Microscope", 1, "Neuro_Endoscope", 1, "Neuro_ImageGuidance", 0, "Neuro_SpinalFixation", 0, "Neuro_MinimalAccess", 1};
        // Appends the caller's name/value pairs after the defaults, so all holds columns.length +
        // extra.length entries.
        Object[] all = Arrays.copyOf(columns, columns.length + extra.length);
        System.arraycopy(extra, 0, all, columns.length, extra.length);
        long id = OpsData.operation(context, spec, "EDIT-ME", 1_700_000_000L, all);
        // One part row is linked to the new operation with involvement 3, the value
        // editKeepsValuesAndParts later requires to be unchanged.
        OpsData.insert(OpsData.db(context), "Parts", "Operation", id, "PartId", part(), "PartInvolvement", 3);
        return id;
    }

    private int part() {
        return (int) OpsData.id(context, "OperationPartsDictionary", spec, "PartId", 1);
    }

    private ActivityController<OperationActivity> open(long id) {
        Uri uri = Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + id);
        ActivityController<OperationActivity> controller = Robolectric.buildActivity(OperationActivity.class,
                new Intent(context, OperationActivity.class).putExtra("Speciality", spec)
                        .putExtra("vnd.android.cursor.item/operation", uri)).setup();
        // Idling the main looper lets queued loader results and posted work run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void editKeepsValuesAndParts() {
        OpsData.seed(context, spec, "SPR");
        long id = stored();
        int part = part();
        // A snapshot of the whole row, compared after the save once the edited columns are removed
        // from both copies.
        ContentValues before = OpsData.row(context, id);

        OperationActivity activity = open(id).get();

        assertEquals("EDIT-ME", text(activity, R.id.et_patientid));
        assertEquals("St Mary's", text(activity, R.id.tv_hospital));
        assertEquals("Repair of hernia", text(activity, R.id.tv_operation));
        assertEquals("Performed alone", text(activity, R.id.tv_supervision));
        assertEquals("Smith J", text(activity, R.id.tv_consultant));
        assertEquals("40", text(activity, R.id.et_years));
        assertTrue(activity.findViewById(R.id.parts_button).isEnabled());
        // Loading a stored row must not count as an edit.
        assertFalse(activity.getOperationFragment().hasChanged());
        if (spec.equals("Otolaryngo")) assertEquals("Right", text(activity, R.id.tv_side));
        if (spec.equals("GeneralSur")) assertEquals("details", text(activity, R.id.et_intraop));

        ((EditText) activity.findViewById(R.id.et_patientid)).setText("EDITED");
        // cleared text fields are cleared in the stored row too
        for (int field : new int[] {R.id.et_notes, R.id.et_complications, R.id.et_intraop, R.id.et_gestation}) {
            // A field missing from this speciality's layout is skipped, because findViewById
            // returns null for it.
            if (activity.findViewById(field) != null) ((EditText) activity.findViewById(field)).setText("");
        }
        assertTrue(activity.getOperationFragment().hasChanged());
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        // The save both finishes the activity and reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ContentValues after = OpsData.row(context, id);
        assertEquals("EDITED", after.getAsString("PatientId"));
        assertNull(after.getAsString("Notes"));
        assertNull(after.getAsString("Complications"));
        // Only the GeneralSur form has the intra-op field, so only there is it cleared to null;
        // other forms keep "details". Paed_Gestation likewise becomes null only for Paediatric and
        // stays 36 elsewhere.
        assertEquals(spec.equals("GeneralSur") ? null : "details", after.getAsString("General_IntraOpDetails"));
        assertEquals(spec.equals("Paediatric") ? null : (Integer) 36, after.getAsInteger("Paed_Gestation"));
        for (String changed : new String[] {"PatientId", "Notes", "Complications", "General_IntraOpDetails", "Paed_Gestation"}) {
            before.remove(changed);
            after.remove(changed);
        }
        // With the edited columns removed from both snapshots, every other column must be
        // unchanged by the save.
        assertEquals(before, after);
        assertEquals(1, OpsData.count(context, "select count(*) from Operation"));
        // The part survives with the same id and involvement 3, and no part row is left without an
        // operation.
        assertEquals(1, OpsData.count(context, "select count(*) from Parts where Operation=? and PartId=? and PartInvolvement=3",
                "" + id, "" + part));
        assertEquals(0, OpsData.count(context, "select count(*) from Parts where Operation is null"));
    }

    @Test
    public void anotherOperationDropsTheOldParts() {
        OpsData.seed(context, spec, "SPR");
        long id = stored();
        OperationActivity activity = open(id).get();
        activity.findViewById(R.id.tv_operation).performClick();
        // Clicking the operation field starts a chooser for result. The test answers it with
        // another description's Uri instead of running the chooser.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        long other = OpsData.id(context, "OperationDescriptions", spec, "OpId", 501);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(
                "vnd.android.cursor.item/OperationDescriptions", Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + other)));
        assertEquals("Excision of lesion", text(activity, R.id.tv_operation));
        // Once the operation changes, the parts button is disabled, and saving leaves no part rows
        // for this operation.
        assertFalse(activity.findViewById(R.id.parts_button).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        assertEquals(other, (long) OpsData.row(context, id).getAsLong("Operation"));
        assertEquals(0, OpsData.count(context, "select count(*) from Parts where Operation=?", "" + id));
    }

    @Test
    public void recordWithoutDateOpensAndKeepsItEmpty() {
        OpsData.seed(context, spec, "SPR");
        // The extra pair stores the row with OperationDate null.
        long id = stored("OperationDate", null);
        ActivityController<OperationActivity> controller = open(id);
        assertFalse(controller.get().getOperationFragment().hasChanged());
        for (boolean ended : new boolean[] {false, true}) {
            // Recreates twice, passing false and then true to OpsData.recreate; hasChanged must
            // stay false each time.
            controller = OpsData.recreate(controller, ended);
            assertFalse(controller.get().getOperationFragment().hasChanged());
        }
        OperationActivity activity = controller.get();
        activity.findViewById(R.id.tv_op_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the date opens the picker fragment tagged OpDatePicker; saving without picking
        // a date must leave the column null.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("OpDatePicker"));
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        assertNull(OpsData.row(context, id).getAsLong("OperationDate"));
    }
}
