package net.lansaria.mobileelogbook.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.R;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.PinLockListActivity;
import app.telterex.CursorLoaderCallbacks;

/**
 * A chooser list whose rows may open a further chooser (request 100): the choice made there is
 * passed back as this screen's result.
 */
public abstract class ChooserListActivity extends PinLockListActivity {

	/** Whether the result of requestCode is a choice to pass back. */
	protected boolean passesBack(final int requestCode) {
		// Only request 100 by default. A subclass with further choosers widens the set.
		return requestCode == 100;
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A cancelled or unmatched result leaves this screen open, so the user can choose again.
		if (passesBack(requestCode) && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Lists by Name the rows of table for the "Speciality" extra that belong to the parent row named
	 * by the extra parentExtra (a Uri). The rows name their parent by parentColumn, so the parent
	 * row's parentColumn is looked up first (0 when not found). A click goes to
	 * ChooserItemClickListener kind clickKind. Returns the list's adapter.
	 */
	protected final SimpleCursorAdapter listRowsOf(final String parentExtra, final String parentColumn,
			final Uri table, final int clickKind) {
		final Uri parentUri = (Uri) getIntent().getParcelableExtra(parentExtra);
		// Stays 0 when the parent row is missing. The selection then matches only rows whose
		// parentColumn is 0.
		int parentId = 0;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(parentUri, new String[] { "_id", parentColumn }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				parentId = cursor.getInt(cursor.getColumnIndex(parentColumn));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Created with no cursor. Rows appear, sorted by Name, once loader 0 delivers.
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.dialog_listview, null,
				new String[] { "Name" }, new int[] { R.id.dialog_listview_text }, 0);
		setListAdapter(adapter);

		final Bundle args = new Bundle();
		args.putParcelable("uri", table);
		args.putStringArray("projection", new String[] { "_id", "Name" });
		// parentColumn goes into the selection text itself, not as an argument, so callers must
		// pass a fixed column name.
		args.putString("selectionString", "Speciality=? AND " + parentColumn + "=?");
		args.putStringArray("selectionArgs",
				new String[] { getIntent().getStringExtra("Speciality"), Integer.toString(parentId) });
		args.putString("sortOrder", "Name");
		getLoaderManager().initLoader(0, args, new CursorLoaderCallbacks(adapter, this));

		getListView().setOnItemClickListener(new ChooserItemClickListener(this, clickKind));
		return adapter;
	}
}
