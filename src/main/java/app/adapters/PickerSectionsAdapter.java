/*
 * Builds a sectioned chooser list by handing SeparatedListAdapter.addSections an array of section
 * adapters, which are shown in array order. The one-argument constructor makes a consultant list
 * under a single "Use last consultant" row. The three-argument one makes hospital lists filtered
 * by the given speciality.
 */
package app.adapters;

import android.app.Activity;

import app.logbook.ui.DisplayFieldsAdapter;

public final class PickerSectionsAdapter extends SeparatedListAdapter {
    public PickerSectionsAdapter(Activity a) {
        super(a);
        // The trailing 1 here and the 2 given to the "Use last hospital" row are all that set the
        // two single-row adapters apart, besides their labels.
        DisplayFieldsAdapter lastConsultantAdapter = new DisplayFieldsAdapter(this, a, new String[]{"Use last consultant"}, 1);
        addSections(new AdapterSource[]{lastConsultantAdapter, new ConsultantAdapter(a, new String[]{"DisplayString"}, new int[]{android.R.id.text1})});
    }

    /**
     * Mode 1 gets favourites, regions and other countries only. Any other mode adds a "Use last
     * hospital" row first.
     */
    public PickerSectionsAdapter(Activity a, String speciality, int mode) {
        super(a);
        // Mode 1 returns right after adding its three sections. Only the other modes reach the
        // code below, which builds the same three lists with the extra row placed first.
        if (mode == 1) {
            // Favourites and other countries use the same adapter class. Only the last two
            // arguments tell them apart: 0, 0 here and 2, 1 for countries.
            SpecialityCursorAdapter favouritesAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{android.R.id.text1}, speciality, 0, 0);
            RegionAdapter regionAdapter = new RegionAdapter(a, new String[]{"Name"}, new int[]{android.R.id.text1}, speciality);
            SpecialityCursorAdapter countriesAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{android.R.id.text1}, speciality, 2, 1);
            addSections(new AdapterSource[]{favouritesAdapter, regionAdapter, countriesAdapter});
            return;
        }
        DisplayFieldsAdapter useLastHosp = new DisplayFieldsAdapter(this, a, new String[]{"Use last hospital"}, 2);
        SpecialityCursorAdapter favouritesAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{android.R.id.text1}, speciality, 0, 0);
        RegionAdapter regionAdapter = new RegionAdapter(a, new String[]{"Name"}, new int[]{android.R.id.text1}, speciality);
        SpecialityCursorAdapter countriesAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{android.R.id.text1}, speciality, 2, 1);
        addSections(new AdapterSource[]{useLastHosp, favouritesAdapter, regionAdapter, countriesAdapter});
    }
}
