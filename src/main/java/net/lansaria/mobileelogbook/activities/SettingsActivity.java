/*
 * Builds a PIN-locked settings list from one MainMenuAdapter that combines user, subscription,
 * settings, download and support sections. Three of those sections are filled by loaders 0 to 2,
 * and clicks go to SettingsItemClickListener. Chooser results come back to onActivityResult by
 * request code: 101 stores the speciality through the user-info provider, and 102, 103 and 105 set
 * a per-speciality hospital, country or consultant. Those choices update both the default shared
 * preferences and static state in the Prefs classes, then redraw the settings section. Code 106
 * deletes the log file that createLogFile builds.
 */
package net.lansaria.mobileelogbook.activities;

import app.sync.CatalogUtils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

import app.telterex.ConsultantPrefs;
import app.telterex.CountryPrefs;
import app.telterex.HospitalPrefs;
import app.telterex.AccountStore;

import app.adapters.MainMenuAdapter;

import app.logbook.ui.UserMenuAdapter;
import app.logbook.ui.LogFileFilter;
import app.logbook.ui.PinLockListActivity;
import app.logbook.ui.SettingsItemClickListener;
import app.logbook.ui.SettingsListAdapter;
import app.logbook.ui.SubscriptionAdapter;
import app.logbook.ui.SupportListAdapter;

/**
 * Activity to show various settings screens.
 */
public class SettingsActivity extends PinLockListActivity {
	/** The newline (line.separator) character being used on the current platform. */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/**
	 * Support section adapter, created in onCreate and passed to the MainMenuAdapter.
	 */
	public SupportListAdapter support;
	/**
	 * Settings section; null until onCreate, and onActivityResult calls notifyDataSetChanged on it
	 * after each stored choice so the shown values refresh.
	 */
	public SettingsListAdapter adapter = null;
	/**
	 * Version name of the installed package, read in onCreate; stays empty if that lookup throws.
	 */
	public String versionName = "";

