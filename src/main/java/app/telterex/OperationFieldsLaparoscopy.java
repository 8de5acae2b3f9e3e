/*
 * Lists, in order, the fifteen fields of a laparoscopy entry and indexes them by display name.
 * Eleven are mandatory with view id 0. op_laparoscopy, op_primarydiagnosis, notes and
 * complications are optional and point at group views; the first two sit between ASA grade and
 * operation.
 */
package app.telterex;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.R;

public abstract class OperationFieldsLaparoscopy {

	/**
	 * Names are resolved through the application context when the class first loads, so appContext
	 * must be set before any use; the text follows the device language.
	 */
	public final static DisplayField []fields = new DisplayField[] {
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_patient_id), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_patient_age), 0, true),
		new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_operation_date), 0, true),
		new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_supervision), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_private), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_cepod), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_asa_grade), 0, true),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_laparoscopy), R.id.group_laparoscopy, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_primarydiagnosis), R.id.group_primarydiagnosis, false),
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
			// Keys are localized names: looking up the resolved op_notes text returns the entry
			// holding R.id.group_notes, and a duplicate name would keep only the later field.
			fieldsByName.put(fields[i].name, fields[i]);
		}
	}

}
