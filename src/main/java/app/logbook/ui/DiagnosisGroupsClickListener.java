/*
 * Handles taps on the diagnosis lists in one of two ways chosen by kind. Kind 0 opens
 * DiagnosisActivity for the tapped group and waits for its result. Any other kind hands the tapped
 * search hit back to the caller and closes the screen. Both paths rely on the activity's adapters
 * returning a Uri from getItem.
 */
package app.logbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import net.lansaria.mobileelogbook.activities.DiagnosisActivity;
import net.lansaria.mobileelogbook.activities.DiagnosisGroupsActivity;

public final class DiagnosisGroupsClickListener implements AdapterView.OnItemClickListener {
    public final DiagnosisGroupsActivity activity;
    public final int kind;

    public DiagnosisGroupsClickListener(DiagnosisGroupsActivity diagnosisGroupsActivity, int kind) {
        this.kind = kind;
        this.activity = diagnosisGroupsActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        DiagnosisGroupsActivity diagnosisGroupsActivity = this.activity;
        switch (this.kind) {
            case 0:
                Uri uri = (Uri) diagnosisGroupsActivity.groupsAdapter.getItem(position);
                Intent intent = new Intent(diagnosisGroupsActivity, DiagnosisActivity.class);
                intent.putExtra("vnd.android.cursor.item/OperationDiagnosisGroups", uri);
                // Request code 100 identifies this launch when its result comes back to the
                // activity.
                diagnosisGroupsActivity.startActivityForResult(intent, 100);
                return;
            default:
                Uri uri2 = (Uri) diagnosisGroupsActivity.searchAdapter.getItem(position);
                Intent intent2 = new Intent();
                intent2.putExtra("vnd.android.cursor.item/OperationDiagnosis", uri2);
                // RESULT_OK followed by finish returns the chosen diagnosis Uri to whichever
                // activity started this one for a result.
                diagnosisGroupsActivity.setResult(Activity.RESULT_OK, intent2);
                diagnosisGroupsActivity.finish();
                return;
        }
    }
}
