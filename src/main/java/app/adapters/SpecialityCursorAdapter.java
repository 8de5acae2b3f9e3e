/*
 * Serves one of two lists for a speciality, chosen by mode. Mode 0 loads the user's favourite
 * hospitals sorted by name, and any other mode loads that speciality's countries other than the
 * current country. The caller supplies the loader id, so several instances can live in one
 * activity. The mode decides the loader query, the section title and which content URI an item
 * maps to, while the loader callbacks swap the cursor in and out.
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

import com.google.android.gms.internal.play_billing.PinLock;

import app.telterex.CountryPrefs;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

public final class SpecialityCursorAdapter extends SimpleCursorAdapter implements LoaderManager.LoaderCallbacks, AdapterSource {
    public Activity activity;
    public final int mode;
    public String speciality;

    /**
     * Both constructor branches store the activity and the speciality before calling initLoader,
     * which calls onCreateLoader at once for a new loader and needs both fields.
     */
    public SpecialityCursorAdapter(Activity a, String[] from, int[] to, String speciality, int loaderId, int mode) {
        super(a, android.R.layout.simple_list_item_1, null, from, to, 0);
        this.activity = null;
        this.speciality = null;
        this.mode = mode;
        if (mode != 1) {
            this.activity = null;
            this.speciality = null;
            this.activity = a;
            this.speciality = speciality;
            this.activity.getLoaderManager().initLoader(loaderId, null, this);
            return;
        }
        this.activity = a;
        this.speciality = speciality;
        this.activity.getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public final Adapter adapter() {
        return this;
    }

    @Override
    public final String title() {
        switch (this.mode) {
            case 0:
                return "Favourites";
            default:
                return "Countries";
        }
    }

    @Override
    public final Object getItem(int Position) {
        switch (this.mode) {
            case 0:
                // Item URIs follow the mode: hospitalsUri plus the row id in mode 0, and
                // countriesUri plus the row id otherwise.
                return Uri.parse(TablesContentProvider.hospitalsUri + "/" + getItemId(Position));
            default:
                return Uri.parse(TablesContentProvider.countriesUri + "/" + getItemId(Position));
        }
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        Activity activity = this.activity;
        int i = this.mode;
        String speciality = this.speciality;
        switch (i) {
            case 0:
                // The favourites query uses the h. table prefix in its columns, its selection and
                // its sort order.
                return new CursorLoader(activity, UserSettingsContentProvider.favouriteHospitalsUri, new String[]{"h._id", "h.Name"}, "h.Speciality=?", new String[]{speciality}, "h.Name");
            default:
                // CountryId!=? leaves out the country chosen in CountryPrefs, which is read afresh
                // at each load.
                return new CursorLoader(activity, TablesContentProvider.countriesUri, PinLock.COUNTRY_COLUMNS, "Speciality=? AND CountryId!=?", new String[]{speciality, Integer.toString(CountryPrefs.getCountry(activity, speciality))}, "Name");
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // Every branch swaps in the new cursor, so the mode makes no difference here.
        switch (this.mode) {
            case 0:
                if (this.mode == 0) {
                    swapCursor((Cursor) data);
                    return;
                } else {
                    swapCursor((Cursor) data);
                    return;
                }
            default:
                if (this.mode == 0) {
                    swapCursor((Cursor) data);
                    return;
                } else {
                    swapCursor((Cursor) data);
                    return;
                }
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        switch (this.mode) {
            case 0:
                swapCursor(null);
                return;
            default:
                swapCursor(null);
                return;
        }
    }
}
