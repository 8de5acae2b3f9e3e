/*
 * Turns a tapped list row into a content Uri for the diagnosis screens. With kind 0 the row's own
 * id is appended to the diagnosis-groups Uri. With any other kind, the row's DiagId is looked up
 * in the diagnosis table for the activity's current speciality, and the Uri of the first matching
 * row is returned, or null when nothing matches. The adapter is built without a cursor, so the
 * lookup path needs one swapped in before getItem is called.
 */
package app.logbook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.activities.DiagnosisGroupsActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

public final class DiagnosisGroupsAdapter extends SimpleCursorAdapter {
    public final DiagnosisGroupsActivity activity;
    public final int kind;

    public DiagnosisGroupsAdapter(DiagnosisGroupsActivity diagnosisGroupsActivity, Context context, String[] from, int[] to, int kind) {
        // Layout simple_list_item_1 with flags 0 means no initial cursor and no content observer,
        // so new data arrives only through swapCursor.
        super(context, android.R.layout.simple_list_item_1, null, from, to, 0);
        this.kind = kind;
        this.activity = diagnosisGroupsActivity;
    }

    @Override // android.widget.CursorAdapter, android.widget.Adapter
    public Object getItem(int position) {
        Cursor diagnosisCursor = null;
        switch (this.kind) {
            case 0:
                return Uri.parse(TablesContentProvider.operationDiagnosisGroupsUri + "/" + getItemId(position));
            default:
                // Resolve the selected row's DiagId to the matching diagnosis entry of the current speciality
                DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
                Cursor cursor = getCursor();
                // This repositions the adapter's own cursor, so afterwards it points at the
                // requested row rather than wherever it was before.
                cursor.moveToPosition(position);
                int diagId = cursor.getInt(cursor.getColumnIndex("DiagId"));
                Uri uri = null;
                try {
                    String[] columns = {"_id", "DiagId"};
                    String[] selectionArgs = {diagnosisGroupsActivity.speciality, Integer.toString(diagId)};
                    ContentResolver contentResolver = diagnosisGroupsActivity.getContentResolver();
                    Uri diagnosisUri = TablesContentProvider.operationDiagnosisUri;
                    // ContentResolver.query runs synchronously on the calling thread. Example:
                    // DiagId 42 with a matching row whose _id is 7 gives operationDiagnosisUri +
                    // "/7"; with no match, uri stays null and null is returned.
                    diagnosisCursor = contentResolver.query(diagnosisUri, columns, "Speciality=? AND DiagId=?", selectionArgs, null);
                    if (diagnosisCursor != null && diagnosisCursor.moveToFirst()) {
                        uri = Uri.parse(diagnosisUri + "/" + diagnosisCursor.getLong(diagnosisCursor.getColumnIndex("_id")));
                    }
                } finally {
                    if (diagnosisCursor != null) {
                        diagnosisCursor.close();
                    }
                }
                return uri;
        }
    }
}
