/*
 * Lists the regions of the current country for one speciality and titles the section after that
 * country. The country id comes from CountryPrefs for the speciality. The constructor reads the
 * country's name once with a direct query, while the region rows arrive in the background through
 * onCreateLoader and onLoadFinished.
 */
package app.adapters;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Adapter;
import android.widget.SimpleCursorAdapter;

import app.data.RegionColumns;
import app.telterex.CountryPrefs;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

public final class RegionAdapter extends SimpleCursorAdapter implements LoaderManager.LoaderCallbacks, AdapterSource {
    public Activity activity = null;
    /**
     * Stays empty when no country row matches, so the title is then just " Regions".
     */
    public String regionName = "";
    public String speciality = null;

    public RegionAdapter(Activity a, String[] from, int[] to, String speciality) {
        super(a, android.R.layout.simple_list_item_1, null, from, to, 0);
        Cursor cursor = null;
        this.activity = a;
        this.speciality = speciality;
        // The speciality is assigned above because initLoader calls onCreateLoader at once for a
        // new loader, and that method reads the speciality to build its selection.
        a.getLoaderManager().initLoader(1, null, this);
        int country = CountryPrefs.getCountry(a, speciality);
        String[] projection = {"Name"};
        try {
            String[] selectionArgs = {speciality, Integer.toString(country)};
            cursor = a.getContentResolver().query(TablesContentProvider.countriesUri, projection, "Speciality=? AND CountryId=?", selectionArgs, null);
            // The name is taken from the first matching row only, and only when the query returned
            // a cursor.
            if (cursor != null && cursor.moveToFirst()) {
                this.regionName = cursor.getString(cursor.getColumnIndex("Name"));
            }
        } finally {
            // The finally block closes the cursor even when reading the name throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final Adapter adapter() {
        return this;
    }

    @Override
    public final String title() {
        return this.regionName + " Regions";
    }

    @Override
    public final Object getItem(int Position) {
        // Items are region content URIs built from the row id, for example regionsUri followed by
        // "/5".
        return Uri.parse(TablesContentProvider.regionsUri + "/" + getItemId(Position));
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = new String[2];
        Activity activity = this.activity;
        Uri baseUri = TablesContentProvider.regionsUri;
        String[] projection = RegionColumns.columns;
        selectionArgs[0] = this.speciality;
        // The country is looked up again here, so a reload uses whatever country the preference
        // holds at that time.
        selectionArgs[1] = Integer.toString(CountryPrefs.getCountry(activity, selectionArgs[0]));
        return new CursorLoader(activity, baseUri, projection, "Speciality=? AND CountryId=?", selectionArgs, "Name");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        swapCursor((Cursor) data);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        swapCursor(null);
    }
}
