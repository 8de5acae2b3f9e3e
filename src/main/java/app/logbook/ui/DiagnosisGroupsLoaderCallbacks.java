package app.logbook.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.lansaria.mobileelogbook.activities.DiagnosisGroupsActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import projection.DiagnosisProjection;
import app.sync.CatalogUtils;

/**
 * Kind 0 loads the group list for the activity's speciality; any other kind runs a name search and
 * needs a bundle with a "query" string.
 */
public final class DiagnosisGroupsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final DiagnosisGroupsActivity activity;
    public int kind;

    // Any kind other than 1 falls back to 0
    public DiagnosisGroupsLoaderCallbacks(DiagnosisGroupsActivity diagnosisGroupsActivity, int i, int i2) {
        this(diagnosisGroupsActivity, i != 1 ? 0 : 1);
    }

    public DiagnosisGroupsLoaderCallbacks(DiagnosisGroupsActivity diagnosisGroupsActivity, int i) {
        this.kind = i;
        this.activity = diagnosisGroupsActivity;
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final Loader onCreateLoader(int i, Bundle bundle) {
        DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                Uri uri = TablesContentProvider.operationDiagnosisGroupsUri;
                String[] DiagnosisColumns = DiagnosisProjection.COLUMNS;
                String speciality = diagnosisGroupsActivity.speciality;
                String[] selectionArgs = {speciality};
                return new CursorLoader(diagnosisGroupsActivity, uri, DiagnosisColumns, "Speciality=?", selectionArgs, "Name");
            default:
                // The bundle must not be null here; a null query string becomes "null" inside the
                // pattern.
                String string = bundle.getString("query");
                Uri uri2 = Uri.parse(TablesContentProvider.operationDiagnosisUri + "/Search");
                // Wraps the text for a substring match, e.g. "frac" becomes "%frac%". Percent or
                // underscore typed by the user act as wildcards.
                String[] strArr2 = {diagnosisGroupsActivity.speciality, CatalogUtils.concatThree("%", string, "%")};
                CursorLoader cursorLoader = new CursorLoader(diagnosisGroupsActivity, uri2, new String[]{"_id", "Name", "DiagId"}, "Speciality=? AND Name LIKE ?", strArr2, null);
                return cursorLoader;
        }
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final void onLoadFinished(Loader loader, Object obj) {
        DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                Cursor cursor = (Cursor) obj;
                switch (this.kind) {
                    case 0:
                        diagnosisGroupsActivity.groupsAdapter.swapCursor(cursor);
                        return;
                    default:
                        diagnosisGroupsActivity.searchAdapter.swapCursor(cursor);
                        return;
                }
            default:
                Cursor cursor2 = (Cursor) obj;
                switch (this.kind) {
                    case 0:
                        diagnosisGroupsActivity.groupsAdapter.swapCursor(cursor2);
                        return;
                    default:
                        diagnosisGroupsActivity.searchAdapter.swapCursor(cursor2);
                        return;
                }
        }
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final void onLoaderReset(Loader loader) {
        DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Releases the old cursor reference before the loader closes it, so the list never
                // reads a closed cursor.
                diagnosisGroupsActivity.groupsAdapter.swapCursor((Cursor) null);
                return;
            default:
                diagnosisGroupsActivity.searchAdapter.swapCursor((Cursor) null);
                return;
        }
    }
}
