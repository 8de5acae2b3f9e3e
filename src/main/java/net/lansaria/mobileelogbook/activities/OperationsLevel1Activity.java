package net.lansaria.mobileelogbook.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import app.adapters.MainMenuAdapter;
import app.logbook.ui.ChooserSearch;
import app.logbook.ui.OperationItemClickListener;
import app.logbook.ui.PinLockListActivity;
import app.logbook.ui.UriCursorAdapter;
import app.telterex.CursorLoaderCallbacks;

/**
 * Operation chooser of the operation forms (request 104, extra "Speciality"): the favourite
 * operations, then all operation group masters to browse, or a search. Returns
 * "vnd.android.cursor.item/OperationDescriptions".
 */
public class OperationsLevel1Activity extends PinLockListActivity {

	public String speciality = null;
	public MainMenuAdapter operationsAdapter = null;
	public UriCursorAdapter descriptionsAdapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");

		// Favourites give OperationDescriptions Uris (kind 0).
		final UriCursorAdapter favAdapter = new UriCursorAdapter(this, new String[] { "Description" },
				new int[] { android.R.id.text1 }, 0);
		// Group masters give OperationGroupMaster Uris, which the body region screen reads.
		final SimpleCursorAdapter ogmAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] { "Name" }, new int[] { android.R.id.text1 }, 0) {
			@Override
			public Object getItem(final int position) {
				return Uri.parse(TablesContentProvider.operationGroupMasterUri + "/" + getItemId(position));
			}
		};
		operationsAdapter = new MainMenuAdapter(this, favAdapter, ogmAdapter, 1);
		descriptionsAdapter = new UriCursorAdapter(this, new String[] { "Description" },
				new int[] { android.R.id.text1 }, 0);

		final Bundle favArgs = new Bundle();
		favArgs.putParcelable("uri", UserSettingsContentProvider.favouriteOperationsUri);
		favArgs.putStringArray("projection", new String[] { "od._id", "od.Description" });
		favArgs.putString("selectionString", "fo.Speciality=?");
		favArgs.putStringArray("selectionArgs", new String[] { speciality });
		favArgs.putString("sortOrder", "od.Description");
		getLoaderManager().initLoader(0, favArgs, new CursorLoaderCallbacks(favAdapter, this));

		final Bundle ogmArgs = new Bundle();
		ogmArgs.putParcelable("uri", TablesContentProvider.operationGroupMasterUri);
		ogmArgs.putStringArray("projection", new String[] { "_id", "Name" });
		ogmArgs.putString("selectionString", "Speciality=?");
		ogmArgs.putStringArray("selectionArgs", new String[] { speciality });
		ogmArgs.putString("sortOrder", "OGMId");
		getLoaderManager().initLoader(1, ogmArgs, new CursorLoaderCallbacks(ogmAdapter, this));

		showLevels();
		handleIntent(getIntent());
	}

	public final void showLevels() {
		setListAdapter(operationsAdapter);
		getListView().setOnItemClickListener(new OperationItemClickListener(this, 0));
	}

	@Override
	protected final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	public final void handleIntent(final Intent intent) {
		final Uri picked = ChooserSearch.viewedItem(intent, TablesContentProvider.operationDescriptionsUri);
		if (picked != null) {
			setResult(RESULT_OK, new Intent().putExtra("vnd.android.cursor.item/OperationDescriptions", picked));
			finish();
			return;
		}
		final Bundle query = ChooserSearch.queryArgs(intent);
		if (query != null) {
			final Bundle args = new Bundle();
			args.putParcelable("uri", Uri.parse(TablesContentProvider.operationDescriptionsUri + "/Search"));
			args.putStringArray("projection", new String[] { "_id", "Description" });
			args.putString("selectionString", "od.Speciality=? AND od.Obsolete=0 AND od.Description LIKE ?");
			args.putStringArray("selectionArgs", new String[] { speciality, "%" + query.getString("query") + "%" });
			getLoaderManager().restartLoader(2, args, new CursorLoaderCallbacks(descriptionsAdapter, this));
			setListAdapter(descriptionsAdapter);
			getListView().setOnItemClickListener(new OperationItemClickListener(this, 1));
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The operation picked while browsing a group master goes back to the form.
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
		if (getListAdapter() == descriptionsAdapter) {
			showLevels();
			return;
		}
		super.onBackPressed();
	}
}