	/**
	 * Has logcat dump the log to MobileTelterex.txt in the external files directory, then appends the
	 * path and contents of each matching file in that directory to the same file, noting each added
	 * file (or the exception that stopped the process) in the given builder.
	 */
	public static File createLogFile(final SettingsActivity activity, final StringBuilder report)
			throws IOException, InterruptedException {
		final String separator = SettingsActivity.LINE_SEPARATOR;
		final File path = activity.getExternalFilesDir(null);
		// Ensures the external files directory exists; the result of mkdir is not checked.
		path.mkdir();
		final File file = new File(CatalogUtils.appendTwo(new StringBuilder().append(path), File.separator,
				"MobileTelterex.txt"));
		// Removes any earlier dump so the file starts from this logcat run.
		if (file.exists()) {
			file.delete();
		}
		// -d makes logcat dump the log and exit; it is waited for, so it has finished writing the
		// file before the copies are appended.
		final String command = "logcat -d -v long -f " + file.getAbsolutePath();
		Runtime.getRuntime().exec(command).waitFor();
		// LogFileFilter decides which files in the directory are copied after the logcat output.
		final File[] logFiles = path.listFiles(new LogFileFilter());
		// Append mode keeps logcat's output at the top and adds the copies after it.
		final OutputStream out = new FileOutputStream(file, true);
		// Files are copied in chunks of at most 1024 bytes.
		final byte[] buffer = new byte[1024];
		// Remembers the current path so the catch block can name the file that failed; it is still
		// empty if the failure comes before the first file.
		String logPath = "";
		try {
			for (final File logFile : logFiles) {
				logPath = logFile.getAbsolutePath();
				// The path header is written even for unreadable files, but only files that were
				// read are reported as added.
				out.write((logPath + separator).getBytes());
				if (logFile.exists() && logFile.canRead()) {
					try (InputStream in = new FileInputStream(logFile)) {
						while (true) {
							final int read = in.read(buffer);
							// read returns -1 at end of file; a 2500-byte file, for example, takes
							// reads of 1024, 1024 and 452 bytes before -1.
							if (read < 0) {
								break;
							}
							out.write(buffer, 0, read);
							out.flush();
						}
						report.append("Added ");
						report.append(logPath);
						report.append(separator);
					}
				}
			}
		}
		catch (Exception ex) {
			// Any exception ends the whole loop, so later files are skipped, yet the partly
			// written file is still returned.
			report.append("Exception occurred adding " + logPath + ": " + ex.getLocalizedMessage() + separator);
		}
		finally {
			try {
				// Close errors are swallowed so the caller still receives the file.
				out.close();
			}
			catch (Exception ex) {}
		}
		return file;
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent returnedIntent) {
		Uri chosenUri;
		Cursor cursor = null;

		// Only codes 101, 102, 103, 105 and 106 are handled; any other request code is ignored.
		switch (requestCode) {
			case 101:
				if (resultCode == RESULT_OK) {
					// The chosen speciality is written through the user-info provider, and
					// AccountStore.refresh then reloads the cached account so later reads see it.
					final String speciality = returnedIntent.getExtras().getString("Speciality");

					final ContentValues values = new ContentValues();
					values.put("Speciality", speciality);
					getContentResolver().update(UserInfoContentProvider.userInfoUri, values, null, null);
					AccountStore.refresh();
				}
				break;

			case 102:
				if (resultCode == RESULT_OK) {
					// The chooser returns a row URI, and the id is queried back from the provider
					// rather than taken from the extras.
					chosenUri = returnedIntent.getExtras().getParcelable("vnd.android.cursor.item/Hospitals");
					try {
						cursor = getContentResolver().query(chosenUri, new String[] {"HospitalId"},
								null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								@SuppressLint("Range")
								final int id = cursor.getInt(cursor.getColumnIndex("HospitalId"));
								// Defaults are kept per speciality, so the current user's
								// speciality selects which default is set.
								final String speciality = AccountStore.getUserInfo(getApplicationContext()).m_speciality;
								HospitalPrefs.setDefaultHospital(id, speciality);

								// Picking a specific hospital turns "use last hospital" off in
								// both preferences and the static flag, keeping the two in step.
								PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).edit()
										.putBoolean("UseLastHospital", false).commit();
								HospitalPrefs.useLastHospital = Boolean.FALSE;

								adapter.notifyDataSetChanged();
							}
						}
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				else if (resultCode == RESULT_FIRST_USER) {
					// RESULT_FIRST_USER turns "use last hospital" on in preferences and the static
					// flag, and leaves the stored default hospital untouched.
					PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).edit()
							.putBoolean("UseLastHospital", true).commit();
					HospitalPrefs.useLastHospital = Boolean.TRUE;
					adapter.notifyDataSetChanged();
				}
				break;

			case 103:
				if (resultCode == RESULT_OK) {
					chosenUri = returnedIntent.getExtras().getParcelable("vnd.android.cursor.item/Countries");
					try {
						cursor = getContentResolver().query(chosenUri, new String[] {"CountryId"},
								null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							@SuppressLint("Range")
							final int id = cursor.getInt(cursor.getColumnIndex("CountryId"));
							final String speciality = AccountStore.getUserInfo(getApplicationContext()).m_speciality;
							final Context context = getApplicationContext();
							if (context != null) {
								// The key is "DefaultCountry" followed by the speciality; a
								// speciality "X" gives "DefaultCountryX".
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putInt("DefaultCountry" + speciality, id).commit();
							}
							// The in-memory map is updated even when the preference write was
							// skipped for a null context.
							CountryPrefs.countries.put(speciality, id);

							adapter.notifyDataSetChanged();
						}
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				break;

			case 106:
				// Deletes the shared log file once the email was sent.
				File path = getExternalFilesDir(null);
				// Rebuilds the same path that createLogFile uses, whatever the result code.
				path.mkdir();
				File file = new File(CatalogUtils.appendTwo(new StringBuilder().append(path), File.separator,
						"MobileTelterex.txt"));
				if (file.exists() && file.canWrite()){
					file.delete();
				}
				break;

			case 105:
				if (resultCode == RESULT_OK) {
					chosenUri = returnedIntent.getExtras().getParcelable("vnd.android.cursor.item/Consultants");
					try {
						cursor = getContentResolver().query(
								chosenUri,
								new String[] {"GMNum"},
								null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								@SuppressLint("Range")
								final String gmnum = cursor.getString(cursor.getColumnIndex("GMNum"));
								final String speciality = AccountStore.getUserInfo(getApplicationContext()).m_speciality;
								final MobileTelterexApplication application = MobileTelterexApplication.instance;
								if (application != null) {
									// The key is "DefaultConsultant" followed by the speciality,
									// stored as the consultant's GMNum string.
									PreferenceManager.getDefaultSharedPreferences(application).edit()
											.putString("DefaultConsultant" + speciality, gmnum).commit();
								}
								ConsultantPrefs.defaultConsultants.put(speciality, gmnum);
								PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).edit()
										.putBoolean("UseLastConsultant", false).commit();
								ConsultantPrefs.useLastConsultant = Boolean.FALSE;

								adapter.notifyDataSetChanged();
							}
						}
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				else if (resultCode == RESULT_FIRST_USER) {
					// Same as the hospital case: reuse of the last consultant is switched on and
					// the stored default is kept.
					PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).edit()
							.putBoolean("UseLastConsultant", true).commit();
					ConsultantPrefs.useLastConsultant = Boolean.TRUE;
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		final UserMenuAdapter userMenuAdapter = new UserMenuAdapter(this);
		final SubscriptionAdapter subscriptionAdapter = new SubscriptionAdapter(this);
		// Must be assigned before loader 2 starts and before any result arrives, because
		// onActivityResult refreshes it.
		adapter = new SettingsListAdapter(this);
		// Static two-row downloads section that needs no loader.
		final ArrayAdapter<String> downloadsAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1,
				android.R.id.text1,
		        new String[] {"Download Favourites", "Check for data updates"});
		// A failed package lookup leaves versionName empty instead of stopping the screen.
		try {
			final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		}
		catch (Exception ex) {}

		support = new SupportListAdapter(this);
		final MainMenuAdapter menuAdapter = new MainMenuAdapter(getApplicationContext(), userMenuAdapter,
				subscriptionAdapter, adapter, downloadsAdapter, support );
		setListAdapter(menuAdapter);

		// Each section adapter is also its own loader callback; ids 0, 1 and 2 keep the three
		// loads apart.
		getLoaderManager().initLoader(0, null, userMenuAdapter);
		getLoaderManager().initLoader(1, null, subscriptionAdapter);
		getLoaderManager().initLoader(2, null, adapter);
		getListView().setOnItemClickListener(new SettingsItemClickListener(this, menuAdapter, 1));
	}

	@Override
	public final boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// Home (the Up arrow) only finishes the activity; true is returned for every item, so none
		// is passed on.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			default:
				break;
		}

		return true;
	}

}
