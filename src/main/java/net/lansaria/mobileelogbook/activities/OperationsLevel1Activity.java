/*
 * Builds the browse list from two loaders and the search list from a third. Loader 0 fills the
 * speciality's favourite operations from the user settings provider, and loader 1 fills its
 * operation group masters. MainMenuAdapter joins the two as sections. search restarts loader 2
 * with a LIKE query into descriptionsAdapter. All three loaders go through CursorLoaderCallbacks
 * with the Bundle keys uri, projection, selectionString, selectionArgs and sortOrder.
 */
package net.lansaria.mobileelogbook.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import app.adapters.MainMenuAdapter;
import app.logbook.ui.OperationItemClickListener;
import app.logbook.ui.UriCursorAdapter;
import app.telterex.CursorLoaderCallbacks;

/**
 * Operation chooser of the operation forms (request 104, extra "Speciality"): the favourite
 * operations, then all operation group masters to browse, or a search. Returns
 * "vnd.android.cursor.item/OperationDescriptions".
 */
public class OperationsLevel1Activity extends SearchChooserActivity {

	public MainMenuAdapter operationsAdapter = null;
	public UriCursorAdapter descriptionsAdapter = null;

	public OperationsLevel1Activity() {
		// A picked search suggestion is matched against operationDescriptionsUri and returned at
		// once under this key.
		super(TablesContentProvider.operationDescriptionsUri, "vnd.android.cursor.item/OperationDescriptions");
	}

	@Override
	protected final void createLists() {
		// Favourites give OperationDescriptions Uris (kind 0).
		final UriCursorAdapter favAdapter = new UriCursorAdapter(this, new String[] { "Description" },
				new int[] { android.R.id.text1 }, 0);
		// Group masters give OperationGroupMaster Uris, which the body region screen reads.
		final SimpleCursorAdapter ogmAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] { "Name" }, new int[] { android.R.id.text1 }, 0) {
			@Override
			public Object getItem(final int position) {
				// getItem gives a Uri built from the row id instead of the cursor: row 12 gives
				// operationGroupMasterUri + "/12".
				return Uri.parse(TablesContentProvider.operationGroupMasterUri + "/" + getItemId(position));
			}
		};
		operationsAdapter = new MainMenuAdapter(this, favAdapter, ogmAdapter, 1);
		descriptionsAdapter = new UriCursorAdapter(this, new String[] { "Description" },
				new int[] { android.R.id.text1 }, 0);

		final Bundle favArgs = new Bundle();
		favArgs.putParcelable("uri", UserSettingsContentProvider.favouriteOperationsUri);
		favArgs.putStringArray("projection", new String[] { "od._id", "od.Description" });
		// Only favourites of the intent's speciality are listed, alphabetically by description.
		favArgs.putString("selectionString", "fo.Speciality=?");
		favArgs.putStringArray("selectionArgs", new String[] { speciality });
		favArgs.putString("sortOrder", "od.Description");
		getLoaderManager().initLoader(0, favArgs, new CursorLoaderCallbacks(favAdapter, this));

		final Bundle ogmArgs = new Bundle();
		ogmArgs.putParcelable("uri", TablesContentProvider.operationGroupMasterUri);
		ogmArgs.putStringArray("projection", new String[] { "_id", "Name" });
		ogmArgs.putString("selectionString", "Speciality=?");
		ogmArgs.putStringArray("selectionArgs", new String[] { speciality });
		// Masters are listed in OGMId order, not by name.
		ogmArgs.putString("sortOrder", "OGMId");
		getLoaderManager().initLoader(1, ogmArgs, new CursorLoaderCallbacks(ogmAdapter, this));
	}

	@Override
	protected final void search(final Bundle query) {
		final Bundle args = new Bundle();
		args.putParcelable("uri", Uri.parse(TablesContentProvider.operationDescriptionsUri + "/Search"));
		args.putStringArray("projection", new String[] { "_id", "Description" });
		args.putString("selectionString", "od.Speciality=? AND od.Obsolete=0 AND od.Description LIKE ?");
		// The typed text is wrapped in % so it matches anywhere in the description: "hern" becomes
		// "%hern%". It is bound as an argument, so quotes in it need no escaping, but a typed % or
		// _ still acts as a wildcard. Obsolete descriptions are left out.
		args.putStringArray("selectionArgs", new String[] { speciality, "%" + query.getString("query") + "%" });
		// restartLoader drops the previous search's cursor, so each new query replaces the hits.
		getLoaderManager().restartLoader(2, args, new CursorLoaderCallbacks(descriptionsAdapter, this));
	}

	@Override
	protected final ListAdapter list(final int kind) {
		// Kind 1 returns descriptionsAdapter, the object the base class compares against to decide
		// that Back returns to the browse list.
		return kind == 0 ? operationsAdapter : descriptionsAdapter;
	}

	@Override
	protected final AdapterView.OnItemClickListener clickListener(final int kind) {
		return new OperationItemClickListener(this, kind);
	}
}
