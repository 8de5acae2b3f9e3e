package app.logbook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.activities.DiagnosisGroupsActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

/**
 * Serves two lists by kind: 0 gives group rows as group URIs, any other value maps a search row to
 * its diagnosis URI. The cursor starts null and is supplied later through swapCursor.
 */
public final class DiagnosisGroupsAdapter extends SimpleCursorAdapter {
    public final DiagnosisGroupsActivity activity;
    public final int kind;

    public DiagnosisGroupsAdapter(DiagnosisGroupsActivity diagnosisGroupsActivity, Context context, String[] strArr, int[] iArr, int i) {
        super(context, android.R.layout.simple_list_item_1, (Cursor) null, strArr, iArr, 0);
        this.kind = i;
        this.activity = diagnosisGroupsActivity;
    }

    @Override // android.widget.CursorAdapter, android.widget.Adapter
    public Object getItem(int i) {
        Cursor query = null;
        switch (this.kind) {
            case 0:
                return Uri.parse(TablesContentProvider.operationDiagnosisGroupsUri + "/" + getItemId(i));
            default:
                // Resolve the selected row's DiagId to the matching diagnosis entry of the current speciality
                DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
                Cursor cursor = getCursor();
                // Moves the shared adapter cursor, so callers must not rely on its position after
                // this call.
                cursor.moveToPosition(i);
                int i2 = cursor.getInt(cursor.getColumnIndex("DiagId"));
                Uri uri = null;
                try {
                    String[] strArr = {"_id", "DiagId"};
                    String[] strArr2 = {diagnosisGroupsActivity.speciality, Integer.toString(i2)};
                    ContentResolver contentResolver = diagnosisGroupsActivity.getContentResolver();
                    Uri uri2 = TablesContentProvider.operationDiagnosisUri;
                    // Runs a synchronous provider query on the calling thread for each lookup.
                    query = contentResolver.query(uri2, strArr, "Speciality=? AND DiagId=?", strArr2, null);
                    // With no match for this speciality and DiagId the result stays null, and
                    // callers receive null.
                    if (query != null && query.moveToFirst()) {
                        uri = Uri.parse(uri2 + "/" + query.getLong(query.getColumnIndex("_id")));
                    }
                } finally {
                    if (query != null) {
                        query.close();
                    }
                }
                return uri;
        }
    }
}
