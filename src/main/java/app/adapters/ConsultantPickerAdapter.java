package app.adapters;

import android.app.Activity;

import app.logbook.ui.DisplayFieldsAdapter;

/**
 * Picker list built from sections. The order of the array passed to addSections is the display
 * order.
 */
public final class ConsultantPickerAdapter extends ListHost {
    public ConsultantPickerAdapter(Activity a) {
        super(a);
        DisplayFieldsAdapter lastConsultantAdapter = new DisplayFieldsAdapter((ListHost) this, a, new String[]{"Use last consultant"}, 1);
        Activity activity = a;
        addSections(new AdapterSource[]{lastConsultantAdapter, new ConsultantAdapter(activity, new String[]{"DisplayString"}, new int[]{16908308})});
    }

    /**
     * Country 1 gets favourites, regions and other countries only. Any other country adds a "Use
     * last hospital" row first.
     */
    public ConsultantPickerAdapter(Activity a, String speciality, int country) {
        super(a);
        if (country == 1) {
            // Loader ids 0, 1 (used inside RegionAdapter) and 2 must differ, since all three
            // sections share the activity's LoaderManager.
            SpecialityCursorAdapter spCursorAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{16908308}, speciality, 0, 0);
            RegionAdapter regionAdapter = new RegionAdapter(a, new String[]{"Name"}, new int[]{16908308}, speciality);
            SpecialityCursorAdapter spRegionCursorAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{16908308}, speciality, 2, 1);
            addSections(new AdapterSource[]{spCursorAdapter, regionAdapter, spRegionCursorAdapter});
            return;
        }
        DisplayFieldsAdapter useLastHosp = new DisplayFieldsAdapter((ListHost) this, a, new String[]{"Use last hospital"}, 2);
        SpecialityCursorAdapter spFavsCursorAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{16908308}, speciality, 0, 0);
        RegionAdapter regionAdapter = new RegionAdapter(a, new String[]{"Name"}, new int[]{16908308}, speciality);
        SpecialityCursorAdapter spRegionCursorAdapter = new SpecialityCursorAdapter(a, new String[]{"Name"}, new int[]{16908308}, speciality, 2, 1);
        addSections(new AdapterSource[]{useLastHosp, spFavsCursorAdapter, regionAdapter, spRegionCursorAdapter});
    }
}
