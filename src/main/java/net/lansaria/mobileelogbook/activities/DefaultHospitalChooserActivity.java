package net.lansaria.mobileelogbook.activities;

import android.widget.AdapterView;

import app.logbook.ui.DefaultHospitalItemClickListener;

/**
 * Default hospital of the settings (request 102, extra "Speciality"): the hospital chooser of the
 * forms with "Use last hospital" first, which gives RESULT_FIRST_USER; a favourite, a search hit or a
 * hospital picked through a region or a country gives RESULT_OK with
 * "vnd.android.cursor.item/Hospitals".
 */
public class DefaultHospitalChooserActivity extends DisplayHospitalsLevel1Activity {

	/**
	 * The search kind is 0 here, against 2 in the form chooser, for the search hits' adapter and
	 * loader.
	 */
	public DefaultHospitalChooserActivity() {
		// Any mode but 1 puts the "Use last hospital" section first; its sections use loaders 0-2.
		super(0, 0);
	}

	@Override
	protected final AdapterView.OnItemClickListener clickListener(final int kind) {
		// Replaces the form chooser's HospitalLevelClickListener.
		return new DefaultHospitalItemClickListener(this, kind);
	}
}
