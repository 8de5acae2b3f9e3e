/*
 * Turns a click on the flat settings list into a section and a row: MainMenuAdapter.sectionOf
 * gives the section, and rowOf walks the section adapters, each taking one header position plus
 * its rows. Rows that need another screen start an activity, passing the current user's speciality
 * as the "Speciality" extra to the choosers. Rows that pick one of a few values show a list
 * dialog. The dialog writes the choice to the default shared preferences, clears the matching
 * cached value so it is read again, and refreshes the list so the new label shows.
 */
package app.logbook.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.io.File;

import app.adapters.MainMenuAdapter;
import app.sync.CatalogUtils;
import app.telterex.AccountStore;
import app.telterex.LogLevel;
import app.telterex.PatientIdEntryType;
import app.util.ChangeDetector;

import net.lansaria.mobileelogbook.activities.CountryChooserActivity;
import net.lansaria.mobileelogbook.activities.DefaultConsultantChooserActivity;
import net.lansaria.mobileelogbook.activities.DefaultHospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.DisplayFieldsActivity;
import net.lansaria.mobileelogbook.activities.FavouritesActivity;
import net.lansaria.mobileelogbook.activities.QuerySubscriptionActivity;
import net.lansaria.mobileelogbook.activities.SettingsActivity;
import net.lansaria.mobileelogbook.activities.SpecialityChooserActivity;
import net.lansaria.mobileelogbook.activities.SubscribeActivity;
import net.lansaria.mobileelogbook.activities.UpdateActivity;

/**
 * Click handler of the settings list: finds the section and row of the clicked position and does
 * what that row is for. Request codes 101-106 are read back by SettingsActivity.onActivityResult.
 */
