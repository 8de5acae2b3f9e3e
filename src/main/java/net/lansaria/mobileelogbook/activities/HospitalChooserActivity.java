package net.lansaria.mobileelogbook.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.PinLockListActivity;
import app.telterex.CursorLoaderCallbacks;

/**
 * The hospitals of one region (request 100, extras "Speciality" and "Region" = regionsUri/_id). A
 * click returns "vnd.android.cursor.item/Hospitals" = hospitalsUri/&lt;row id&gt;.
 */
public class HospitalChooserActivity extends PinLockListActivity {

	public SimpleCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String speciality = getIntent().getStringExtra("Speciality");
		final Uri regionUri = (Uri) getIntent().getParcelableExtra("Region");

		// Hospitals name their region by RegionId, so the region row's RegionId is looked up first.
		int regionId = 0;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(regionUri, new String[] { "_id", "RegionId" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				regionId = cursor.getInt(cursor.getColumnIndex("RegionId"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		adapter = new SimpleCursorAdapter(this, R.layout.dialog_listview, null, new String[] { "Name" },
				new int[] { R.id.dialog_listview_text }, 0);
		setListAdapter(adapter);

		final Bundle args = new Bundle();
		args.putParcelable("uri", TablesContentProvider.hospitalsUri);
		args.putStringArray("projection", new String[] { "_id", "Name" });
		args.putString("selectionString", "Speciality=? AND RegionId=?");
		args.putStringArray("selectionArgs", new String[] { speciality, Integer.toString(regionId) });
		args.putString("sortOrder", "Name");
		getLoaderManager().initLoader(0, args, new CursorLoaderCallbacks(adapter, this));

		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 6));
	}
}
