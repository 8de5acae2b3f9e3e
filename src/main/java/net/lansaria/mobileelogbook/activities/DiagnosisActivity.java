/*
 * Shows the diagnoses of one group. The intent's extras go unchanged to ChooserLoaderCallbacks as
 * loader 0's arguments, so that callback builds the query, and a click goes to
 * ChooserItemClickListener kind 3.
 */
package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import net.lansaria.mobileelogbook.R;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.ChooserLoaderCallbacks;
import app.logbook.ui.ItemUriCursorAdapter;
import app.logbook.ui.PinLockListActivity;

/**
 * The diagnoses of one group (request 100, extra "vnd.android.cursor.item/OperationDiagnosisGroups").
 * A click returns "vnd.android.cursor.item/OperationDiagnosis".
 */
public class DiagnosisActivity extends PinLockListActivity {

	public ItemUriCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ItemUriCursorAdapter(this, this, R.layout.dialog_listview, new String[] { "Name" },
				new int[] { R.id.dialog_listview_text }, 1);
		setListAdapter(adapter);
		// Passes the whole extras Bundle, group Uri included, as the loader arguments; on
		// re-creation initLoader keeps the loader that already exists.
		getLoaderManager().initLoader(0, getIntent().getExtras(), new ChooserLoaderCallbacks(this));
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 3));
	}
}