public final class SettingsItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * onItemClick switches on these numbers, so they must match what MainMenuAdapter.sectionOf
	 * returns for each section.
	 */
	public static final int SECTION_USER = 0;
	public static final int SECTION_SUBSCRIPTION = 1;
	public static final int SECTION_CONFIGURATION = 2;
	public static final int SECTION_DOWNLOADS = 3;
	public static final int SECTION_SUPPORT = 4;

	/** Preference the "Default operation date" row stores; ChangeDetector reads it. */
	public static final String USE_LAST_OP_DATE = "UseLastOpDate";

	public final SettingsActivity activity;
	public final MainMenuAdapter menuAdapter;
	public final int kind;

	public SettingsItemClickListener(final SettingsActivity activity, final MainMenuAdapter menuAdapter, final int kind) {
		this.activity = activity;
		this.menuAdapter = menuAdapter;
		this.kind = kind;
	}

	/**
	 * Row of the position within its section, or -1 for a header or a position past the end.
	 */
	public final int rowOf(int position) {
		// Each section takes its adapter's count plus one header position, and position is reduced
		// section by section until it falls inside one. Example: with a first section of 2 rows (3
		// positions), position 4 becomes 1 in the next section, which is row 0. Position 3 becomes
		// 0 there, the header, which gives -1.
		for (final Adapter adapter : this.menuAdapter.adaptersByHeader.values()) {
			final int size = adapter.getCount() + 1;
			if (position < size) {
				return position - 1;
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final int section = this.menuAdapter.sectionOf(position);
		final int row = rowOf(position);
		// A header click, or a position past the last section, does nothing.
		if (section < 0 || row < 0) {
			return;
		}
		final SettingsActivity activity = this.activity;
		// This is null when AccountStore has no user info; the choosers below then get a null
		// "Speciality" extra.
		final String speciality = currentSpeciality();
		switch (section) {
		case SECTION_USER:
			if (row == UserMenuAdapter.POS_SPECIALITY) {
				activity.startActivityForResult(new Intent(activity, SpecialityChooserActivity.class), 101);
			}
			break;
		case SECTION_SUBSCRIPTION:
			// Subscription row 0 has no action. Rows 1 and 2 open screens whose result is not read
			// back, so plain startActivity is used.
			if (row == 1) {
				activity.startActivity(new Intent(activity, QuerySubscriptionActivity.class));
			} else if (row == 2) {
				activity.startActivity(new Intent(activity, SubscribeActivity.class));
			}
			break;
		case SECTION_CONFIGURATION:
			// Rows 0, 1 and 5 open value dialogs. Rows 2, 3, 4 and 6 open choosers that answer
			// with request codes 102, 105, 103 and 104.
			switch (row) {
			case 0:
				choosePatientIdEntryType();
				break;
			case 1:
				chooseAgeEntryType();
				break;
			case 2:
				activity.startActivityForResult(new Intent(activity, DefaultHospitalChooserActivity.class)
						.putExtra("Speciality", speciality), 102);
				break;
			case 3:
				activity.startActivityForResult(new Intent(activity, DefaultConsultantChooserActivity.class)
						.putExtra("Speciality", speciality), 105);
				break;
			case 4:
				activity.startActivityForResult(new Intent(activity, CountryChooserActivity.class)
						.putExtra("Speciality", speciality), 103);
				break;
			case 5:
				chooseOperationDate();
				break;
			case 6:
				activity.startActivityForResult(new Intent(activity, DisplayFieldsActivity.class)
						.putExtra("Speciality", speciality), 104);
				break;
			default:
				break;
			}
			break;
		case SECTION_DOWNLOADS:
			// Any row other than 0 opens the update screen, with ARGUMENT_SHOW_NO_UPDATES_DIALOG
			// set to true.
			if (row == 0) {
				activity.startActivity(new Intent(activity, FavouritesActivity.class));
			} else {
				activity.startActivity(new Intent(activity, UpdateActivity.class)
						.putExtra("ARGUMENT_SHOW_NO_UPDATES_DIALOG", true));
			}
			break;
		case SECTION_SUPPORT:
			if (row == 0) {
				emailSupport();
			} else if (row == 1) {
				chooseLogLevel();
			}
			break;
		default:
			break;
		}
	}

	private String currentSpeciality() {
		final app.model2.UserInfo account = AccountStore.getUserInfo(this.activity);
		return account == null ? null : account.m_speciality;
	}

	private void choosePatientIdEntryType() {
		// Labels are built in values() order, so the dialog's index which maps straight back to
		// the constant whose name() is stored.
		final PatientIdEntryType[] types = PatientIdEntryType.values();
		final String[] labels = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			labels[i] = types[i].label;
		}
		new AlertDialog.Builder(this.activity).setTitle("Patient ID entry method")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
								.putString("PatientIDEntryType", types[which].name()).commit();
						// commit() writes synchronously, so the new value is stored before the
						// cached PatientIdEntryType is cleared and read again.
						PatientIdEntryType.current = null;
						activity.adapter.notifyDataSetChanged();
					}
				}).show();
	}

	private void chooseAgeEntryType() {
		// Modes 1 and 2 are stored under the names CatalogUtils.ageEntryModeFromName reads.
		final String[] names = new String[] { "YEARS_MONTHS_DAYS", "DATE_OF_BIRTH" };
		// labels and names share index order, so choosing label i stores names[i].
		final String[] labels = new String[] { CatalogUtils.ageEntryModeLabel(1), CatalogUtils.ageEntryModeLabel(2) };
		new AlertDialog.Builder(this.activity).setTitle("Age/DoB entry method")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
								.putString("AgeEntryType", names[which]).commit();
						// Resets the cached mode so the newly stored name is read the next time it
						// is needed.
						CatalogUtils.cachedAgeEntryMode = 0;
						activity.adapter.notifyDataSetChanged();
					}
				}).show();
	}

	private void chooseOperationDate() {
		final String[] labels = new String[] { "Last operation date", "Current date" };
		new AlertDialog.Builder(this.activity).setTitle("Default operation date")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
								.putBoolean(USE_LAST_OP_DATE, which == 0).commit();
						ChangeDetector.useLastOpDate = null;
						activity.adapter.notifyDataSetChanged();
					}
				}).show();
	}

	private void chooseLogLevel() {
		final LogLevel[] levels = LogLevel.values();
		final String[] labels = new String[levels.length];
		for (int i = 0; i < levels.length; i++) {
			labels[i] = levels[i].label;
		}
		new AlertDialog.Builder(this.activity).setTitle("Log level")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Stored by constant name, which LogLevel.fromPreferences reads with valueOf.
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
								.putString("LogLevel", levels[which].name()).commit();
						LogLevel.current = null;
						// The log level row belongs to the support section, so that section's
						// adapter, activity.support, is the one refreshed.
						activity.support.notifyDataSetChanged();
					}
				}).show();
	}

	private void emailSupport() {
		final StringBuilder report = new StringBuilder();
		final File file;
		try {
			// createLogFile returns the file attached below and appends to report the text used as
			// the mail body. Any exception it throws shows an alert, and no mail is sent.
			file = SettingsActivity.createLogFile(this.activity, report);
		} catch (final Exception ex) {
			new AlertDialog.Builder(this.activity).setTitle("Email support")
					.setMessage("The log file could not be created: " + ex.getLocalizedMessage())
					.setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "Mobile eLogbook support, version " + this.activity.versionName);
		send.putExtra(Intent.EXTRA_TEXT, report.toString());
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// 106 makes SettingsActivity delete the log file when the chooser returns.
		this.activity.startActivityForResult(Intent.createChooser(send, "Email support"), 106);
	}
}
