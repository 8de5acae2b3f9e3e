package app.logbook.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import app.enums.UnboxedEnums;
import net.lansaria.mobileelogbook.activities.DisplayHospitalsLevel1Activity;
import net.lansaria.mobileelogbook.activities.HospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.HospitalRegionActivity;

/**
 * Kind 0 moves one step down the hospital hierarchy for the clicked level; other kinds return a
 * search hit directly.
 */
public final class HospitalLevelClickListener implements AdapterView.OnItemClickListener {
    public final DisplayHospitalsLevel1Activity activity;
    public final int kind;

    public HospitalLevelClickListener(DisplayHospitalsLevel1Activity displayHospitalsLevel1Activity, int i) {
        this.kind = i;
        this.activity = displayHospitalsLevel1Activity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        int i2;
        Intent intent;
        int requestCode;
        DisplayHospitalsLevel1Activity displayHospitalsLevel1Activity = this.activity;
        switch (this.kind) {
            case 0:
                int i3 = displayHospitalsLevel1Activity.levelsAdapter.sectionOf(i);
                // Converts the adapter level into the code UnboxedEnums.ordinal expects: -1 to
                // 2, 0 to 3, 1 to 4, 2 to 5; any other level keeps 1.
                if (i3 == -1) {
                    i2 = 2;
                } else if (i3 != 0) {
                    i2 = 1;
                    if (i3 != 1) {
                        if (i3 == 2) {
                            i2 = 5;
                        }
                    } else {
                        i2 = 4;
                    }
                } else {
                    i2 = 3;
                }
                int c2 = UnboxedEnums.ordinal(i2);
                if (c2 != 2) {
                    if (c2 != 3) {
                        if (c2 != 4) {
                            // Ordinals other than 2, 3 and 4 make the click do nothing.
                            return;
                        }
                        intent = new Intent(displayHospitalsLevel1Activity, HospitalRegionActivity.class);
                        intent.putExtra("Speciality", displayHospitalsLevel1Activity.speciality);
                        intent.putExtra("Country", (Parcelable) displayHospitalsLevel1Activity.levelsAdapter.getItem(i));
                        // Request codes 101 for region and 100 for chooser must match the
                        // activity's result handling.
                        requestCode = 101;
                    } else {
                        intent = new Intent(displayHospitalsLevel1Activity, HospitalChooserActivity.class);
                        intent.putExtra("Speciality", displayHospitalsLevel1Activity.speciality);
                        intent.putExtra("Region", (Parcelable) displayHospitalsLevel1Activity.levelsAdapter.getItem(i));
                        requestCode = 100;
                    }
                    displayHospitalsLevel1Activity.startActivityForResult(intent, requestCode);
                    return;
                }
                // Ordinal 2 means the item is itself the hospital, so it is returned with -1
                // (RESULT_OK) and the screen closes.
                Intent intent2 = new Intent();
                intent2.putExtra("vnd.android.cursor.item/Hospitals", (Parcelable) displayHospitalsLevel1Activity.levelsAdapter.getItem(i));
                displayHospitalsLevel1Activity.setResult(-1, intent2);
                displayHospitalsLevel1Activity.finish();
                return;
            default:
                Uri uri = (Uri) displayHospitalsLevel1Activity.searchAdapter.getItem(i);
                Intent intent3 = new Intent();
                intent3.putExtra("vnd.android.cursor.item/Hospitals", uri);
                displayHospitalsLevel1Activity.setResult(-1, intent3);
                displayHospitalsLevel1Activity.finish();
                return;
        }
    }
}
