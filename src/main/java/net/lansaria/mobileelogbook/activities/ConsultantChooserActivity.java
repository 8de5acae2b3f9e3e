package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import app.adapters.ConsultantAdapter;
import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.PinLockListActivity;

/**
 * Plain list of the visible consultants (request 105 of the operation forms). A click returns
 * "vnd.android.cursor.item/Consultants" = consultantsUri/&lt;row id&gt;.
 */
public class ConsultantChooserActivity extends PinLockListActivity {

	public ConsultantAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts loader 0 itself.
		adapter = new ConsultantAdapter(this, new String[] { "DisplayString" }, new int[] { android.R.id.text1 });
		setListAdapter(adapter);
		// Each chooser passes its own kind: 0 here, 1 for countries, 2 for the default consultant.
		// No two screens share a number.
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 0));
	}
}
