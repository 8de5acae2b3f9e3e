/*
 * Supplies the two settings rows, user and speciality, from the cursor that a CursorLoader returns
 * for the UserInfo content URI. The rows get values only after a loader using this object as its
 * callbacks delivers a cursor. Until then, and again after onLoaderReset, both rows show their
 * title with an empty value.
 */
package app.logbook.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.lansaria.mobileelogbook.activities.SettingsActivity;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

/**
 * The "User" section of the settings: who is logged in and the speciality, loaded from the UserInfo
 * row. Row 1 is the one the click listener opens the speciality chooser from.
 */
public final class UserMenuAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks {

	public static final int POS_USER = 0;
	public static final int POS_SPECIALITY = 1;

	public final SettingsActivity activity;
	public Cursor cursor = null;

	public UserMenuAdapter(final SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		// There are always two rows, loaded or not, so the list's positions do not shift when the
		// data arrives.
		return 2;
	}

	@Override
	public final Object getItem(final int position) {
		return null;
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = convertView == null
				? this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null)
				: convertView;
		String title = "";
		String value = "";
		// Only the first UserInfo row is read, and an empty cursor counts as not loaded.
		final boolean loaded = this.cursor != null && this.cursor.moveToPosition(0);
		if (position == POS_USER) {
			title = "User";
			if (loaded) {
				// Example: given name X, surname Y and username xy show "X Y (xy)"; a null column
				// shows as an empty string through column().
				value = column("GivenName") + " " + column("Surname") + " (" + column("Username") + ")";
			}
		} else {
			title = "Speciality";
			if (loaded) {
				// The long name comes from the Specialities row; without it the code is shown.
				value = column("LongName").length() > 0 ? column("LongName") : column("Speciality");
			}
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(title);
		((TextView) view.findViewById(android.R.id.text2)).setText(value);
		return view;
	}

	private String column(final String name) {
		final String value = this.cursor.getString(this.cursor.getColumnIndex(name));
		// The name must be one of the columns requested in onCreateLoader. A null value becomes
		// "", so the concatenation and the length() check above never see null.
		return value == null ? "" : value;
	}

	@Override
	public final Loader onCreateLoader(final int id, final Bundle args) {
		final String[] columns = new String[] { "Username", "GivenName", "Surname", "Speciality", "LongName" };
		return new CursorLoader(this.activity, UserInfoContentProvider.userInfoUri, columns, null, null, null);
	}

	@Override
	public final void onLoadFinished(final Loader loader, final Object data) {
		this.cursor = (Cursor) data;
		notifyDataSetChanged();
	}

	@Override
	public final void onLoaderReset(final Loader loader) {
		this.cursor = null;
		// The loader is dropping its cursor, so the reference is cleared and the list is
		// invalidated rather than just told the data changed.
		notifyDataSetInvalidated();
	}
}
