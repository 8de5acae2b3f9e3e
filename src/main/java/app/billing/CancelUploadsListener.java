/*
 * Click handler for UploadFragment's cancel-uploads confirmation, where mode 0 is attached to the
 * Yes button and mode 1 to the No button.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

final class CancelUploadsListener implements DialogInterface.OnClickListener
{
	// 0: cancel the running task, otherwise do nothing
	private int mode;
	private UploadFragment fragment;

	CancelUploadsListener(UploadFragment fragment, int mode)
	{
		this.mode = mode;
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (mode != 0)
			return;

		AsyncTask task;

		// Only the first unfinished task is cancelled, checked in the order subscription,
		// validation, upload, and its onCancelled handler decides what happens next. With none
		// running, the activity is finished here.
		if (fragment.subscriptionTask != null && fragment.subscriptionTask.getStatus() != AsyncTask.Status.FINISHED)
			task = fragment.subscriptionTask;
		else if (fragment.validationTask != null && fragment.validationTask.getStatus() != AsyncTask.Status.FINISHED)
			task = fragment.validationTask;
		else if (fragment.uploadTask != null && fragment.uploadTask.getStatus() != AsyncTask.Status.FINISHED)
			task = fragment.uploadTask;
		else
		{
			fragment.getActivity().finish();
			return;
		}

		task.cancel(false);
	}
}
