/*
 * Builds a fixed table of operation display fields from localized strings and indexes them by
 * label. Each entry pairs a label with either a layout group id, which always comes with false, or
 * 0, which always comes with true. Both static fields are filled during class initialization,
 * which reads the application instance, so that instance must be set before the class is first
 * used.
 */
package app.telterex;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.R;

public abstract class OperationFieldTable {

    /**
     * The order is fixed. The complications label appears twice, once with a trailing space, which
     * gives that entry a distinct key in the index.
     */
    public static final DisplayField[] operationFields = {
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_patient_id), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_patient_age), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_operation_date), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_supervision), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_laparoscopy), R.id.group_laparoscopy, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_emergency), R.id.group_emergency, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_timeofday), R.id.group_timeofday, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_fatal), R.id.group_fatal, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_complications) + " ", R.id.group_complications2, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_private), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_cepod), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_asa_grade), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_intraopdetails), R.id.group_intraopdetails, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_operation), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_parts), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_hospital), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_consultant), 0, true),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_notes), R.id.group_notes, false),
            new DisplayField(MobileTelterexApplication.instance.getString(R.string.op_complications), R.id.group_complications, false)
    };

    /**
     * Maps each label to its field; the map is a raw type, so lookups need a cast to DisplayField.
     */
    public static final HashMap operationFieldIndex = new HashMap();

    static {
        // A duplicate label would overwrite the earlier entry, leaving only the later field in the
        // index.
        for (DisplayField operationField : operationFields) {
            operationFieldIndex.put(operationField.name, operationField);
        }
    }
}
