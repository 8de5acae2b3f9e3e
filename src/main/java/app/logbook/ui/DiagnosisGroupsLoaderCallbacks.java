/*
 * Feeds the diagnosis screen's two lists from the content provider through the loader framework.
 * Kind 0 loads every diagnosis group of the activity's speciality, sorted by Name, into
 * groupsAdapter. Any other kind runs a name search within that speciality and feeds searchAdapter.
 * The loader id is ignored, so kind alone decides both the query built in onCreateLoader and the
 * adapter that onLoadFinished and onLoaderReset update.
 */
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

public final class DiagnosisGroupsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final DiagnosisGroupsActivity activity;
    /**
     * Not final, and read again on every callback: changing it after a loader is created sends
     * that loader's results to the other adapter.
     */
    public int kind;

    // Any kind other than 1 falls back to 0
    public DiagnosisGroupsLoaderCallbacks(DiagnosisGroupsActivity diagnosisGroupsActivity, int kind, int unused) {
        this(diagnosisGroupsActivity, kind != 1 ? 0 : 1);
    }

    public DiagnosisGroupsLoaderCallbacks(DiagnosisGroupsActivity diagnosisGroupsActivity, int kind) {
        this.kind = kind;
        this.activity = diagnosisGroupsActivity;
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final Loader onCreateLoader(int id, Bundle bundle) {
        DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                Uri uri = TablesContentProvider.operationDiagnosisGroupsUri;
                String[] columns = DiagnosisProjection.COLUMNS;
                String speciality = diagnosisGroupsActivity.speciality;
                String[] selectionArgs = {speciality};
                // Speciality is bound as a selection argument rather than written into the
                // selection string, and rows come back ordered by Name.
                return new CursorLoader(diagnosisGroupsActivity, uri, columns, "Speciality=?", selectionArgs, "Name");
            default:
                // The search branch needs a non-null bundle that carries the search text under
                // "query".
                String query = bundle.getString("query");
                Uri searchUri = Uri.parse(TablesContentProvider.operationDiagnosisUri + "/Search");
                // Passes "%", the query and "%" to CatalogUtils.concatThree and binds the result
                // as the LIKE argument, within the same speciality filter.
                String[] searchArgs = {diagnosisGroupsActivity.speciality, CatalogUtils.concatThree("%", query, "%")};
                return new CursorLoader(diagnosisGroupsActivity, searchUri, new String[]{"_id", "Name", "DiagId"}, "Speciality=? AND Name LIKE ?", searchArgs, null);
        }
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final void onLoadFinished(Loader loader, Object data) {
        DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                Cursor cursor = (Cursor) data;
                switch (this.kind) {
                    case 0:
                        // swapCursor hands back the previous cursor without closing it; the loader
                        // that produced that cursor keeps ownership of it.
                        diagnosisGroupsActivity.groupsAdapter.swapCursor(cursor);
                        return;
                    default:
                        diagnosisGroupsActivity.searchAdapter.swapCursor(cursor);
                        return;
                }
            default:
                Cursor cursor2 = (Cursor) data;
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
                // Clearing the cursor here stops the adapter from touching it after the loader
                // closes it.
                diagnosisGroupsActivity.groupsAdapter.swapCursor(null);
                return;
            default:
                diagnosisGroupsActivity.searchAdapter.swapCursor(null);
                return;
        }
    }
}
