/*
 * Runs once per form in OpsData.FORMS. Each run seeds that speciality, presses Save on an empty
 * new form, and checks that no Operation row is written and that each required field shows an
 * error. It then checks Back: an untouched form closes cancelled at once, while a changed one
 * shows the "HasChangedDialog" confirmation, where No keeps the form open and Yes closes it
 * without saving.
 */
package app.ui.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 5: an incomplete form is not saved and shows what is missing; Back on a changed form asks first. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FormValidationTest {

    /**
     * The name pattern "{0}" labels each run with its speciality.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> specialities() {
        return Arrays.stream(OpsData.FORMS).map(s -> new Object[] {s}).toList();
    }

    private final String spec;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The runner passes the single element of each array from specialities.
     */
    public FormValidationTest(String spec) {
        this.spec = spec;
    }

    private OperationActivity open() {
        OperationActivity activity = Robolectric.buildActivity(OperationActivity.class,
                new Intent(context, OperationActivity.class).putExtra("Speciality", spec)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /**
     * Idles the looper so the dialog fragment is shown, and asserts that it exists. It then clicks
     * the given button of its AlertDialog and idles again, so the click's effects, such as
     * finishing, have happened before the caller asserts.
     */
    private static void answer(Activity activity, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HasChangedDialog");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingFieldsAreMarkedAndBackAsksFirst() {
        OpsData.seed(context, spec, "SPR");
        OperationActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.save);
        assertFalse(activity.isFinishing());
        // Zero rows means the refused save wrote nothing.
        assertEquals(0, OpsData.count(context, "select count(*) from Operation"));
        assertNotNull(error(activity, R.id.et_patientid));
        assertNotNull(error(activity, R.id.tv_operation));
        assertNotNull(error(activity, R.id.tv_hospital));
        assertNotNull(error(activity, R.id.tv_supervision));
        // The Ophth form asks for eye surgery details where the other forms ask for a CEPOD
        // category.
        if (spec.equals("Ophth")) assertNotNull(error(activity, R.id.tv_eyesurgerydetails));
        else assertNotNull(error(activity, R.id.tv_cepod));

        // an untouched new form closes at once
        activity.onBackPressed();
        // An untouched form needs no confirmation and closes cancelled.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // a changed one asks; No stays, Yes discards
        OperationActivity changed = open();
        ((EditText) changed.findViewById(R.id.et_patientid)).setText("X1");
        // Typing a patient id is enough to count as a change.
        changed.onBackPressed();
        answer(changed, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(changed.isFinishing());
        changed.onBackPressed();
        answer(changed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(changed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
        // The Operation table was empty before, so finding no row with _id 1 shows the discarded
        // form saved nothing.
        assertNull(OpsData.row(context, 1));
    }
}
