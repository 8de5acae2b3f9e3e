/*
 * Lists, in order, the twelve fields of a basic operation entry and indexes them by display name.
 * Ten are mandatory with view id 0; notes and complications are optional and point at their group
 * views.
 */
package app.telterex;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.R;

public abstract class OperationFieldsBasic {

	/**
	 * Names are resolved through the application context when the class first loads, so appContext
	 * must be set before any use; they follow the device language.
	 */
	public final static DisplayField []fields = new DisplayField[] {
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_patient_id), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_patient_age), 0, true),
		new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_operation_date), 0, true),
		new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_supervision), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_private), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_cepod), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_operation), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_parts), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_hospital), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_consultant), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_notes), R.id.group_notes, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_complications), R.id.group_complications, false)
	};

	public static final HashMap fieldsByName;
	
	static {
		fieldsByName = new HashMap();
		for (int i=0; i<fields.length; i++) {
			// Keys are the localized names, so lookups must use the same resolved text; two fields
			// with the same name would leave only the later one.
			fieldsByName.put(fields[i].name, fields[i]);
		}
	}

}
