/*
 * Fills the search chooser's two lists for operation diagnoses. createLists makes one adapter for
 * the groups and one for the search hits, then starts loader 0 for the groups. search restarts
 * loader 1 with the query Bundle. Each DiagnosisGroupsLoaderCallbacks gets the same kind number, 0
 * or 1, as one of the two adapters.
 */
package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import app.logbook.ui.DiagnosisGroupsAdapter;
import app.logbook.ui.DiagnosisGroupsClickListener;
import app.logbook.ui.DiagnosisGroupsLoaderCallbacks;

/**
 * Paediatric primary diagnosis (request 110, extra "Speciality"): the diagnosis groups, then the
 * diagnoses of a group, or a search. Returns "vnd.android.cursor.item/OperationDiagnosis".
 */
public class DiagnosisGroupsActivity extends SearchChooserActivity {

	public DiagnosisGroupsAdapter groupsAdapter = null;
	public DiagnosisGroupsAdapter searchAdapter = null;

	public DiagnosisGroupsActivity() {
		// A suggestion picked from the search is matched against operationDiagnosisUri and
		// returned at once under this key.
		super(TablesContentProvider.operationDiagnosisUri, "vnd.android.cursor.item/OperationDiagnosis");
	}

	@Override
	protected final void createLists() {
		groupsAdapter = new DiagnosisGroupsAdapter(this, this, new String[] { "Name" }, new int[] { android.R.id.text1 }, 0);
		searchAdapter = new DiagnosisGroupsAdapter(this, this, new String[] { "Name" }, new int[] { android.R.id.text1 }, 1);
		// Only the groups loader starts here; loader 1 waits for the first search.
		getLoaderManager().initLoader(0, null, new DiagnosisGroupsLoaderCallbacks(this, 0));
	}

	@Override
	protected final void search(final Bundle args) {
		getLoaderManager().restartLoader(1, args, new DiagnosisGroupsLoaderCallbacks(this, 1));
	}

	@Override
	protected final ListAdapter list(final int kind) {
		// Any kind other than 0 gives searchAdapter, and onBackPressed compares the shown adapter
		// with list(1), so both fields must keep the same objects once created.
		return kind == 0 ? groupsAdapter : searchAdapter;
	}

	@Override
	protected final AdapterView.OnItemClickListener clickListener(final int kind) {
		return new DiagnosisGroupsClickListener(this, kind);
	}
}
