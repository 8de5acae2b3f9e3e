/*
 * Runs the favourites download and routes its progress, completion and cancellation to whichever
 * fragment started it. The mode picks both the fragment type to cast to and the progress dialog
 * tag to look up. In either mode, success finishes the host activity and failure shows an OK
 * dialog.
 */
package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.util.Log;

import app.sync.ContentSyncTask;

import net.lansaria.mobileelogbook.R;

/**
 * Downloads favourites and reports either to AuthenticationFragment (mode 0) or to FavouritesFragment
 * (any other mode). Each mode uses its own progress-dialog tag.
 */
final class FavouritesTask extends ContentSyncTask
{
	// 0: started from AuthenticationFragment, otherwise from FavouritesFragment
	private int mode;
	private Fragment fragment;

	FavouritesTask(Fragment fragment, Activity activity, int mode)
	{
		super(activity);
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		onSettingsLoaded(success);
	}

	@Override
	protected void onProgressUpdate(Integer[] progress)
	{
		updateProgress(progress);
	}

	@Override
	protected void onCancelled()
	{
		// Only mode 1 finishes the activity on cancellation, and only while the fragment is still
		// attached. Mode 0 and any other value fall back to ContentSyncTask's handling.
		if (mode == 1)
		{
			if (fragment.getActivity() != null)
				fragment.getActivity().finish();
		}
		else
			super.onCancelled();
	}

	private void onSettingsLoaded(Boolean success)
	{
		if (mode == 0)
		{
			// In mode 0 the fragment must be an AuthenticationFragment, and the dialog shown by
			// DownloadUpdatesTask must still exist.
			AuthenticationFragment fragment = (AuthenticationFragment)this.fragment;
			FragmentManager fm = fragment.getFragmentManager();
			((DialogFragment)fm.findFragmentByTag("DownloadFavouritesProgressDialog")).dismiss();

			Log.i(FavouritesTask.class.getSimpleName(), "get user settings complete: " + success);

			// Success ends the login flow by finishing the activity. On failure, the dialog's tag
			// makes AuthenticationFragment.onDialogResult finish the activity once the dialog is
			// answered.
			if (success)
				fragment.getActivity().finish();
			else
				AppDialogFragment.newOkDialog(
						fragment.getActivity(),
						R.string.error_occured_title,
						R.string.favourites_download_error_message,
						fragment.getTag())
				.show(fragment.getFragmentManager(), AuthenticationFragment.DIALOG_FAVOURITES_DOWNLOAD_ERROR);
		}
		else
		{
			Log.d(FavouritesTask.class.getSimpleName(), "get user settings complete: " + success);

			// Any mode other than 0 casts to FavouritesFragment and dismisses the dialog tagged
			// FavouritesProgressDialog.
			FavouritesFragment fragment = (FavouritesFragment)this.fragment;
			FragmentManager fm = fragment.getFragmentManager();
			((DialogFragment)fm.findFragmentByTag("FavouritesProgressDialog")).dismiss();

			// Both modes show their failure using the AuthenticationFragment error tag. A host reacting
			// to that tag therefore treats either failure the same way.
			if (success)
				fragment.getActivity().finish();
			else
				AppDialogFragment.newOkDialog(
						fragment.getActivity(),
						R.string.error_occured_title,
						R.string.favourites_download_error_message,
						fragment.getTag())
				.show(fragment.getFragmentManager(), AuthenticationFragment.DIALOG_FAVOURITES_DOWNLOAD_ERROR);
		}
	}

	private void updateProgress(Integer[] progress)
	{
		if (mode == 0)
		{
			AuthenticationFragment fragment = (AuthenticationFragment)this.fragment;
			// Mode 0 needs the DownloadFavouritesProgressDialog to be showing for every update.
			DialogFragment dialog = (DialogFragment)fragment.getFragmentManager().findFragmentByTag("DownloadFavouritesProgressDialog");
			int value = progress[0];
			((ProgressDialog)dialog.getDialog()).setProgress(value);
		}
		else
		{
			int value = progress[0];
			FavouritesFragment fragment = (FavouritesFragment)this.fragment;
			// The other mode skips the update when the fragment is detached, the dialog is gone,
			// or its Dialog has not been created yet.
			if (fragment.getFragmentManager() != null)
			{
				DialogFragment dialog = (DialogFragment)fragment.getFragmentManager().findFragmentByTag("FavouritesProgressDialog");
				if (dialog != null)
				{
					ProgressDialog progressDialog = (ProgressDialog)dialog.getDialog();
					if (progressDialog != null)
						progressDialog.setProgress(value);
				}
			}
		}
	}
}
