/*
 * Reports the end of a table update download to AuthenticationFragment. It dismisses the progress
 * dialog, then either starts the favourites step under a new progress dialog or shows an error
 * dialog whose tag makes AuthenticationFragment finish the activity.
 */
package app.billing;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.util.Log;

import app.database.LogbookDatabaseHelper;
import app.telterex.ProgressDialogFragment;
import app.sync.TablesUpdateTask;

import net.lansaria.mobileelogbook.R;

/**
 * Downloads table updates for AuthenticationFragment and, on success, chains straight into the favourites
 * download using the same credentials.
 */
final class DownloadUpdatesTask extends TablesUpdateTask
{
	private AuthenticationFragment fragment;
	private String userName, password;

	DownloadUpdatesTask(AuthenticationFragment fragment, LogbookDatabaseHelper dbHelper, String userName, String password)
	{
		super(dbHelper);

		this.fragment = fragment;
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Expects a dialog tagged DownloadUpdatesProgressDialog to be showing when the task ends;
		// the lookup result is cast and dismissed directly.
		FragmentManager fm = fragment.getFragmentManager();
		((DialogFragment)fm.findFragmentByTag("DownloadUpdatesProgressDialog")).dismiss();

		Log.d(DownloadUpdatesTask.class.getSimpleName(), "download updates complete: " + success);

		if (success)
		{
			// This dialog is shown before the next task starts, so FavouritesTask finds it by this
			// tag on its first progress update.
			DialogFragment dialog = ProgressDialogFragment.newInstance(10000, fragment.getActivity().getString(R.string.update_downloading_favourite), null, false, true);
			dialog.show(fm, "DownloadFavouritesProgressDialog");

			// Stored on the fragment so that AuthenticationFragment.onPause can cancel it. Mode 0 makes
			// FavouritesTask report back to AuthenticationFragment dialogs.
			fragment.favouritesTask = new FavouritesTask(fragment, fragment.getActivity(), 0);
			fragment.favouritesTask.execute(userName, password);
		}
		else
		{
			// AuthenticationFragment.onDialogResult finishes the activity for this tag whichever
			// button is pressed.
			AppDialogFragment.newOkDialog(
					fragment.getActivity(),
					R.string.error_occured_title,
					R.string.update_download_error_message,
					fragment.getTag())
			.show(fragment.getFragmentManager(), AuthenticationFragment.DIALOG_UPDATE_DOWNLOAD_ERROR);
		}
	}

	@Override
	protected void onProgressUpdate(Integer[] progress)
	{
		// Has the same precondition as onPostExecute, and only the first progress value is used.
		DialogFragment dialog = (DialogFragment)fragment.getFragmentManager().findFragmentByTag("DownloadUpdatesProgressDialog");
		int value = progress[0];
		((ProgressDialog) dialog.getDialog()).setProgress(value);
	}
}
