/*
 * Lists the operations of one group through loader 0, which ChooserLoaderCallbacks builds from the
 * whole intent extras, shows each row's Description, and hands clicks to ChooserItemClickListener
 * kind 9.
 */
package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import net.lansaria.mobileelogbook.R;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.ChooserLoaderCallbacks;
import app.logbook.ui.ItemUriCursorAdapter;
import app.logbook.ui.PinLockListActivity;

/**
 * The operations of one group (request 100, extras "vnd.android.cursor.item/OperationGroup" and
 * "Speciality"). A click returns "vnd.android.cursor.item/OperationDescriptions".
 */
public class OperationDescriptionActivity extends PinLockListActivity {

	public String speciality = null;
	public ItemUriCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");
		adapter = new ItemUriCursorAdapter(this, this, R.layout.dialog_listview, new String[] { "Description" },
				new int[] { R.id.dialog_listview_text }, 4);
		setListAdapter(adapter);
		// initLoader reuses an existing loader 0 after a configuration change instead of querying
		// again.
		getLoaderManager().initLoader(0, getIntent().getExtras(), new ChooserLoaderCallbacks(this));
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 9));
	}
}
