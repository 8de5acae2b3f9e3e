/*
 * Supplies the seven fixed rows of the settings list in SettingsActivity, each with a title and
 * the current value taken from preferences or content providers. The adapter is also its own
 * loader callback. The loader reads the "Name" column of user info, onLoadFinished stores that
 * cursor and redraws, and the hospital, consultant and country rows use the first row's Name as
 * the speciality key. Until a cursor arrives, or after a reset, those three rows show an empty
 * value. Hospital, consultant and country names are looked up with a provider query each time
 * their row is bound.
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

import app.telterex.ConsultantPrefs;
import app.telterex.CountryPrefs;
import app.telterex.HospitalPrefs;
import app.telterex.PatientIdEntryType;
import app.sync.CatalogUtils;
import app.util.ChangeDetector;

import net.lansaria.mobileelogbook.activities.SettingsActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

public final class SettingsListAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks {

	/**
	 * Row positions in display order; getCount returns POS_COUNT, so it must stay one past the
	 * last position or rows are lost or blank.
	 */
	private static final int POS_PATIENTID = 0;
	private static final int POS_AGEDOB = 1;
	private static final int POS_HOSPITAL = 2;
	private static final int POS_CONSULTANT = 3;
	private static final int POS_COUNTRY = 4;
	private static final int POS_OPERATIONDATE = 5;
	private static final int POS_DISPLAYFIELDS = 6;
	private static final int POS_COUNT = 7;

	public final SettingsActivity activity;

	/**
	 * Set by onLoadFinished and cleared by onLoaderReset, which also closes it; null means no
	 * speciality is known yet.
	 */
	public Cursor cursor = null;

	public SettingsListAdapter(final SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return POS_COUNT;
	}

	@Override
	public final Object getItem(final int position) {
		// Rows are identified only by position, so no item object is exposed.
		return null;
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final int getItemViewType(final int position) {
		// Only the Display fields row uses the one-line layout, so giving it its own type keeps
		// the list from recycling a two-line view into it, or the reverse.
		switch (position) {
		case POS_DISPLAYFIELDS:
			return 1;
		default:
			return 0;
		}
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		// Stays empty when no speciality, preference or matching record is found, so the value
		// line is blank rather than stale.
		String currentValue = "";
		// Shared by the lookup cases and closed in each case's finally block, so no query cursor
		// outlives the bind.
		Cursor recordCursor = null;
		switch (position) {
		case POS_PATIENTID:
			// Reusing convertView is safe because getItemViewType guarantees it was inflated from
			// the same layout.
			view = convertView == null ?
					this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null) :
					convertView;
			final TextView patientIdTitleView = (TextView) view.findViewById(android.R.id.text1);
			patientIdTitleView.setText("Patient ID entry method");
			final PatientIdEntryType patientIdEntryType =
				PatientIdEntryType.fromPreferences(this.activity.getApplicationContext());
			final TextView patientIdValueView = (TextView) view.findViewById(android.R.id.text2);
			patientIdValueView.setText(patientIdEntryType.label);
			break;
		case POS_AGEDOB:
			view = convertView == null ?
					this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null) :
					convertView;
			final TextView ageDoBTitleView = (TextView) view.findViewById(android.R.id.text1);
			ageDoBTitleView.setText("Age/DoB entry method");
			// The stored mode is an int, and CatalogUtils turns it into the text shown.
			final int ageDoBEntryMode = CatalogUtils.loadAgeEntryMode(this.activity.getApplicationContext());
			final TextView ageDoBValueView = (TextView) view.findViewById(android.R.id.text2);
			ageDoBValueView.setText(CatalogUtils.ageEntryModeLabel(ageDoBEntryMode));
			break;
		case POS_HOSPITAL:
			view = convertView == null ? this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null) : convertView;
			final TextView hospitalTitleView = (TextView) view.findViewById(android.R.id.text1);
			hospitalTitleView.setText("Default hospital");
			// moveToPosition(0) is false for an empty cursor, so a user info table with no rows
			// leaves the value blank.
			if ((this.cursor != null) && this.cursor.moveToPosition(0)) {
				final String speciality =
					this.cursor.getString(this.cursor.getColumnIndex("Name"));
				if (speciality != null) {
					// The "use last hospital" flag takes priority, and no provider query runs in
					// that case.
					if (HospitalPrefs.isUseLastHospital()) {
						currentValue = "Last hospital";
					} else {
						// The saved hospital id is kept per speciality, so the query matches both
						// Speciality and HospitalId; for example, speciality "Ortho" and id 4
						// become args {"Ortho", "4"}.
						final int currentId = HospitalPrefs.getHospital(speciality);
						final String[] hospitalColumns = new String[] { "Name" };
						try {
							final String[] args = new String[] { speciality, Integer.toString(currentId) };
							recordCursor = this.activity.getContentResolver().query(TablesContentProvider.hospitalsUri, hospitalColumns,
									"Speciality=? AND HospitalId=?", args, null);
							// No matching hospital row leaves currentValue empty.
							if ((recordCursor != null) && recordCursor.moveToFirst()) {
								currentValue = recordCursor.getString(recordCursor.getColumnIndex("Name"));
							}
						} finally {
							if (recordCursor != null)
								recordCursor.close();
						}
					}
				}
			}
			final TextView hospitalValueView = (TextView) view.findViewById(android.R.id.text2);
			hospitalValueView.setText(currentValue);
			break;
		case POS_CONSULTANT:
			view = convertView == null ? this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null) : convertView;
			final TextView consultantTitleView = (TextView) view.findViewById(android.R.id.text1);
			consultantTitleView.setText("Default consultant");
			if ((this.cursor != null) && this.cursor.moveToPosition(0)) {
				final String speciality =
					this.cursor.getString(this.cursor.getColumnIndex("Name"));
				// Unlike the hospital and country rows, the "last" flag is checked before any null
				// check on speciality.
				if (ConsultantPrefs.isUseLastConsultant()) {
					currentValue = "Last consultant";
				} else {
					// The saved consultant is a GMNum string per speciality; null means none is
					// saved, and the value stays blank without a query.
					final String gmNum = ConsultantPrefs.getConsultant(speciality);
					if (gmNum != null) {
						final String[] consultantColumns = new String[] { "DisplayString" };
						try {
							final String[] args = new String[] { gmNum };
							// The consultant's DisplayString is read from the user settings
							// provider, not the tables provider used for hospitals and countries.
							recordCursor = this.activity.getContentResolver().query(UserSettingsContentProvider.consultantsUri, consultantColumns,
									"GMNum=?", args, null);
							if ((recordCursor != null) && recordCursor.moveToFirst()) {
								currentValue = recordCursor.getString(recordCursor.getColumnIndex("DisplayString"));
							}
						} finally {
							if (recordCursor != null)
								recordCursor.close();
						}
					}
				}
			}
			final TextView consultantValueView = (TextView) view.findViewById(android.R.id.text2);
			consultantValueView.setText(currentValue);
			break;
		case POS_COUNTRY:
			view = convertView == null ? this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null) : convertView;
			final TextView countryTitleView = (TextView) view.findViewById(android.R.id.text1);
			countryTitleView.setText("Default country");
			if ((this.cursor != null) && this.cursor.moveToPosition(0)) {
				final String speciality =
					this.cursor.getString(this.cursor.getColumnIndex("Name"));
				if (speciality != null) {
					// Unlike the hospital preference, the country preference needs a Context, and
					// it has no "use last" option, so a lookup always runs when a speciality
					// exists.
					final int currentId = CountryPrefs.getCountry(this.activity.getApplicationContext(), speciality);
					final String[] countryColumns = new String[] { "Name" };
					try {
						final String[] args = new String[] { speciality, Integer.toString(currentId) };
						recordCursor = this.activity.getContentResolver().query(TablesContentProvider.countriesUri, countryColumns,
								"Speciality=? AND CountryId=?", args, null);
						if ((recordCursor != null) && recordCursor.moveToFirst()) {
							currentValue = recordCursor.getString(recordCursor.getColumnIndex("Name"));
						}
					} finally {
						if (recordCursor != null)
							recordCursor.close();
					}
				}
			}
			final TextView countryValueView = (TextView) view.findViewById(android.R.id.text2);
			countryValueView.setText(currentValue);
			break;
		case POS_OPERATIONDATE:
			view = convertView == null ? this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null) : convertView;
			final TextView dateTitleView = (TextView) view.findViewById(android.R.id.text1);
			dateTitleView.setText("Default operation date");
			// Only a flag is stored for the date, so the row shows one of two fixed phrases and no
			// date value.
			if (ChangeDetector.isUseLastOperationDate()) {
				final TextView dateValueView = (TextView) view.findViewById(android.R.id.text2);
				dateValueView.setText("Last operation date");
			} else {
				final TextView dateValueView = (TextView) view.findViewById(android.R.id.text2);
				dateValueView.setText("Current date");
			}
			break;
		case POS_DISPLAYFIELDS:
			// One-line layout: this row is only a title, with no value line.
			view = convertView == null ? this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null) : convertView;
			final TextView titleView = (TextView) view.findViewById(android.R.id.text1);
			titleView.setText("Display fields");
			break;
		}
		return view;
	}

	@Override
	public final Loader<Cursor> onCreateLoader(final int arg0, final Bundle arg1) {
		final String[] columns = new String[] { "Name" };
		return new CursorLoader(this.activity, UserInfoContentProvider.userInfoUri, columns, null, null, null);
	}

	@Override
	public final void onLoadFinished(final Loader loader, final Object data) {
		// Redrawing makes the hospital, consultant and country rows re-read the speciality from
		// the new cursor.
		this.cursor = (Cursor) data;
		notifyDataSetChanged();
	}

	@Override
	public final void onLoaderReset(final Loader loader) {
		// Closed and cleared before invalidating, so later binds see null and show blank values
		// instead of touching a dead cursor.
		if (this.cursor != null)
			this.cursor.close();
		this.cursor = null;
		notifyDataSetInvalidated();
	}

}
