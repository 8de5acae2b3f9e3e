package app.telterex;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

/**
 * Generic cursor loader whose query comes entirely from the bundle passed to the loader manager.
 */
public final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks {
	public SimpleCursorAdapter adapter = null;
	public Context context = null;
	
	public CursorLoaderCallbacks(SimpleCursorAdapter adapter, Context context) {
		this.adapter = adapter;
		this.context = context;
	}

	// The system calls this method when it's time to create a new loader.
	@Override
	public final Loader onCreateLoader(int loaderIndex, Bundle bundle) {
		// The bundle must be non-null and carry the uri. The other keys may be absent, which gives
		// null for all columns, no filter and the default order.
		Uri uri = (Uri)bundle.getParcelable("uri");
		String projectionArgs[] = bundle.getStringArray("projection");
		String sortOrder = bundle.getString("sortOrder");
		String selectionString = bundle.getString("selectionString");
		String selectionArgs[] = bundle.getStringArray("selectionArgs");

	    return new CursorLoader(context,
	            uri, // Table to query.
	            projectionArgs, // Projection to return.
	            selectionString, // Selection clause.
	            selectionArgs, // Selection arguments.
	            sortOrder); // Sort order.
	}

	// This method is called at the end of loading, so display the result.
	@Override
	public final void onLoadFinished(Loader loader, Object obj) {
		Cursor cursor = (Cursor)obj;
		// swapCursor leaves the old cursor open; the loader manages and closes it.
		this.adapter.swapCursor(cursor);
	}

	// Clears out the adapter's reference to the Cursor.
	@Override
	public final void onLoaderReset(Loader loader) {
		this.adapter.swapCursor(null);
	}

}
