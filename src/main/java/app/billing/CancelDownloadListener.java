/*
 * Handles the Yes and No buttons of the cancel prompt shown by UpdateFragment.onBackRequested; Yes
 * (mode 0) stops whichever background task is still running, or closes the activity when none is.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

public final class CancelDownloadListener implements DialogInterface.OnClickListener {

        private final int mode;
        private final UpdateFragment owner;

        public CancelDownloadListener(UpdateFragment owner, int mode) {
            this.mode = mode;
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // only the confirming button cancels
            if (mode != 0) {
                return;
            }
            AsyncTask taskToCancel = null;
            // The update check is tested before the download, so when both are unfinished only the
            // check is cancelled. cancel(false) lets a running doInBackground finish its current
            // work instead of interrupting the thread.
            if (owner.updateCheckTask != null && owner.updateCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
                taskToCancel = owner.updateCheckTask;
            } else if (owner.downloadTask != null && owner.downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                taskToCancel = owner.downloadTask;
            } else {
                // task is finished or missing, so close the activity
                owner.getActivity().finish();
                return;
            }
            taskToCancel.cancel(false);
        }
    }
