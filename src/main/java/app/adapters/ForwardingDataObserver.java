/*
 * Passes change and invalidation notices from one section adapter on to its containing
 * SeparatedListAdapter, so a list showing the combined adapter refreshes when any section's data
 * changes. The mode field is stored, but both branches of each switch make the same call, so every
 * mode behaves alike.
 */
package app.adapters;

import android.database.DataSetObserver;

public final class ForwardingDataObserver extends DataSetObserver {
    public final int mode;
    public final SeparatedListAdapter sections;

    public ForwardingDataObserver(SeparatedListAdapter list, int mode) {
        this.mode = mode;
        this.sections = list;
    }

    @Override
    public final void onChanged() {
        switch (this.mode) {
            case 0:
                this.sections.notifyDataSetChanged();
                return;
            default:
                this.sections.notifyDataSetChanged();
                return;
        }
    }

    @Override
    public final void onInvalidated() {
        switch (this.mode) {
            case 0:
                this.sections.notifyDataSetInvalidated();
                return;
            default:
                this.sections.notifyDataSetInvalidated();
                return;
        }
    }
}
