/*
 * Base fragment for editing an operation record. Subclasses supply saving, selection, change and
 * validity checks, while saveOperation writes the record and its part rows in one content-provider
 * batch. A new record also stores its date, hospital and consultant in shared preferences and
 * static caches, so later entries can default to them. getLastOpDate reads that date back.
 * Updating an existing record replaces its values and rewrites all its part rows.
 */
package app.ui.operation;

import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import app.util.ChangeDetector;

import app.telterex.ConsultantPrefs;
import app.telterex.HospitalPrefs;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

public abstract class BaseOperationFragment extends Fragment {

    public abstract Uri save(ContentValues values);

    public abstract void onSelected(View view);

    public abstract boolean hasChanged();

    public abstract boolean isValid();

    /**
     * Subclasses override this to choose how age is entered; the base returns 0.
     */
    public int getAgeEntryMode() {
        return 0;
    }

    // Uses the remembered date of the last saved operation when enabled, else the default date.
    public static Date getLastOpDate() {
        if (ChangeDetector.isUseLastOperationDate()) {
            // The preference is read only while the cached value is null, then kept in
            // ChangeDetector.lastOpDate. The value -1 means no date was ever saved and falls
            // through to the default date.
            if (ChangeDetector.lastOpDate == null) {
                ChangeDetector.lastOpDate = PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.appContext)
                        .getLong("LastOpDate", -1L);
            }
            if (ChangeDetector.lastOpDate.longValue() != -1L) {
                return new Date(ChangeDetector.lastOpDate.longValue());
            }
        }
        return ChangeDetector.defaultDate();
    }

    /**
     * A null uri means a new operation: the remembered date, hospital and consultant are updated,
     * a fresh OpId is set, and the operation plus its parts are inserted. A non-null uri updates
     * that row and replaces its parts. Returns the inserted row's Uri, the given uri after an
     * update, or null when the batch throws.
     */
    public final Uri saveOperation(ContentValues values, Uri uri,
                                   HashMap<Integer, Integer> parts, String speciality) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        if (uri == null) {
            Long date = values.getAsLong("OperationDate");
            if (date != null) {
                // The operation date is written in seconds
                Date operationDate = new Date(date.longValue() * 1000);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.appContext).edit();
                // Stored in milliseconds and also cached in ChangeDetector.lastOpDate, so
                // getLastOpDate does not read preferences again. commit writes synchronously.
                editor.putLong("LastOpDate", operationDate.getTime());
                editor.commit();
                ChangeDetector.lastOpDate = operationDate.getTime();
            }
            // The hospital row is queried so that its HospitalId column is remembered as the last
            // hospital for this speciality. The cursor is closed in finally even if reading fails.
            Long hospitalId = values.getAsLong("Hospital");
            if (hospitalId != null) {
                Uri hospitalUri = Uri.parse(TablesContentProvider.hospitalsUri + "/" + hospitalId);
                Cursor hospitalCursor = null;
                try {
                    hospitalCursor = getActivity().getContentResolver().query(hospitalUri, new String[]{"HospitalId"}, null, null, null);
                    if (hospitalCursor != null && hospitalCursor.moveToFirst())
                        HospitalPrefs
                                .setLastHospital(hospitalCursor.getInt(hospitalCursor.getColumnIndex("HospitalId")), speciality);
                } finally {
                    if (hospitalCursor != null) hospitalCursor.close();
                }
            }
            // Remembers the consultant's GMNum per speciality under "LastConsultant" plus the
            // speciality, both in preferences and in the ConsultantPrefs map.
            Long consultantId = values.getAsLong("Consultant");
            if (consultantId != null) {
                Uri consultantUri = Uri.parse(
                        UserSettingsContentProvider.consultantsUri + "/" + consultantId);
                String[] projection = {"GMNum",};
                Cursor consultantCursor = null;
                try {
                    consultantCursor = getActivity().getContentResolver()
                            .query(consultantUri, projection, null, null, null);
                    if (consultantCursor != null && consultantCursor.moveToFirst()) {
                        int columnIndex = consultantCursor.getColumnIndex("GMNum");
                        String gmNum = consultantCursor.getString(columnIndex);
                        String lastConsultantKey = "LastConsultant" + speciality;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.appContext).edit();
                        editor.putString(lastConsultantKey, gmNum);
                        editor.commit();
                        ConsultantPrefs.lastConsultants.put(speciality, gmNum);
                    }
                } finally {
                    if (consultantCursor != null) consultantCursor.close();
                }
            }
            values.put("Speciality", speciality);
            // Every new operation gets a random UUID string as its OpId.
            values.put("OpId", UUID.randomUUID().toString());
            Uri operationsUri = OperationsContentProvider.CONTENT_URI;
            ops.add(ContentProviderOperation.newInsert(operationsUri)
                    .withValues(values)
                    .build());
            // Part rows are inserted under a placeholder id 0 in the path. withValueBackReference
            // fills each row's Operation column with the id from result 0 of the batch, which is
            // the operation insert added first, so the parts link to the new row.
            if (parts != null && parts.size() > 0) {
                operationsUri = operationsUri.buildUpon().appendPath("0")
                        .appendPath("Parts").build();
                for (Integer partId : parts.keySet()) {
                    ContentValues args = new ContentValues();
                    args.put("PartId", partId);
                    args.put("PartInvolvement", parts.get(partId));
                    ops.add(ContentProviderOperation
                            .newInsert(operationsUri)
                            .withValueBackReference("Operation", 0)
                            .withValues(args)
                            .build());
                }
            }
        } else {
            // The existing parts are deleted before the new ones are inserted, so the stored parts
            // end up exactly as given. Each part's Operation id comes from the last path segment
            // of uri, which must parse as a Long.
            ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
            Uri partsUri = uri.buildUpon().appendPath("Parts").build();
            ops.add(ContentProviderOperation.newDelete(partsUri).build());
            if (parts != null && parts.size() > 0) for (Integer partId : parts.keySet()) {
                ContentValues args = new ContentValues();
                args.put("Operation", Long.valueOf(uri.getLastPathSegment()));
                args.put("PartId", partId);
                args.put("PartInvolvement", parts.get(partId));
                ops.add(ContentProviderOperation.newInsert(partsUri)
                        .withValues(args)
                        .build());
            }
        }
        // All steps run in one applyBatch call. For an insert, results[0] holds the Uri of the
        // operation row. A RemoteException or OperationApplicationException is printed and null is
        // returned.
        try {
            ContentProviderResult[] results = getActivity().getContentResolver().
                    applyBatch("net.lansaria.mobileelogbook.provider.operations", ops);
            if (uri == null) {
                return results[0].uri;
            }
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return null;
        }
        return uri;
    }
}
