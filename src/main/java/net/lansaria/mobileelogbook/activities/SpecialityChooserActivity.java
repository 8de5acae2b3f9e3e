/*
 * Lists specialities by their LongName column in a PIN-locked chooser. ChooserLoaderCallbacks
 * fills the ItemUriCursorAdapter through loader 0, which is started with no arguments, and
 * ChooserItemClickListener handles the picked row.
 */
package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import net.lansaria.mobileelogbook.R;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.ChooserLoaderCallbacks;
import app.logbook.ui.ItemUriCursorAdapter;
import app.logbook.ui.PinLockListActivity;

public class SpecialityChooserActivity extends PinLockListActivity {

	/**
	 * Null until onCreate runs; set before the loader starts.
	 */
	public ItemUriCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String[] dataColumns = new String[] { "LongName"};
		final int[] toViews = new int[] { R.id.dialog_listview_text};

		adapter = new ItemUriCursorAdapter(this, this, R.layout.dialog_listview,
				dataColumns, toViews, 5);
		setListAdapter(adapter);

		final ChooserLoaderCallbacks callbacks = new ChooserLoaderCallbacks(this);
		getLoaderManager().initLoader(0, null, callbacks);

		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 12));
	}
}
