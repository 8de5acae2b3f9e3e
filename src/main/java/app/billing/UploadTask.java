/*
 * Finishes an upload for UploadFragment: it closes the cursor it was given, dismisses the upload
 * progress dialog and maps the three-way result to an outcome. true records the upload time and
 * ends the activity with RESULT_OK. false and null show the same failure message under different
 * tags, and UploadFragment answers both by finishing with RESULT_CANCELED.
 */
package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import net.lansaria.mobileelogbook.R;

final class UploadTask extends app.sync2.UploadTask
{
	private Cursor cursor;
	private UploadFragment fragment;

	UploadTask(UploadFragment fragment, Activity activity, String userName, String password, Cursor cursor)
	{
		super(activity, userName, password);

		this.fragment = fragment;
		this.cursor = cursor;
	}

	@Override
	protected void onPostExecute(Boolean responseOk)
	{
		Log.d(UploadTask.class.getSimpleName(), "onPostExecute: " + responseOk);

		// The cursor belongs to this task and is closed on both completion and cancellation.
		if (cursor != null)
			cursor.close();

		FragmentManager fm = fragment.getFragmentManager();
		((DialogFragment) fm.findFragmentByTag("UploadProgressDialog")).dismiss();

		// null is checked first because unboxing it in the next test would throw.
		if (responseOk == null)
		{
			AppDialogFragment.newOkDialog(
					fragment.getActivity(),
					R.string.upload_failed_title,
					R.string.upload_failed_message,
					fragment.getTag())
			.show(fragment.getFragmentManager(), UploadFragment.DIALOG_UPLOAD_ERROR);
		}
		else if (responseOk)
		{
			long currentTime = System.currentTimeMillis();

			// commit writes synchronously, so LastUploaded is saved before the activity finishes.
			PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext()).edit().putLong("LastUploaded", currentTime).commit();
			fragment.getActivity().setResult(Activity.RESULT_OK);
			fragment.getActivity().finish();
		}
		else
		{
			AppDialogFragment.newOkDialog(
					fragment.getActivity(),
					R.string.upload_failed_title,
					R.string.upload_failed_message,
					fragment.getTag())
			.show(fragment.getFragmentManager(), UploadFragment.DIALOG_UPLOAD_REJECTED);
		}
	}

	@Override
	protected void onProgressUpdate(Integer[] progress)
	{
		int value = progress[0];

		// Progress is skipped while the fragment is detached or the dialog is missing.
		if (fragment.getFragmentManager() != null)
		{
			DialogFragment dialog = (DialogFragment)fragment.getFragmentManager().findFragmentByTag("UploadProgressDialog");

			if (dialog != null)
			{
				ProgressDialog progressDialog = (ProgressDialog) dialog.getDialog();
				if (progressDialog != null)
					progressDialog.setProgress(value);
			}
		}
	}

	@Override
	protected void onCancelled()
	{
		Log.d(UploadTask.class.getSimpleName(), "upload cancelled");

		if (cursor != null)
			cursor.close();

		// Cancellation finishes the activity without setting a result, unless the fragment is
		// already detached.
		if (fragment.getActivity() != null)
			fragment.getActivity().finish();
	}
}
