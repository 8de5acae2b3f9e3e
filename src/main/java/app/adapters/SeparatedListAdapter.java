/*
 * Flattens several adapters into one list in which each section is a header row followed by that
 * adapter's rows. Sections keep their insertion order in adaptersByHeader, and headerAdapter holds
 * the same headers in the same order to draw the header rows. Each position method walks the
 * sections, subtracting each header-plus-rows count until the position falls inside one. A
 * ForwardingDataObserver on every section adapter turns changes in a section into changes of this
 * adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.LinkedHashMap;

import net.lansaria.mobileelogbook.R;

public abstract class SeparatedListAdapter extends BaseAdapter {
    /**
     * Keyed by header text, so headers must be distinct. A repeated header replaces the earlier
     * adapter while headerAdapter still gains an entry, and the two then stop lining up.
     */
    public final LinkedHashMap<String, Adapter> adaptersByHeader = new LinkedHashMap();
    public final ArrayAdapter<String> headerAdapter;

    /**
     * Returns the section index of an item row, or -1 for a header or a position past the end.
     * With sections of 3 and 2 rows, position 4 is the second header and gives -1, while position
     * 5 gives 1.
     */
    public final int sectionOf(int Position) {
        int i = 0;
        for (String header : this.adaptersByHeader.keySet()) {
            int size = this.adaptersByHeader.get(header).getCount() + 1;
            if (Position == 0) {
                return -1;
            }
            if (Position < size) {
                return i;
            }
            Position -= size;
            i++;
        }
        return -1;
    }

    public final Adapter getThirdSectionAdapter() {
        // Looks up the adapter under the third header. With fewer than three sections,
        // ArrayAdapter.getItem throws IndexOutOfBoundsException.
        return this.adaptersByHeader.get(this.headerAdapter.getItem(2));
    }

    public SeparatedListAdapter(Context context) {
        this.headerAdapter = new ArrayAdapter(context, R.layout.separated_list_header);
    }

    public final void addSectionsWithHeaders(String[] headers, Adapter[] adapters) {
        if (headers.length != adapters.length) {
            throw new IllegalArgumentException("Headers and adapters are inconsistent");
        }
        int i = 0;
        while (i < headers.length) {
            this.headerAdapter.add(headers[i]);
            this.adaptersByHeader.put(headers[i], adapters[i]);
            adapters[i].registerDataSetObserver(new ForwardingDataObserver(this, 0));
            i++;
        }
    }

    public final void addSections(AdapterSource[] specs) {
        int i = 0;
        while (i < specs.length) {
            this.headerAdapter.add(specs[i].title());
            this.adaptersByHeader.put(specs[i].title(), specs[i].adapter());
            specs[i].adapter().registerDataSetObserver(new ForwardingDataObserver(this, 1));
            i++;
        }
    }

    @Override
    public final int getCount() {
        // Each section counts its rows plus one header, so sections of 3 and 2 rows give 7.
        Iterator iterator = this.adaptersByHeader.values().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            count += ((Adapter) iterator.next()).getCount() + 1;
        }
        return count;
    }

    @Override
    public final Object getItem(int Position) {
        for (String header : this.adaptersByHeader.keySet()) {
            Adapter adapter = this.adaptersByHeader.get(header);
            int size = adapter.getCount() + 1;
            if (Position == 0) {
                return header;
            }
            if (Position < size) {
                return adapter.getItem(Position - 1);
            }
            Position -= size;
        }
        return null;
    }

    @Override
    public final long getItemId(int Position) {
        // Ids are simply positions, so they do not stay fixed when the data changes.
        return (long) Position;
    }

    @Override
    public final int getItemViewType(int Position) {
        int typeOffset = 1;
        for (String header : this.adaptersByHeader.keySet()) {
            Adapter adapter = this.adaptersByHeader.get(header);
            int size = adapter.getCount() + 1;
            if (Position == 0) {
                return 0;
            }
            if (Position < size) {
                return adapter.getItemViewType(Position - 1) + typeOffset;
            }
            Position -= size;
            typeOffset += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public final View getView(int Position, View convertView, ViewGroup parent) {
        int i = 0;
        for (String header : this.adaptersByHeader.keySet()) {
            Adapter adapter = this.adaptersByHeader.get(header);
            int size = adapter.getCount() + 1;
            if (Position == 0) {
                // The header view comes from headerAdapter at the section index, which lines up
                // because both structures are filled in the same order.
                return this.headerAdapter.getView(i, convertView, parent);
            }
            if (Position < size) {
                return adapter.getView(Position - 1, convertView, parent);
            }
            Position -= size;
            i++;
        }
        return null;
    }

    @Override
    public final int getViewTypeCount() {
        int count = 1;
        for (Adapter adapter : this.adaptersByHeader.values()) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public final boolean isEnabled(int Position) {
        // Headers, which have type 0, cannot be selected.
        return getItemViewType(Position) != 0;
    }
}
