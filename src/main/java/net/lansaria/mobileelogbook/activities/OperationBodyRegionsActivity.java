package net.lansaria.mobileelogbook.activities;

import android.content.Intent;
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
 * The body regions of one operation group master (request 100, extras "Speciality" and "OGM" =
 * operationGroupMasterUri/_id); a region opens its groups, whose choice is passed back.
 */
public class OperationBodyRegionsActivity extends PinLockListActivity {

	public String speciality = null;
	public SimpleCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");
		final Uri ogmUri = (Uri) getIntent().getParcelableExtra("OGM");

		// Body regions name their master by OGMId, so the master row's OGMId is looked up first.
		int ogmId = 0;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(ogmUri, new String[] { "_id", "OGMId" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ogmId = cursor.getInt(cursor.getColumnIndex("OGMId"));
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
		args.putParcelable("uri", TablesContentProvider.operationBodyRegionUri);
		args.putStringArray("projection", new String[] { "_id", "Name" });
		args.putString("selectionString", "Speciality=? AND OGMId=?");
		args.putStringArray("selectionArgs", new String[] { speciality, Integer.toString(ogmId) });
		args.putString("sortOrder", "Name");
		getLoaderManager().initLoader(0, args, new CursorLoaderCallbacks(adapter, this));

		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 8));
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 100 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
