/*
 * A SimpleCursorAdapter whose getItem returns a content Uri for kinds 0 to 4 instead of the
 * positioned cursor. Kinds 0 and 2 read HospitalId from the row, then run a second query for the
 * hospital row with the screen's speciality and that HospitalId. They return hospitalsUri plus
 * that row's _id, or null when nothing matches. Kinds 1, 3 and 4 join a table URI with the row id,
 * and any other kind returns what SimpleCursorAdapter gives.
 */
package app.logbook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.activities.DefaultHospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.DisplayHospitalsLevel1Activity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

public final class ItemUriCursorAdapter extends SimpleCursorAdapter
{
    public final int kind;
    public final PinLockListActivity activity;

    public ItemUriCursorAdapter(PinLockListActivity activity, Context context, int layout, String[] fromColumns, int[] toViews, int kind)
    {
        // The adapter starts with no cursor and with flags 0, so no observer is registered; rows
        // appear only after a cursor is swapped in.
        super(context, layout, null, fromColumns, toViews, 0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object getItem(int position)
    {
        switch(this.kind)
        {
            case 0:
            {
                String[] selectionArgs;
                Uri uri;
                DefaultHospitalChooserActivity activity = (DefaultHospitalChooserActivity)this.activity;
                Cursor cursor = this.getCursor();
                // A cursor must already be swapped in, or getCursor() returns null here.
                cursor.moveToPosition(position);
                int indexOfHospId = cursor.getColumnIndex("HospitalId");
                int hospitalId = cursor.getInt(indexOfHospId);

                Cursor specHospIdCursor = null;

                Object specHospUri = null;
                try {
                    selectionArgs = (new String[]{activity.speciality, Integer.toString(hospitalId)});
                    ContentResolver contentResolver = activity.getContentResolver();
                    uri = TablesContentProvider.hospitalsUri;
                    // Only the first matching row is used; if no row matches, or the query returns
                    // null, the method returns null.
                    specHospIdCursor = contentResolver.query(uri,
                            new String[]{"_id", "HospitalId"}, "Speciality=? AND HospitalId=?", selectionArgs, null);
                    if ((specHospIdCursor != null) && (specHospIdCursor.moveToFirst())) {
                        int specHospIdColIndex = specHospIdCursor.getColumnIndex("_id");
                        long specHospId = specHospIdCursor.getLong(specHospIdColIndex);
                        // For example, a matching row with _id 37 gives hospitalsUri + "/37".
                        specHospUri = Uri.parse(uri + "/" + specHospId);
                    }
                } finally {
                    if (specHospIdCursor != null) {
                        specHospIdCursor.close();
                    }
                }
                return specHospUri;
            }

            case 1: {
                // getItemId gives the row's _id, so a row with _id 8 gives operationDiagnosisUri +
                // "/8".
                return android.net.Uri.parse(TablesContentProvider.operationDiagnosisUri + "/" + this.getItemId(position));
            }

            case 2: {
                DisplayHospitalsLevel1Activity activity = (DisplayHospitalsLevel1Activity)this.activity;
                Cursor cursor = this.getCursor();
                cursor.moveToPosition(position);
                int hospitalIdIndex = cursor.getColumnIndex("HospitalId");
                int hospitalId = cursor.getInt(hospitalIdIndex);
                Cursor hospitalCursor = null;

                Uri hospitalUri = null;
                String[] selectionArgs = new String[] { activity.speciality, Integer.toString(hospitalId) };
                try {
                    ContentResolver cr = activity.getContentResolver();
                    Uri uri = TablesContentProvider.hospitalsUri;
                    hospitalCursor = cr.query(uri, new String[] { "_id", "HospitalId" }, "Speciality=? AND HospitalId=?", selectionArgs, null);
                    if (hospitalCursor != null && hospitalCursor.moveToFirst()) {
                        int idIndex = hospitalCursor.getColumnIndex("_id");
                        long rowId = hospitalCursor.getLong(idIndex);
                        hospitalUri = Uri.parse(uri + "/" + rowId);
                    }
                    // Returning inside the try still runs the finally block, so the lookup cursor
                    // is closed.
                    return hospitalUri;
                }
                finally {
                    if (hospitalCursor != null) {
                        hospitalCursor.close();
                    }
                }
            }

            case 3: {
                return android.net.Uri.parse(TablesContentProvider.regionsUri + "/" + this.getItemId(position));
            }

            case 4: {
                return android.net.Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + this.getItemId(position));
            }

        }


        // For any other kind, the caller receives the adapter's cursor moved to that position.
        return super.getItem(position);
    }

}
