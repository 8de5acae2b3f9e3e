package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import app.adapters.PickerSectionsAdapter;
import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.PinLockListActivity;

/**
 * Default consultant of the settings (request 105): "Use last consultant" gives RESULT_FIRST_USER, a
 * consultant row RESULT_OK with "vnd.android.cursor.item/Consultants".
 */
public class DefaultConsultantChooserActivity extends PinLockListActivity {

	public PickerSectionsAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with no speciality or mode, unlike the hospital chooser's PickerSectionsAdapter,
		// which takes both.
		adapter = new PickerSectionsAdapter(this);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 2));
	}
}
