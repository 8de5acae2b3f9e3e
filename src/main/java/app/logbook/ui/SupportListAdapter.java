/*
 * Supplies the three fixed rows of the support section in SettingsActivity: an email support
 * entry, the current log level read from preferences, and the app version from the activity's
 * versionName. Positions 0 and 2 use a one-line layout and position 1 a two-line one.
 * getItemViewType keeps them apart so a recycled view always has the text views its row needs.
 */
package app.logbook.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telterex.LogLevel;

import net.lansaria.mobileelogbook.activities.SettingsActivity;

public final class SupportListAdapter extends BaseAdapter {

	private static final int TYPE_BUTTON = 0;
	private static final int TYPE_VALUE = 1;
	public final SettingsActivity activity;

	public SupportListAdapter(final SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return 3;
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
	public final int getItemViewType(final int position) {
		final int result;
		switch (position) {
		// Position 2 falls to default and shares TYPE_BUTTON with position 0, because both use the
		// one-line layout.
		case 0:
		default:
			result = SupportListAdapter.TYPE_BUTTON;
		break;
		case 1:
			result = SupportListAdapter.TYPE_VALUE;
		break;
		}
		return result;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		final SettingsActivity activity = this.activity;
		switch (position) {
		case 0:
			if (convertView == null)
				convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
			final TextView emailSupportView = (TextView) convertView.findViewById(android.R.id.text1);
			emailSupportView.setText("Email support");
			break;

		case 1:
			if (convertView == null)
				convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
			final TextView logLevelTitleView = (TextView) convertView.findViewById(android.R.id.text1);
			logLevelTitleView.setText("Log level");
			// Read again on every bind, so a changed log level shows once the list redraws.
			final LogLevel logLevel = LogLevel.fromPreferences(activity.getApplicationContext());
			final TextView logLevelValueView = (TextView) convertView.findViewById(android.R.id.text2);
			logLevelValueView.setText(logLevel.label);
			break;

		case 2:
			if (convertView == null)
				convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
			final TextView versionView = (TextView) convertView.findViewById(android.R.id.text1);
			versionView.setText("Version: " + activity.versionName);
			break;
		}
		return convertView;
	}

}
