/*
 * Builds the smaller part field table, indexed by label: the operation table's labels minus
 * laparoscopy, emergency, time of day, fatal, the spaced complications entry and intraoperative
 * details. It is filled during class initialization and reads the application instance, so that
 * instance must exist before first use.
 */
package app.telterex;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.R;

public abstract class PartFieldTable {
    /**
     * Thirteen entries; only notes and complications carry a group id with false, and all others
     * use 0 with true.
     */
    public static final DisplayField[] partFields = {
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_patient_id), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_patient_age), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_operation_date), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_supervision), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_private), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_cepod), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_asa_grade), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_operation), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_parts), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_hospital), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_consultant), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_notes), R.id.group_notes, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_complications), R.id.group_complications, false)
    };

    /**
     * Keyed by label and filled by the static block below, so it is complete once the class is
     * initialized.
     */
    public static final HashMap partFieldIndex = new HashMap();

    static {
        // If two labels resolved to the same text, the later field would replace the earlier one.
        for (DisplayField partField : partFields) {
            partFieldIndex.put(partField.name, partField);
        }
    }
}
