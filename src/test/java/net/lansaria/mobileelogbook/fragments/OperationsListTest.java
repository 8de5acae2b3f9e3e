/*
 * Robolectric tests of the main screen's operation list, shown by the RootFragment inside
 * RootActivity. Each test first writes rows through OpsData, then calls start(), which builds the
 * activity and waits until the list has loaded every stored operation. The tests then check the
 * row order, the row texts and labels, and the intents started for a result by a row tap, by the
 * context-menu items and by the Add menu item. nextForResult reads those intents and skips the
 * ones with a negative request code.
 */
package net.lansaria.mobileelogbook.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.telterex.AccountStore;
import app.ui.operation.OpsData;

import java.text.DateFormat;
import java.util.Date;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.RootActivity;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The list of stored operations on the main screen and its menus. */
@RunWith(RobolectricTestRunner.class)
public class OperationsListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seconds in one day. Dates are stored in seconds here, so today - 3 * DAY means three days
     * ago.
     */
    private static final long DAY = 86400;
    /**
     * Now in whole seconds, matching the stored operation dates rather than Java's milliseconds.
     */
    private final long today = System.currentTimeMillis() / 1000;

    /**
     * Runs before every test, so each test's own rows are added to the "Ortho" data that the
     * Speciality extras are later expected to carry.
     */
    @Before
    public void account() {
        OpsData.seed(context, "Ortho", "SPR");
    }

    /** The next activity started for a result (RootActivity's own start of the PIN screen skipped). */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        // Skips every queued start with a negative request code. The result is null once the queue
        // is empty, which is how the Add tests prove that nothing was launched.
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode < 0);
        return next;
    }

    private RootActivity start() throws InterruptedException {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        ListView list = list(activity);
        // The loop's target is the number of rows in the Operation table, counted straight from
        // the database.
        long expected = OpsData.count(context, "select count(*) from Operation");
        // The list fills asynchronously. This loop tries up to 200 times at 10 ms each (about 2 s)
        // and idles the main looper each time so that posted results are delivered. The assert
        // below fails if the count is still wrong after that.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, list.getAdapter().getCount());
        return activity;
    }

    private static ListView list(Activity activity) {
        return root(activity).getListView();
    }

    private static RootFragment root(Activity activity) {
        return (RootFragment) activity.getFragmentManager().findFragmentByTag("RootFragment");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOperationsNewestFirstWithCountAndLastUpload() throws Exception {
        OpsData.operation(context, "Ortho", "OLD-1", today - 3 * DAY);
        OpsData.operation(context, "Ortho", "NEW-1", today);
        OpsData.operation(context, "Ortho", "MID-1", today - DAY);
        // This is in milliseconds, unlike the operation dates: 5 * 86400 * 1000 = 432,000,000 ms,
        // five days ago.
        long uploaded = System.currentTimeMillis() - 5 * DAY * 1000;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LastUploaded", uploaded).commit();

        RootActivity activity = start();
        ListView list = list(activity);
        String[] order = {"NEW-1", "MID-1", "OLD-1"};
        DateFormat format = android.text.format.DateFormat.getDateFormat(activity);
        for (int i = 0; i < 3; i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(order[i], text(row, R.id.textview_patientid));
            assertEquals("Repair of hernia", text(row, R.id.textview_operation));
        }
        // today is in seconds, so it is multiplied by 1000 for Date. It is compared in the
        // device's short date format.
        assertEquals(format.format(new Date(today * 1000)), text(list.getAdapter().getView(0, null, list), R.id.textview_date));
        assertEquals(activity.getString(R.string.op_count, 3), ((TextView) activity.findViewById(R.id.count)).getText().toString());
        String lastUploaded = ((TextView) activity.findViewById(R.id.lastUploaded)).getText().toString();
        // Checked with contains because the label carries text around the date. The label itself
        // is the failure message.
        assertTrue(lastUploaded, lastUploaded.contains(format.format(new Date(uploaded))));

        // tapping a row opens it for editing
        shadowOf(list).performItemClick(1);
        Intent edit = nextForResult(activity).intent;
        assertEquals(OperationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Ortho", edit.getStringExtra("Speciality"));
        // The item Uri is the provider's content URI plus the row id that the adapter reports for
        // position 1.
        assertEquals(Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + list.getAdapter().getItemId(1)),
                edit.getParcelableExtra("vnd.android.cursor.item/operation"));
        // Plain editing carries no Duplicate extra. Only the context menu's Duplicate item sets
        // one.
        assertFalse(edit.hasExtra("Duplicate"));
    }

    /**
     * Fakes the menu item of a long press. getMenuInfo reports the row's position and adapter id
     * with no target view, so onContextItemSelected can be called directly.
     */
    private static RoboMenuItem contextItem(int id, ListView list, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, list.getAdapter().getItemId(position));
            }
        };
    }

    @Test
    public void longPressDuplicatesOrDeletes() throws Exception {
        // KEEP is dated today and GONE a day earlier, so KEEP sorts to position 0 and GONE to
        // position 1.
        long keep = OpsData.operation(context, "Ortho", "KEEP", today);
        long gone = OpsData.operation(context, "Ortho", "GONE", today - DAY);
        // Adds a Parts row that belongs to GONE, so the delete below can be shown to remove that
        // operation's parts too.
        OpsData.insert(OpsData.db(context), "Parts", "Operation", gone, "PartId",
                (int) OpsData.id(context, "OperationPartsDictionary", "Ortho", "PartId", 1), "PartInvolvement", 1);
        RootActivity activity = start();
        ListView list = list(activity);

        root(activity).onContextItemSelected(contextItem(R.id.context_menu_duplicate, list, 0));
        Intent duplicate = nextForResult(activity).intent;
        assertEquals(OperationActivity.class.getName(), duplicate.getComponent().getClassName());
        assertTrue(duplicate.getBooleanExtra("Duplicate", false));
        assertEquals(Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + keep),
                duplicate.getParcelableExtra("vnd.android.cursor.item/operation"));

        root(activity).onContextItemSelected(contextItem(R.id.context_menu_delete, list, 1));
        // Checked at once: the database rows must already be gone when onContextItemSelected
        // returns. Only the list refresh below is awaited.
        assertNull(OpsData.row(context, gone));
        assertNotNull(OpsData.row(context, keep));
        assertEquals(0, OpsData.count(context, "select count(*) from Parts"));
        // The same bounded wait as in start(), here for the list to drop from two rows to one.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void addOpensTheAccountsFormUnlessFullOrWithoutSpeciality() throws Exception {
        RootActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.add_menu_item);
        ShadowActivity.IntentForResult add = nextForResult(activity);
        assertEquals(OperationActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals("Ortho", add.intent.getStringExtra("Speciality"));
        // No item Uri means the form opens for a new operation rather than an existing one.
        assertNull(add.intent.getParcelableExtra("vnd.android.cursor.item/operation"));

        AccountStore.get(activity).m_speciality = null;
        shadowOf(activity).clickMenuItem(R.id.add_menu_item);
        // Idling lets the dialog's fragment transaction commit before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("SelectSpecialityDialog"));
        assertNull(nextForResult(activity));

        // With no account stored at all, Add asks for a speciality the same way.
        context.getContentResolver().delete(net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider.userInfoUri, null, null);
        AccountStore.clear();
        shadowOf(activity).clickMenuItem(R.id.add_menu_item);
        assertNull(nextForResult(activity));
    }

    @Test
    public void addIsRefusedAtFiftyOperations() throws Exception {
        // Fifty operations, one per day going back from today.
        for (int i = 0; i < 50; i++) OpsData.operation(context, "Ortho", "P" + i, today - i * DAY);
        RootActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.add_menu_item);
        // Again idled so that the limit dialog's fragment is committed before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("LimitReachedDialog"));
        assertNull(nextForResult(activity));
    }
}
