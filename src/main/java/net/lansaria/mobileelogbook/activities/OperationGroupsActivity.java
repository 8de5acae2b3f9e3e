package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import app.adapters.MainMenuAdapter;
import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.OperationGroupsLoaderCallbacks;
import app.logbook.ui.UriCursorAdapter;

/**
 * The operations and groups of one body region (request 100, extras
 * "vnd.android.cursor.item/OperationBodyRegion" and "Speciality"): an operation is returned, a group
 * opens its operations, whose choice is passed back.
 */
public class OperationGroupsActivity extends ChooserListActivity {

	public String speciality = null;
	public UriCursorAdapter groupsAdapter = null;
	public UriCursorAdapter descriptionsAdapter = null;
	public MainMenuAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");
		// Entry type 1 is the "Groups" section and 0 the "Operations" section.
		groupsAdapter = new UriCursorAdapter(this, new String[] { "Name" }, new int[] { android.R.id.text1 }, 1);
		descriptionsAdapter = new UriCursorAdapter(this, new String[] { "Description" }, new int[] { android.R.id.text1 }, 0);
		// Sections "Operations" (entry type 0) and "Groups" (entry type 1).
		adapter = new MainMenuAdapter(this, descriptionsAdapter, groupsAdapter, 0);
		setListAdapter(adapter);

		final Bundle extras = getIntent().getExtras();
		// Loaders 0 and 1 share the same extras and differ only in the kind passed to their
		// callbacks.
		getLoaderManager().initLoader(0, extras, new OperationGroupsLoaderCallbacks(this, 0));
		getLoaderManager().initLoader(1, extras, new OperationGroupsLoaderCallbacks(this, 1));

		// Kind 10: an operation is returned. A group opens request 100, whose choice
		// ChooserListActivity passes back.
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 10));
	}
}
