/*
 * Handles taps in the default hospital chooser. Kind 0 serves the sectioned levels list, and any
 * other kind serves the search results list, whose item Uri is returned at once with RESULT_OK. In
 * the levels list, the tapped row's section decides the outcome: end with RESULT_FIRST_USER,
 * return the hospital item, or drill down. Drilling down opens the hospital chooser with request
 * code 100 or the region screen with request code 101, passing the speciality and the tapped item.
 */
package app.logbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import net.lansaria.mobileelogbook.activities.DefaultHospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.HospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.HospitalRegionActivity;
import app.enums.UnboxedEnums;

public final class DefaultHospitalItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final int kind;
    public final DefaultHospitalChooserActivity activity;

    public DefaultHospitalItemClickListener(DefaultHospitalChooserActivity defaultHospitalChooserActivity, int kind) {
        this.kind = kind;
        this.activity = defaultHospitalChooserActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        switch(kind)
        {
        // Kind 0 leaves the switch and continues into the levels handling below.
        case 0:
            break;

        default:
            DefaultHospitalChooserActivity hospitalChooser = activity;
            // The search adapter's item must be a Uri; it is returned unchanged under the
            // hospitals key.
            Uri uri = (Uri)hospitalChooser.searchAdapter.getItem(position);
            Intent result = new Intent();
            result.putExtra("vnd.android.cursor.item/Hospitals", uri);
            hospitalChooser.setResult(Activity.RESULT_OK, result);
            hospitalChooser.finish();
            return;
        }
        DefaultHospitalChooserActivity chooser = activity;
        int rowType = chooser.levelsAdapter.sectionOf(position);
        // Section -1 is mapped to 2, 0 to 3, 1 to 4, 2 to 5 and 3 to 6, and any other section to
        // 1, before going through UnboxedEnums.ordinal.
        int level = UnboxedEnums.ordinal(rowType != -1 ? rowType != 0 ? rowType != 1 ? rowType != 2 ? rowType != 3 ? 1 : 6 : 5 : 4 : 3 : 2);
        switch(level)
        {
        case 1:
        default:
            // A result of 1, or any value not listed, leaves the chooser open with no result.
            break;

        case 2:
            // RESULT_FIRST_USER with no data marks the entry selected from the top row.
            chooser.setResult(Activity.RESULT_FIRST_USER);
            chooser.finish();
            return;

        case 3:
            Intent intent = new Intent();
            intent.putExtra("vnd.android.cursor.item/Hospitals", (Parcelable)chooser.levelsAdapter.getItem(position));
            chooser.setResult(Activity.RESULT_OK, intent);
            chooser.finish();
            break;

        case 4:
            Intent hospitalIntent = new Intent(chooser, HospitalChooserActivity.class);
            hospitalIntent.putExtra("Speciality", chooser.speciality);
            hospitalIntent.putExtra("Region", (Parcelable)chooser.levelsAdapter.getItem(position));
            // Request code 100 marks a hospital picked through a region, and 101 marks a pick that
            // came through the region screen.
            chooser.startActivityForResult(hospitalIntent, 100);
            return;

        case 5:
            Intent regionIntent = new Intent(chooser, HospitalRegionActivity.class);
            String speciality = chooser.speciality;
            regionIntent.putExtra("Speciality", speciality);
            regionIntent.putExtra("Country", (Parcelable)chooser.levelsAdapter.getItem(position));
            chooser.startActivityForResult(regionIntent, 101);
            break;
        }
    }
}
