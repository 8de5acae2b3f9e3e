/*
 * Edits a map from operation parts to involvement levels. onCreate restores the map from saved
 * state, or else from the intent, and then loads the speciality's supervision levels into two
 * parallel lists on the calling thread. It then loads the operation's parts through loader 0 into
 * a checkable list. A row click goes to togglePart, which edits the map and asks the adapter to
 * rebind, so the ticks and labels follow the map. The map is kept across a rotation and returned
 * only from Done.
 */
package net.lansaria.mobileelogbook.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import app.logbook.ui.PinLockListActivity;
import app.telterex.CursorLoaderCallbacks;

/**
 * The parts of the chosen operation (request 106, extras "vnd.android.cursor.item/OperationDescriptions"
 * and "Parts"): ticking a part asks for the involvement in it, unticking drops it. "Done" returns the
 * "Parts" map (OperationPartsDictionary _id to involvement); Back leaves the form's parts as they
 * were. The involvement is one of the speciality's supervision levels (its SupervisionId).
 */
public class OperationPartsActivity extends PinLockListActivity {
	public static final int MENU_DONE = 1;

	/**
	 * Keys are part row ids, the _id of each listed row; values are SupervisionIds. A key being
	 * present is what ticks a row.
	 */
	public HashMap<Integer, Integer> parts = null;
	public SimpleCursorAdapter adapter = null;
	/**
	 * involvementIds and involvementLabels are parallel: loadInvolvements adds them in pairs, so
	 * index i of one belongs to index i of the other.
	 */
	public final ArrayList<Integer> involvementIds = new ArrayList<Integer>();
	public final ArrayList<String> involvementLabels = new ArrayList<String>();

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri descriptionUri = (Uri) getIntent().getParcelableExtra("vnd.android.cursor.item/OperationDescriptions");
		// Saved state wins over the intent, so ticks made before a rotation are not replaced by
		// the caller's original map.
		final Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		// putAll copies the entries into a new map, so a missing "Parts" extra gives an empty map
		// rather than null.
		parts = new HashMap<Integer, Integer>();
		if (source != null && source.getSerializable("Parts") != null) {
			parts.putAll((HashMap<Integer, Integer>) source.getSerializable("Parts"));
		}
		// Must run before any row binds, because bindView looks up labels in the lists this fills.
		loadInvolvements(descriptionUri);

		adapter = new SimpleCursorAdapter(this, R.layout.checkable_list, null, new String[] { "Name" },
				new int[] { R.id.textview }, 0) {
			@Override
			public void bindView(final View view, final Context context, final Cursor cursor) {
				super.bindView(view, context, cursor);
				// The row's _id is also the id the list passes to the click handler, so the tick
				// shown and the part toggled are the same key.
				final Integer partId = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
				final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				// The row click ticks and unticks, so the box only shows the state.
				checkBox.setClickable(false);
				checkBox.setChecked(parts.containsKey(partId));
				// The label is appended after super.bindView has set the name, giving for example
				// "Name (Label)".
				if (parts.containsKey(partId)) {
					((TextView) view.findViewById(R.id.textview)).append(" (" + involvementLabel(parts.get(partId)) + ")");
				}
			}
		};
		setListAdapter(adapter);

		final Bundle args = new Bundle();
		// Parts are looked up by the operation's id, the last path segment of the description Uri;
		// a Uri ending in /42 gives operationPartDescriptionsUri + "/OpId/42".
		args.putParcelable("uri", Uri.parse(TablesContentProvider.operationPartDescriptionsUri + "/OpId/"
				+ descriptionUri.getLastPathSegment()));
		args.putStringArray("projection", new String[] { "opd._id", "opd.Name" });
		getLoaderManager().initLoader(0, args, new CursorLoaderCallbacks(adapter, this));

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The long row id is narrowed to int to match the map's Integer keys.
				togglePart((int) id);
			}
		});
	}

	/**
	 * The supervision levels of the operation's speciality, offered as involvements.
	 */
	private void loadInvolvements(final Uri descriptionUri) {
		Cursor cursor = null;
		String speciality = null;
		try {
			cursor = getContentResolver().query(descriptionUri, new String[] { "od._id", "od.Speciality" }, null, null, null);
			// Only the first row's Speciality is read; if there is no row, speciality stays null.
			if (cursor != null && cursor.moveToFirst()) {
				speciality = cursor.getString(cursor.getColumnIndex("Speciality"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		try {
			cursor = getContentResolver().query(TablesContentProvider.supervisionCodesUri,
					new String[] { "SupervisionId", "Text" }, "Speciality=?", new String[] { speciality }, "SupervisionId");
			while (cursor != null && cursor.moveToNext()) {
				involvementIds.add(cursor.getInt(0));
				involvementLabels.add(cursor.getString(1));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public final String involvementLabel(final Integer involvement) {
		// indexOf compares with Integer.equals, so involvement 3 finds the position of 3. A stored
		// value that is not one of this speciality's levels falls back to the number as text.
		final int index = involvementIds.indexOf(involvement);
		return index < 0 ? String.valueOf(involvement) : involvementLabels.get(index);
	}

	/**
	 * Unticks a ticked part; for an unticked one asks for the involvement and ticks it.
	 */
	public final void togglePart(final int partId) {
		// Unticking needs no dialogue; notifyDataSetChanged rebinds the visible rows, so the tick
		// and the label disappear.
		if (parts.containsKey(partId)) {
			parts.remove(partId);
			adapter.notifyDataSetChanged();
			return;
		}
		new AlertDialog.Builder(this).setTitle("Involvement")
				.setItems(involvementLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// which is a position in involvementLabels, and the same position in
						// involvementIds gives the stored SupervisionId. Dismissing the dialogue
						// without a choice calls nothing, so the part stays unticked.
						parts.put(partId, involvementIds.get(which));
						adapter.notifyDataSetChanged();
					}
				}).show();
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps unsaved ticks across a rotation; onCreate reads them back before it looks at the
		// intent.
		outState.putSerializable("Parts", parts);
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_DONE, Menu.NONE, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == MENU_DONE) {
			// The whole edited map goes back under "Parts"; this is the only place here that sets
			// a result.
			setResult(RESULT_OK, new Intent().putExtra("Parts", parts));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
