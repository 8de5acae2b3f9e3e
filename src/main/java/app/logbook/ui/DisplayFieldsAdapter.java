/*
 * Supplies list rows for display-field settings and for plain string lists. Kind 0 builds its own
 * checkbox rows from DisplayField items. A box is ticked unless the field's name is in the owning
 * activity's hiddenFields, and mandatory fields are locked on. DisplayFieldsCheckListener flips
 * that set when a box is tapped. Other kinds fall through to ArrayAdapter's stock text rows, and
 * the AdapterSource methods expose the adapter itself with an empty title.
 */
package app.logbook.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.adapters.AdapterSource;
import app.adapters.SeparatedListAdapter;
import app.telterex.DisplayField;
import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.DisplayFieldsActivity;

/**
 * Kind 0 shows checkable display fields and needs a DisplayFieldsActivity owner; other kinds are
 * plain text lists whose owner is a SeparatedListAdapter.
 */
public final class DisplayFieldsAdapter extends ArrayAdapter implements AdapterSource {
    public final Object owner;
    public final int kind;

    public DisplayFieldsAdapter(DisplayFieldsActivity displayFieldsActivity, Context context, DisplayField[] displayFieldArr) {
        // Resource 0 is passed because kind 0 never lets ArrayAdapter inflate a row; getView
        // inflates checkable_list itself.
        super(context, 0, displayFieldArr);
        this.kind = 0;
        this.owner = displayFieldsActivity;
    }

    public DisplayFieldsAdapter(SeparatedListAdapter list, Context context, String[] items, int kind) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
        this.kind = kind;
        this.owner = list;
    }

    @Override // app.adapters.AdapterSource
    public Adapter adapter() {
        return this;
    }

    @Override // app.adapters.AdapterSource
    public String title() {
        return "";
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter, android.widget.BaseAdapter
    public View getView(int position, View view, ViewGroup viewGroup) {
        switch (this.kind) {
            case 0:
                if (view == null) {
                    view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.checkable_list, null);
                    ((CheckBox) view.findViewById(R.id.checkBox)).setOnClickListener(new DisplayFieldsCheckListener(this));
                }
                DisplayField displayField = (DisplayField) getItem(position);
                TextView textView = (TextView) view.findViewById(R.id.textview);
                if (textView != null) {
                    textView.setText(displayField.name);
                }
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                if (checkBox != null) {
                    checkBox.setTag(displayField);
                    // Mandatory fields always show checked and cannot be toggled; hiddenFields
                    // only matters for optional fields.
                    if (displayField.mandatory) {
                        checkBox.setEnabled(false);
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setEnabled(true);
                        checkBox.setChecked(!((DisplayFieldsActivity) this.owner).hiddenFields.contains(displayField.name));
                    }
                }
                return view;
            default:
                return super.getView(position, view, viewGroup);
        }
    }
}
