/*
 * Lists, in order, the fourteen fields of an entry with a side, and indexes them by display name.
 * Eleven are mandatory with view id 0. The optional op_side group sits between supervision and
 * private. Notes and complications are optional groups at the end.
 */
package app.telterex;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.R;

public abstract class OperationFieldsSide {
	/**
	 * Names are resolved through the application context when the class first loads, so appContext
	 * must be set before any use; the text follows the device language.
	 */
	public final static DisplayField []fields = new DisplayField[] {
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_patient_id), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_patient_age), 0, true),
		new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_operation_date), 0, true),
		new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_supervision), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_side), R.id.group_side, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_private), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_cepod), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_asa_grade), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_operation), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_parts), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_hospital), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_consultant), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_notes), R.id.group_notes, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_complications), R.id.group_complications, false)
	};

	public static final HashMap fieldsByName;
	
	static {
		// This map is filled after the array because static initializers run in text order.
		fieldsByName = new HashMap();
		for (int i=0; i<fields.length; i++) {
			// Keys are localized names: looking up the resolved op_side text returns the entry
			// holding R.id.group_side, and a duplicate name would keep only the later field.
			fieldsByName.put(fields[i].name, fields[i]);
		}
	}

}
