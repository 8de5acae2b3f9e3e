/*
 * Shows a single-column chooser behind the PIN lock. The caller names the column to display in the
 * DisplayColumn extra and hands the whole extras bundle to loader 0, so CursorLoaderCallbacks can
 * build the query and fill the SimpleCursorAdapter. Clicks go to ChooserItemClickListener.
 */
package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.R;

import app.telterex.CursorLoaderCallbacks;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.PinLockListActivity;

public class SimpleParamChooserActivity extends PinLockListActivity {

	public SimpleCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras; a missing bundle makes the next line throw.
		final Bundle extras = getIntent().getExtras();
		final String displayColumn = extras.getString("DisplayColumn");
		final String[] displayColumns = new String[] {displayColumn};
		final int[] displayViews = new int[] {R.id.dialog_listview_text};

		// Starts with no cursor; rows appear once the loader delivers one.
		adapter = new SimpleCursorAdapter(this, R.layout.dialog_listview, null, displayColumns, displayViews, 0);
		setListAdapter(adapter);

		final CursorLoaderCallbacks callbacks = new CursorLoaderCallbacks(adapter, this);
		getLoaderManager().initLoader(0, extras, callbacks);

		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 11));
	}
}
