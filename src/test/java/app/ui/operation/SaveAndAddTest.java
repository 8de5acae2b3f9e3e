/*
 * Seeds a vascular operation with Cepod and AsaGrade references and opens the operation form as a
 * duplicate of it. It then checks that the save-and-add item stores a second row equal to the
 * first except for its identifiers and creation time. The form finishes with a result intent,
 * which is fed back to the root list; the list must then reopen the form on the new row as another
 * duplicate. The helpers drain the main looper after opening a screen and skip launches with
 * negative request codes, so each assertion sees the settled state.
 */
package app.ui.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.RootActivity;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2 and 4: "save and add another" and a duplicate both save a new row and reopen it as a duplicate. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndAddTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Pops the started-for-result queue, skipping any launch whose request code is negative, so it
     * returns the first launch that expects a result, or null once the queue is empty.
     */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode < 0);
        return next;
    }

    /**
     * Runs the form through its full setup and then idles the main looper, so work posted during
     * setup has finished before the caller reads any view.
     */
    private OperationActivity open(Intent intent) {
        OperationActivity activity = Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void saveAndAddReopensTheSavedOperationAsADuplicate() {
        OpsData.seed(context, "Vascular", "CON");
        // The trailing arguments are column name and value pairs. Cepod and AsaGrade hold ids
        // returned by OpsData.id for the seeded vascular entries, so the copy is compared
        // including those references.
        long original = OpsData.operation(context, "Vascular", "DUP-1", 1_700_000_000L, "AgeYears", 61, "AgeMonths", 0, "Private", 0,
                "Cepod", OpsData.id(context, "Cepod", "Vascular", "CepodId", 1),
                "AsaGrade", OpsData.id(context, "AsaGrades", "Vascular", "AsaGradeId", 2));
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();

        // the list's duplicate opens the form on the stored row; saving it inserts a copy
        Intent duplicate = new Intent(context, OperationActivity.class).putExtra("Speciality", "Vascular")
                .putExtra("vnd.android.cursor.item/operation", Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + original))
                .putExtra("Duplicate", true);
        OperationActivity form = open(duplicate);
        assertEquals("DUP-1", ((TextView) form.findViewById(R.id.et_patientid)).getText().toString());
        // Save-and-add must finish the form with RESULT_FIRST_USER rather than RESULT_OK, because
        // that code is what later makes the root list start another duplicate.
        shadowOf(form).clickMenuItem(R.id.save_and_add);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        Uri saved = result.getParcelableExtra("vnd.android.cursor.item/operation");
        long copy = Long.parseLong(saved.getLastPathSegment());
        assertNotEquals(original, copy);
        // The copy gets its own OpId, _id and CreateDateTime. Removing those three from both rows
        // leaves every other column, which must match exactly, so any field dropped during
        // duplication fails the equality.
        ContentValues a = OpsData.row(context, original), b = OpsData.row(context, copy);
        assertNotEquals(a.getAsString("OpId"), b.getAsString("OpId"));
        for (String column : new String[] {"OpId", "_id", "CreateDateTime"}) {
            a.remove(column);
            b.remove(column);
        }
        assertEquals(a, b);

        // the list answers "save and add" by opening the saved one as a new duplicate
        shadowOf(root).clickMenuItem(R.id.add_menu_item);
        // The add item launches the form for a result. Replaying the saved result intent against
        // that same request lets the root act on it as it would when the form returns.
        ShadowActivity.IntentForResult add = nextForResult(root);
        shadowOf(root).receiveResult(add.intent, Activity.RESULT_FIRST_USER, result);
        // The root reacts with its next for-result launch: the form again, flagged Duplicate,
        // pointing at the saved row and keeping the Vascular speciality.
        Intent next = nextForResult(root).intent;
        assertEquals(OperationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Duplicate", false));
        assertEquals(saved, next.getParcelableExtra("vnd.android.cursor.item/operation"));
        assertEquals("Vascular", next.getStringExtra("Speciality"));
        // Opening that intent must load the copied row, which shows the same patient id and the
        // Cepod label of the seeded entry.
        OperationActivity again = open(next);
        assertEquals("DUP-1", ((TextView) again.findViewById(R.id.et_patientid)).getText().toString());
        assertEquals("Cepod 1", ((TextView) again.findViewById(R.id.tv_cepod)).getText().toString());
    }
}
