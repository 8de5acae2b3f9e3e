/*
 * Opens OperationActivity under Robolectric for a chosen speciality, after seeding reference rows
 * through OpsData, and then reads labels, field errors and the fragment's state to check what a
 * new form starts with. Each test seeds first, since seed also clears the static caches the forms
 * keep between screens. The date checks format their expected values with the same locale date
 * format as the label, so they hold in any locale.
 */
package app.ui.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules a new form rests on: its default date, hospital and consultant, and the date-of-birth check. */
@RunWith(RobolectricTestRunner.class)
public class FormDefaultsTest {
    /**
     * The Robolectric application; OpsData.db keys its database helper on this context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through setup() with the speciality as the "Speciality" extra. It then
     * idles the main looper so work posted during setup has run before the caller reads views.
     */
    private OperationActivity open(String spec) {
        OperationActivity activity = Robolectric.buildActivity(OperationActivity.class,
                new Intent(context, OperationActivity.class).putExtra("Speciality", spec)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null when the view shows no error; callers call toString only where they expect an error.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    private static void dateOfBirth(Activity activity, String day, String month, String year) {
        ((EditText) activity.findViewById(R.id.et_dob_day)).setText(day);
        ((EditText) activity.findViewById(R.id.et_dob_month)).setText(month);
        ((EditText) activity.findViewById(R.id.et_dob_year)).setText(year);
    }

    @Test
    public void impossibleDateOfBirthIsRefused() {
        OpsData.seed(context, "GeneralSur", "SPR");
        OperationActivity activity = open("GeneralSur");
        // 31 February does not exist, so saving is refused and both the day and year fields show
        // "Invalid date".
        dateOfBirth(activity, "31", "02", "1980");
        shadowOf(activity).clickMenuItem(R.id.save);
        assertFalse(activity.isFinishing());
        assertEquals("Invalid date", error(activity, R.id.et_dob_day).toString());
        assertEquals("Invalid date", error(activity, R.id.et_dob_year).toString());

        // 1980 is a leap year, so 29/02/1980 clears all three date errors. The form still stays
        // open because the other required fields are empty.
        dateOfBirth(activity, "29", "02", "1980");
        shadowOf(activity).clickMenuItem(R.id.save);
        assertNull(error(activity, R.id.et_dob_day));
        assertNull(error(activity, R.id.et_dob_month));
        assertNull(error(activity, R.id.et_dob_year));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newFormTakesTodayOrTheRememberedDateHospitalAndConsultant() {
        OpsData.seed(context, "Ortho", "SPR");
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        OperationActivity plain = open("Ortho");
        // With nothing remembered, the date is today's, the hospital is blank and the consultant
        // shows "UNKNOWN".
        assertEquals(format.format(new Date()), text(plain, R.id.tv_op_date));
        assertEquals("", text(plain, R.id.tv_hospital));
        assertEquals("UNKNOWN", text(plain, R.id.tv_consultant));

        // Clears the static values the first form left cached, so the second form reads the
        // preferences written next.
        OpsData.resetCaches();
        // Twenty days back: 20 × 86 400 × 1 000 = 1 728 000 000 ms; the L keeps the arithmetic in
        // long.
        long last = System.currentTimeMillis() - 20L * 86400 * 1000;
        // Each remembered value is written with its Use flag set to true. The hospital and
        // consultant keys end in the speciality name; 11 is the HospitalId seeded as "Royal
        // Infirmary", and 7654321 is the GMNum seeded as "Jones A". commit writes before the form
        // opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("UseLastOpDate", true).putLong("LastOpDate", last)
                .putBoolean("UseLastHospital", true).putInt("LastHospitalOrtho", 11)
                .putBoolean("UseLastConsultant", true).putString("LastConsultantOrtho", "7654321").commit();
        OperationActivity remembered = open("Ortho");
        assertEquals(format.format(new Date(last)), text(remembered, R.id.tv_op_date));
        assertEquals("Royal Infirmary", text(remembered, R.id.tv_hospital));
        assertEquals("Jones A", text(remembered, R.id.tv_consultant));
        // Defaults filled in from remembered values don't count as a change by the user.
        assertFalse(remembered.getOperationFragment().hasChanged());
    }

    @Test
    public void datePickerSetsTheOperationDate() {
        OpsData.seed(context, "NeuroSurg", "SPR");
        OperationActivity activity = open("NeuroSurg");
        // Clicking the date label shows the picker fragment tagged "OpDatePicker"; idling lets
        // that transaction commit so findFragmentByTag finds it.
        activity.findViewById(R.id.tv_op_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.billing.DatePickerFragment picker = (app.billing.DatePickerFragment)
                activity.getFragmentManager().findFragmentByTag("OpDatePicker");
        // Calls the picker's callback directly, with no DatePicker view.
        picker.onDateSet(null, 2024, java.util.Calendar.JANUARY, 15);
        java.util.Calendar day = java.util.Calendar.getInstance();
        // clear() zeroes every field, so day is local midnight of 15 January 2024, the value the
        // form is expected to store.
        day.clear();
        day.set(2024, java.util.Calendar.JANUARY, 15);
        assertEquals(android.text.format.DateFormat.getDateFormat(context).format(day.getTime()),
                text(activity, R.id.tv_op_date));
        // A picked date marks the form as changed.
        assertTrue(activity.getOperationFragment().hasChanged());
        // The date saved is that day at midnight, not at the hour the date was picked.
        assertEquals(day.getTime(), ((NeuroOperationFragment) activity.getOperationFragment()).operationDate);
    }

    @Test
    public void ageFormComesBackWithItsTextWhenTheActivityIsRestored() {
        // Paediatric is used because its form has the et_years age field.
        OpsData.seed(context, "Paediatric", "SPR");
        Intent intent = new Intent(context, OperationActivity.class).putExtra("Speciality", "Paediatric");
        ActivityController<OperationActivity> first = Robolectric.buildActivity(OperationActivity.class, intent).setup();
        ((EditText) first.get().findViewById(R.id.et_years)).setText("4");
        // Saves the first activity's state into a bundle and builds a second activity from it, as
        // on re-creation; the typed "4" must come back.
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        OperationActivity restored = Robolectric.buildActivity(OperationActivity.class, intent).setup(state).get();
        assertEquals("4", text(restored, R.id.et_years));
    }
}
