/*
 * Lists by name the Countries rows of the speciality passed in the intent. The adapter starts
 * without a cursor and gets its rows through loader 0. The Bundle given to initLoader carries the
 * uri, projection, selection and sort order that CursorLoaderCallbacks receives with it. A click
 * goes to ChooserItemClickListener kind 1.
 */
package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.PinLockListActivity;
import app.telterex.CursorLoaderCallbacks;

/**
 * The countries of the "Speciality" extra (request 103 of the settings). A click returns
 * "vnd.android.cursor.item/Countries" = countriesUri/&lt;row id&gt;.
 */
public class CountryChooserActivity extends PinLockListActivity {

	public SimpleCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null cursor here leaves the list empty until the loader delivers rows; only Name is
		// bound to the row text.
		adapter = new SimpleCursorAdapter(this, R.layout.dialog_listview, null, new String[] { "Name" },
				new int[] { R.id.dialog_listview_text }, 0);
		setListAdapter(adapter);

		final Bundle args = new Bundle();
		args.putParcelable("uri", TablesContentProvider.countriesUri);
		args.putStringArray("projection", new String[] { "_id", "Name" });
		args.putString("selectionString", "Speciality=?");
		// Binds the single ? in selectionString to the Speciality extra.
		args.putStringArray("selectionArgs", new String[] { getIntent().getStringExtra("Speciality") });
		args.putString("sortOrder", "Name");
		// On re-creation, initLoader with id 0 reuses the existing loader rather than querying
		// again.
		getLoaderManager().initLoader(0, args, new CursorLoaderCallbacks(adapter, this));

		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 1));
	}
}
