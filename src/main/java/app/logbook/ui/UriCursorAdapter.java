/*
 * Maps each list row to a content Uri built from its row id: kind 0 under
 * operationDescriptionsUri, and any other kind under operationGroupUri.
 */
package app.logbook.ui;

import android.content.Context;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

public final class UriCursorAdapter extends SimpleCursorAdapter {
    public final int kind;

    public UriCursorAdapter(Context context, String[] from, int[] to, int kind) {
        super(context, android.R.layout.simple_list_item_1, null, from, to, 0);
        this.kind = kind;
    }

    @Override // android.widget.CursorAdapter, android.widget.Adapter
    public Object getItem(int position) {
        switch (this.kind) {
            case 0:
                // getItemId gives the cursor's _id, so with kind 0 a row whose _id is 5 becomes
                // operationDescriptionsUri + "/5".
                return Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + getItemId(position));
            default:
                return Uri.parse(TablesContentProvider.operationGroupUri + "/" + getItemId(position));
        }
    }
}
