package net.lansaria.mobileelogbook.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import app.logbook.ui.ChooserSearch;
import app.logbook.ui.DiagnosisGroupsAdapter;
import app.logbook.ui.DiagnosisGroupsClickListener;
import app.logbook.ui.DiagnosisGroupsLoaderCallbacks;
import app.logbook.ui.PinLockListActivity;

/**
 * Paediatric primary diagnosis (request 110, extra "Speciality"): the diagnosis groups, then the
 * diagnoses of a group, or a search. Returns "vnd.android.cursor.item/OperationDiagnosis".
 */
public class DiagnosisGroupsActivity extends PinLockListActivity {

	public String speciality = null;
	public DiagnosisGroupsAdapter groupsAdapter = null;
	public DiagnosisGroupsAdapter searchAdapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");
		groupsAdapter = new DiagnosisGroupsAdapter(this, this, new String[] { "Name" }, new int[] { android.R.id.text1 }, 0);
		searchAdapter = new DiagnosisGroupsAdapter(this, this, new String[] { "Name" }, new int[] { android.R.id.text1 }, 1);
		getLoaderManager().initLoader(0, null, new DiagnosisGroupsLoaderCallbacks(this, 0));
		showGroups();
		handleIntent(getIntent());
	}

	public final void showGroups() {
		setListAdapter(groupsAdapter);
		getListView().setOnItemClickListener(new DiagnosisGroupsClickListener(this, 0));
	}

	@Override
	protected final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	public final void handleIntent(final Intent intent) {
		final Uri picked = ChooserSearch.viewedItem(intent, TablesContentProvider.operationDiagnosisUri);
		if (picked != null) {
			setResult(RESULT_OK, new Intent().putExtra("vnd.android.cursor.item/OperationDiagnosis", picked));
			finish();
			return;
		}
		final Bundle args = ChooserSearch.queryArgs(intent);
		if (args != null) {
			getLoaderManager().restartLoader(1, args, new DiagnosisGroupsLoaderCallbacks(this, 1));
			setListAdapter(searchAdapter);
			getListView().setOnItemClickListener(new DiagnosisGroupsClickListener(this, 1));
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The diagnosis picked in a group goes back to the form.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		ChooserSearch.addSearchItem(menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == ChooserSearch.MENU_SEARCH) {
			return onSearchRequested();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onBackPressed() {
		if (getListAdapter() == searchAdapter) {
			showGroups();
			return;
		}
		super.onBackPressed();
	}
}
