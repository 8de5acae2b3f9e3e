package net.lansaria.mobileelogbook.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import app.adapters.ConsultantPickerAdapter;
import app.logbook.ui.ChooserLoaderCallbacks;
import app.logbook.ui.ChooserSearch;
import app.logbook.ui.HospitalLevelClickListener;
import app.logbook.ui.ItemUriCursorAdapter;
import app.logbook.ui.PinLockListActivity;

/**
 * Hospital chooser of the operation forms (request 103, extra "Speciality"): favourites, the
 * regions of the default country and the other countries, or a search. Returns
 * "vnd.android.cursor.item/Hospitals".
 */
public class DisplayHospitalsLevel1Activity extends PinLockListActivity {

	public String speciality = null;
	public ConsultantPickerAdapter levelsAdapter = null;
	public ItemUriCursorAdapter searchAdapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");
		// Mode 1: Favourites, Regions, Countries on loaders 0-2.
		levelsAdapter = new ConsultantPickerAdapter(this, speciality, 1);
		searchAdapter = new ItemUriCursorAdapter(this, this, R.layout.dialog_listview, new String[] { "Name" },
				new int[] { R.id.dialog_listview_text }, 2);
		showLevels();
		handleIntent(getIntent());
	}

	public final void showLevels() {
		setListAdapter(levelsAdapter);
		getListView().setOnItemClickListener(new HospitalLevelClickListener(this, 0));
	}

	@Override
	protected final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	public final void handleIntent(final Intent intent) {
		final Uri picked = ChooserSearch.viewedItem(intent, TablesContentProvider.hospitalsUri);
		if (picked != null) {
			setResult(RESULT_OK, new Intent().putExtra("vnd.android.cursor.item/Hospitals", picked));
			finish();
			return;
		}
		final Bundle args = ChooserSearch.queryArgs(intent);
		if (args != null) {
			getLoaderManager().restartLoader(3, args, new ChooserLoaderCallbacks(this));
			setListAdapter(searchAdapter);
			getListView().setOnItemClickListener(new HospitalLevelClickListener(this, 1));
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The hospital picked through a region (100) or a country (101) goes back to the form.
		if ((requestCode == 100 || requestCode == 101) && resultCode == RESULT_OK) {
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
			showLevels();
			return;
		}
		super.onBackPressed();
	}
}
