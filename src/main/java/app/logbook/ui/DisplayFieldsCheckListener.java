/*
 * Toggles whether a display field is hidden when its checkbox is tapped, using the DisplayField
 * that DisplayFieldsAdapter stored as the view's tag.
 */
package app.logbook.ui;

import android.view.View;

import app.telterex.DisplayField;
import net.lansaria.mobileelogbook.activities.DisplayFieldsActivity;

public final class DisplayFieldsCheckListener implements View.OnClickListener {
    public final DisplayFieldsAdapter owner;

    public DisplayFieldsCheckListener(DisplayFieldsAdapter displayFieldsAdapter) {
        this.owner = displayFieldsAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DisplayField displayField = (DisplayField) view.getTag();
        // Mandatory fields are ignored, matching their disabled checkbox.
        if (!displayField.mandatory) {
            DisplayFieldsAdapter displayFieldsAdapter = this.owner;
            // Removes the name if it is present and adds it if it is absent, then redraws the
            // activity's list so every checkbox reflects the updated set.
            if (((DisplayFieldsActivity) displayFieldsAdapter.owner).hiddenFields.contains(displayField.name)) {
                ((DisplayFieldsActivity) displayFieldsAdapter.owner).hiddenFields.remove(displayField.name);
            } else {
                ((DisplayFieldsActivity) displayFieldsAdapter.owner).hiddenFields.add(displayField.name);
            }
            ((DisplayFieldsActivity) displayFieldsAdapter.owner).adapter.notifyDataSetChanged();
        }
    }
}
