/*
 * Handles taps on a list in OperationsLevel1Activity, and the type field decides which of the
 * activity's adapters supplies the tapped entry. For type 0, the entry's kind from
 * operationsAdapter picks the path. Kind 1 opens OperationBodyRegionsActivity for a result,
 * passing the speciality and the entry. Kind 0 returns the entry to the caller and finishes. Any
 * other type returns the Uri from descriptionsAdapter in the same way, under the same extra key.
 */
package app.logbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import net.lansaria.mobileelogbook.activities.OperationBodyRegionsActivity;
import net.lansaria.mobileelogbook.activities.OperationsLevel1Activity;

public final class OperationItemClickListener implements AdapterView.OnItemClickListener {

    public final OperationsLevel1Activity activity;
    /**
     * Not final and read on every click, so changing it switches the listener between the two
     * adapters without building a new one.
     */
    public int type;

    public OperationItemClickListener(final OperationsLevel1Activity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    // Any type other than 1 is treated as 0.
    public OperationItemClickListener(final OperationsLevel1Activity activity, final int type, final int unused) {
        this(activity, type == 1 ? 1 : 0);
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Uri operation;
        final Intent bodyRegion;
        final Intent intent;
        switch(this.type) {
        case 0:
            // Kinds other than 0 and 1 fall through both cases, so the tap does nothing.
            switch (this.activity.operationsAdapter.getItemKind(position)) {
            case 1:
                bodyRegion = new Intent(this.activity, OperationBodyRegionsActivity.class);
                bodyRegion.putExtra("Speciality", this.activity.speciality);
                // The cast throws ClassCastException if the adapter's item at this position is not
                // Parcelable.
                bodyRegion.putExtra("OGM", (Parcelable) this.activity.operationsAdapter.getItem(position));
                // The body-regions screen reports back through the activity's result callback with
                // request code 100, and this activity stays open.
                this.activity.startActivityForResult(bodyRegion, 100);
                break;
            case 0:
                intent = new Intent();
                intent.putExtra("vnd.android.cursor.item/OperationDescriptions", (Parcelable) this.activity.operationsAdapter.getItem(position));
                this.activity.setResult(Activity.RESULT_OK, intent);
                this.activity.finish();
                break;
            }
            break;
        default:
            // The descriptions adapter's items must be Uri objects, or the cast fails here.
            operation = (Uri) this.activity.descriptionsAdapter.getItem(position);
            intent = new Intent();
            intent.putExtra("vnd.android.cursor.item/OperationDescriptions", operation);
            this.activity.setResult(Activity.RESULT_OK, intent);
            this.activity.finish();
            break;
        }
    }

}
