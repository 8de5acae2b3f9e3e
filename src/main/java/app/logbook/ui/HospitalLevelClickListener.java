/*
 * Routes a tap on the hospital browser. With kind 0, the tapped row's section from levelsAdapter
 * is mapped to a code, and UnboxedEnums.ordinal turns that code into a level. The level then
 * decides whether to return the row as the chosen hospital, open a region's hospitals or open a
 * country's regions; any other level ignores the tap. Any other kind returns the tapped search
 * result's Uri directly. Both return paths set RESULT_OK with the item under
 * "vnd.android.cursor.item/Hospitals" and finish the activity.
 */
package app.logbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import app.enums.UnboxedEnums;
import net.lansaria.mobileelogbook.activities.DisplayHospitalsLevel1Activity;
import net.lansaria.mobileelogbook.activities.HospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.HospitalRegionActivity;

public final class HospitalLevelClickListener implements AdapterView.OnItemClickListener {
    public final DisplayHospitalsLevel1Activity activity;
    public final int kind;

    public HospitalLevelClickListener(DisplayHospitalsLevel1Activity displayHospitalsLevel1Activity, int kind) {
        this.kind = kind;
        this.activity = displayHospitalsLevel1Activity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        int levelCode;
        Intent intent;
        int requestCode;
        DisplayHospitalsLevel1Activity displayHospitalsLevel1Activity = this.activity;
        switch (this.kind) {
            case 0:
                int rowType = displayHospitalsLevel1Activity.levelsAdapter.sectionOf(position);
                // Converts the adapter level into the code UnboxedEnums.ordinal expects: -1 to
                // 2, 0 to 3, 1 to 4, 2 to 5; any other level keeps 1.
                if (rowType == -1) {
                    levelCode = 2;
                } else if (rowType != 0) {
                    levelCode = 1;
                    if (rowType != 1) {
                        if (rowType == 2) {
                            levelCode = 5;
                        }
                    } else {
                        levelCode = 4;
                    }
                } else {
                    levelCode = 3;
                }
                // Example: a row in section 1 gives code 4, and whatever ordinal returns for 4
                // picks the branch below.
                int level = UnboxedEnums.ordinal(levelCode);
                if (level != 2) {
                    if (level != 3) {
                        // Any level other than 2, 3 or 4 returns here, so the tap has no effect.
                        if (level != 4) {
                            return;
                        }
                        intent = new Intent(displayHospitalsLevel1Activity, HospitalRegionActivity.class);
                        intent.putExtra("Speciality", displayHospitalsLevel1Activity.speciality);
                        // Level 4: the item must be Parcelable and is sent as the Country, with
                        // request code 101 marking this result.
                        intent.putExtra("Country", (Parcelable) displayHospitalsLevel1Activity.levelsAdapter.getItem(position));
                        requestCode = 101;
                    } else {
                        intent = new Intent(displayHospitalsLevel1Activity, HospitalChooserActivity.class);
                        intent.putExtra("Speciality", displayHospitalsLevel1Activity.speciality);
                        // Level 3: the item is sent as the Region to the hospital chooser, with
                        // request code 100.
                        intent.putExtra("Region", (Parcelable) displayHospitalsLevel1Activity.levelsAdapter.getItem(position));
                        requestCode = 100;
                    }
                    // Speciality is forwarded unchanged on both drill-down paths.
                    displayHospitalsLevel1Activity.startActivityForResult(intent, requestCode);
                    return;
                }
                // Ordinal 2 means the item is itself the hospital, so it is returned with RESULT_OK
                // and the screen closes.
                Intent intent2 = new Intent();
                intent2.putExtra("vnd.android.cursor.item/Hospitals", (Parcelable) displayHospitalsLevel1Activity.levelsAdapter.getItem(position));
                displayHospitalsLevel1Activity.setResult(Activity.RESULT_OK, intent2);
                displayHospitalsLevel1Activity.finish();
                return;
            default:
                // The search adapter's item is cast to Uri, while level-2 items are sent as a
                // plain Parcelable, so the result extra can carry either type.
                Uri uri = (Uri) displayHospitalsLevel1Activity.searchAdapter.getItem(position);
                Intent intent3 = new Intent();
                intent3.putExtra("vnd.android.cursor.item/Hospitals", uri);
                displayHospitalsLevel1Activity.setResult(Activity.RESULT_OK, intent3);
                displayHospitalsLevel1Activity.finish();
                return;
        }
    }
}
