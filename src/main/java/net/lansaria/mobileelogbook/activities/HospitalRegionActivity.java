package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import net.lansaria.mobileelogbook.R;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.ChooserLoaderCallbacks;
import app.logbook.ui.ItemUriCursorAdapter;

/**
 * The regions of one country (request 101, extras "Speciality" and "Country" = countriesUri/_id);
 * a region opens its hospitals, whose choice is passed back.
 */
public class HospitalRegionActivity extends ChooserListActivity {

	public ItemUriCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ItemUriCursorAdapter(this, this, R.layout.dialog_listview, new String[] { "Name" },
				new int[] { R.id.dialog_listview_text }, 3);
		setListAdapter(adapter);
		// Extras are the loader's arguments, so the Country Uri and Speciality reach
		// ChooserLoaderCallbacks as given.
		getLoaderManager().initLoader(0, getIntent().getExtras(), new ChooserLoaderCallbacks(this));
		// Kind 7 opens the region's hospitals. Their choice comes back as request 100 and is
		// passed on.
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 7));
	}
}
