package app.logbook.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

/**
 * Turns a row id into a content URI: kind 0 points into operation descriptions, any other kind
 * into operation groups.
 */
public final class UriCursorAdapter extends SimpleCursorAdapter {
    public final int kind;

    public UriCursorAdapter(Context context, String[] strArr, int[] iArr, int i) {
        super(context, android.R.layout.simple_list_item_1, (Cursor) null, strArr, iArr, 0);
        this.kind = i;
    }

    @Override // android.widget.CursorAdapter, android.widget.Adapter
    public Object getItem(int i) {
        switch (this.kind) {
            case 0:
                // For example, row id 12 gives operationDescriptionsUri + "/12".
                return Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + getItemId(i));
            default:
                return Uri.parse(TablesContentProvider.operationGroupUri + "/" + getItemId(i));
        }
    }
}
