/*
 * Shows consultants as a one-line list backed by a cursor that the activity's LoaderManager fills
 * in the background. The constructor starts loader 0 with this adapter as its callbacks.
 * onCreateLoader queries the consultants provider, onLoadFinished swaps the result in, and
 * onLoaderReset drops it. As an AdapterSource it can become a titled section of a
 * SeparatedListAdapter.
 */
package app.adapters;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Adapter;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

public final class ConsultantAdapter extends SimpleCursorAdapter implements LoaderManager.LoaderCallbacks, AdapterSource {
    public Activity activity = null;

    public ConsultantAdapter(Activity a, String[] from, int[] to) {
        // The cursor starts as null, so the list is empty until the first load finishes.
        super(a, android.R.layout.simple_list_item_1, null, from, to, 0);
        this.activity = a;
        this.activity.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final Adapter adapter() {
        return this;
    }

    @Override
    public final String title() {
        return "Consultants";
    }

    @Override
    public final Object getItem(int Position) {
        // Items are content URIs rather than rows: row id 12 gives consultantsUri followed by
        // "/12".
        return Uri.parse(UserSettingsContentProvider.consultantsUri + "/" + getItemId(Position));
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        Uri baseUri = UserSettingsContentProvider.consultantsUri;
        // Only rows whose Hidden column equals 0 are loaded, sorted by DisplayOrder and then by
        // DisplayString.
        return new CursorLoader(this.activity, baseUri, new String[]{"_id", "DisplayString"}, "Hidden=?", new String[]{"0"}, "DisplayOrder, DisplayString");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        swapCursor((Cursor) data);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        swapCursor(null);
    }
}
