/*
 * Lists, in order, the eighteen fields of a surgical entry and indexes them by display name.
 * Eleven are mandatory with view id 0. Five optional checkbox fields sit between ASA grade and
 * operation: op_microscope, op_endoscope, op_imageguidance, op_spinalfixation and
 * op_minimalaccess. Notes and complications are optional groups at the end.
 */
package app.telterex;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.R;

public abstract class OperationFieldsSurgical {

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
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_microscope), R.id.cb_microscope, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_endoscope), R.id.cb_endoscope, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_imageguidance), R.id.cb_image_guidance, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_spinalfixation), R.id.cb_spinal_fixation, false),
        new DisplayField(MobileTelterexApplication.appContext.getString(R.string.op_minimalaccess), R.id.cb_minimal_access, false),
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
			// Keys are localized names: looking up the resolved op_endoscope text returns the
			// entry holding R.id.cb_endoscope, and a duplicate name would keep only the later
			// field.
			fieldsByName.put(fields[i].name, fields[i]);
		}
	}

}
