/*
 * Shows the subscription rows in SettingsActivity, with a row count that depends on state taken
 * from a user info cursor holding Username and Expiry. notifyDataSetChanged is overridden to read
 * Expiry from the first row and set subscribed, expiry and active before the list redraws.
 * notifyDataSetInvalidated clears subscribed. With no subscription the list is empty. An active
 * one shows a status row and a server query row, and an inactive one adds a Subscribe row.
 */
package app.logbook.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

import app.sync.CatalogUtils;

import net.lansaria.mobileelogbook.activities.SettingsActivity;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

public final class SubscriptionAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks {

	private static final int TYPE_STATUS = 0;
	private static final int TYPE_VALUE = 1;
	public final SettingsActivity activity;
	public Cursor cursor = null;
	/**
	 * Derived from the cursor in notifyDataSetChanged; getCount and getView read only these fields
	 * and never the cursor itself.
	 */
	public boolean subscribed = false, active = false;
	public Date expiry = null;

	public SubscriptionAdapter(final SettingsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// For example, a row whose expiry is already past gives subscribed true and active false,
		// so three rows are shown: status, query and Subscribe.
		final int count;
		if (!this.subscribed)
			count = 0;
		else if (this.active)
			count = 2;
		else
			count = 3;
		return count;
	}

	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getItemViewType(final int position) {
		final int type;
		if (position == 0) {
			type = SubscriptionAdapter.TYPE_STATUS;
		} else {
			type = SubscriptionAdapter.TYPE_VALUE;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final Activity activity = this.activity;
		final View view;
		if (convertView == null) {
			final int layout;
			// Position 0 needs two text lines for title and status, and other rows need one; this
			// matches getItemViewType, so recycled views fit their row.
			if (position == 0)
				layout = android.R.layout.simple_list_item_2;
			else
				layout = android.R.layout.simple_list_item_1;
			view = activity.getLayoutInflater().inflate(layout, null);
		} else
			view = convertView;
		final TextView titleView;
		if (position == 0) {
			titleView = (TextView) view.findViewById(android.R.id.text1);
			titleView.setText("Status");
			final String dateFormat;
			// A first row with a null Expiry still counts as subscribed, but its status reads "Not
			// subscribed" because no date can be formatted.
			if (this.expiry != null) {
				// Formatted with the device's date format setting for the activity's context.
				dateFormat = DateFormat.getDateFormat(activity).format(this.expiry);
			} else
				dateFormat = null;
			final String statusText;
			if (dateFormat == null)
				statusText = "Not subscribed";
			else
				statusText = ((this.active) ? "Expires: " : "Expired: ") + dateFormat;
			final TextView statusView = (TextView) view.findViewById(android.R.id.text2);
			statusView.setText(statusText);
		} else if (position == 1) {
			titleView = (TextView) view.findViewById(android.R.id.text1);
			titleView.setText("Query subscription from server");
		} else if (position == 2) {
			titleView = (TextView) view.findViewById(android.R.id.text1);
			titleView.setText("Subscribe");
		}
		return view;
	}

	@Override
	public Loader onCreateLoader(final int arg0, final Bundle arg1) {
		final String[] columns = new String[] { "Username", "Expiry" };
		return new CursorLoader(this.activity, UserInfoContentProvider.userInfoUri, columns, null, null, null);
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
		this.cursor = (Cursor) data;
		notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		if (this.cursor != null)
			this.cursor.close();
		this.cursor = null;
		notifyDataSetInvalidated();
	}

	@Override
	public void notifyDataSetChanged() {
		if (this.cursor != null) {
			// An empty cursor changes none of the fields, so earlier state stays as it was.
			if (this.cursor.moveToPosition(0)) {
				final Long expiry = CatalogUtils.getLongColumn(this.cursor, "Expiry");
				if (expiry != null) {
					this.expiry = new Date(expiry);
					// Active only when expiry is strictly later than the moment of this call; it
					// is not rechecked at draw time, so a row can still say "Expires" after the
					// date passes until data changes again.
					this.active = this.expiry.compareTo(new Date()) > 0;
				}
				this.subscribed = true;
			}

		}
		// Called after the fields are updated so the redraw and getCount see the new state.
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Only subscribed is reset, which empties the list through getCount; expiry and active
		// keep their old values.
		this.subscribed = false;
		super.notifyDataSetInvalidated();
	}

}
