package net.lansaria.mobileelogbook.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import app.logbook.ui.ChooserSearch;

/**
 * A chooser with a search (extra "Speciality"): the lists to browse (list and click listener kind
 * 0), the hits of a typed search (kind 1; Back shows the lists again), or a picked suggestion,
 * returned at once as resultKey = table/&lt;id&gt;.
 */
public abstract class SearchChooserActivity extends ChooserListActivity {

	/**
	 * Read from the "Speciality" extra in onCreate before createLists, so subclasses can use it in
	 * their selections.
	 */
	public String speciality = null;
	private final Uri table;
	private final String resultKey;

	protected SearchChooserActivity(final Uri table, final String resultKey) {
		this.table = table;
		this.resultKey = resultKey;
	}

	/** Makes the adapters, and starts the loaders, of the lists to browse. */
	protected abstract void createLists();

	/** Restarts the search loader for args {"query": typed text}. */
	protected abstract void search(Bundle args);

	/** The lists to browse (kind 0) or the search hits (kind 1). */
	protected abstract ListAdapter list(int kind);

	/** The click listener of list(kind). */
	protected abstract AdapterView.OnItemClickListener clickListener(int kind);

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");
		// Order matters. The lists exist and kind 0 is shown first, so a search intent handled
		// next can switch to kind 1.
		createLists();
		show(0);
		handleIntent(getIntent());
	}

	/**
	 * The adapter and the listener are changed together, so a click is always read by the listener
	 * that matches the shown list.
	 */
	public final void show(final int kind) {
		setListAdapter(list(kind));
		getListView().setOnItemClickListener(clickListener(kind));
	}

	/**
	 * A later search or suggestion delivered to this running activity is handled like the first
	 * one.
	 */
	@Override
	protected final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	public final void handleIntent(final Intent intent) {
		// A picked suggestion wins over a query. The activity returns its Uri and finishes without
		// showing hits.
		final Uri picked = ChooserSearch.viewedItem(intent, table);
		if (picked != null) {
			setResult(RESULT_OK, new Intent().putExtra(resultKey, picked));
			finish();
			return;
		}
		final Bundle args = ChooserSearch.queryArgs(intent);
		// With neither a suggestion nor a query, the lists stay as they are.
		if (args != null) {
			search(args);
			show(1);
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
		// Identity check, which relies on list(1) returning the same adapter each time.
		if (getListAdapter() == list(1)) {
			show(0);
			return;
		}
		super.onBackPressed();
	}
}
