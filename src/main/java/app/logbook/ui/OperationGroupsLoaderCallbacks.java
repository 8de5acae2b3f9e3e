/*
 * Loads the two lists of the operation-groups screen for one body region. Kind 0 loads the groups
 * under that region into groupsAdapter. Any other kind loads the operation descriptions under it
 * into descriptionsAdapter. The region comes from the bundle given to initLoader or restartLoader
 * and is carried in the Uri path, so no selection, arguments or sort order are passed.
 */
package app.logbook.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.lansaria.mobileelogbook.activities.OperationGroupsActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

public final class OperationGroupsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final OperationGroupsActivity activity;
    /**
     * Not final, and every callback reads it, so it must not change while a loader created by this
     * object is alive.
     */
    public int kind;

    // Any kind other than 1 falls back to 0
    public OperationGroupsLoaderCallbacks(OperationGroupsActivity operationGroupsActivity, int kind, int unused) {
        this(operationGroupsActivity, kind != 1 ? 0 : 1);
    }

    public OperationGroupsLoaderCallbacks(OperationGroupsActivity operationGroupsActivity, int kind) {
        this.kind = kind;
        this.activity = operationGroupsActivity;
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final Loader onCreateLoader(int id, Bundle bundle) {
        switch (this.kind) {
            case 0:
                // Both branches need a bundle holding a Uri under
                // "vnd.android.cursor.item/OperationBodyRegion", and only its last path segment is
                // used. Example: a region Uri ending in "/12" yields operationGroupUri +
                // "/OBR/12".
                Uri groupsUri = Uri.parse(TablesContentProvider.operationGroupUri + "/OBR/" + ((Uri) bundle.getParcelable("vnd.android.cursor.item/OperationBodyRegion")).getLastPathSegment());
                // Table-qualified column names are passed unchanged to the provider, so the
                // adapters' from arrays must match the column names the resulting cursor reports.
                return new CursorLoader(this.activity, groupsUri, new String[]{"og._id", "og.Name"}, null, null, null);
            default:
                Uri descriptionsUri = Uri.parse(TablesContentProvider.operationDescriptionsUri + "/OBR/" + ((Uri) bundle.getParcelable("vnd.android.cursor.item/OperationBodyRegion")).getLastPathSegment());
                return new CursorLoader(this.activity, descriptionsUri, new String[]{"od._id", "Description"}, null, null, null);
        }
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final void onLoadFinished(Loader loader, Object data) {
        OperationGroupsActivity operationGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                Cursor cursor = (Cursor) data;
                switch (this.kind) {
                    case 0:
                        // swapCursor returns the previous cursor unclosed; closing it stays with
                        // the loader.
                        operationGroupsActivity.groupsAdapter.swapCursor(cursor);
                        return;
                    default:
                        operationGroupsActivity.descriptionsAdapter.swapCursor(cursor);
                        return;
                }
            default:
                Cursor cursor2 = (Cursor) data;
                switch (this.kind) {
                    case 0:
                        operationGroupsActivity.groupsAdapter.swapCursor(cursor2);
                        return;
                    default:
                        operationGroupsActivity.descriptionsAdapter.swapCursor(cursor2);
                        return;
                }
        }
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public final void onLoaderReset(Loader loader) {
        OperationGroupsActivity operationGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Releases the adapter's reference before the loader closes its cursor.
                operationGroupsActivity.groupsAdapter.swapCursor(null);
                return;
            default:
                operationGroupsActivity.descriptionsAdapter.swapCursor(null);
                return;
        }
    }
}
