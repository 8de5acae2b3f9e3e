/*
 * Runs the table update download for UpdateFragment and ties the task's callbacks to that
 * fragment's screen. Progress values move the bar of the dialog tagged DownloadProgressDialog,
 * success closes the activity, failure shows an error dialog and cancellation closes the activity.
 */
package app.billing;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.util.Log;

import app.database.LogbookDatabaseHelper;
import app.sync.TablesUpdateTask;
import net.lansaria.mobileelogbook.R;

public final class DownloadProgressTask extends TablesUpdateTask {

        private final UpdateFragment owner;

        public DownloadProgressTask(final UpdateFragment owner,
                             final LogbookDatabaseHelper helper) {
            super(helper);
            this.owner = owner;
        }

        @Override
        protected void onCancelled() {
            // The fragment may already be detached when cancellation completes, so the activity is
            // finished only while one is attached.
            if (owner.getActivity() != null) {
                owner.getActivity().finish();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ((DialogFragment) owner.getFragmentManager().findFragmentByTag("DownloadProgressDialog")).dismiss();

            Log.d(DownloadProgressTask.class.getSimpleName(), "download updates complete: " + result);

            // A true result means the tables were updated and the activity closes; otherwise the
            // OK-only error dialog names the owner's tag as its target.
            if (result) {
                owner.getActivity().finish();
            } else {
                AppDialogFragment.newOkDialog(owner.getActivity(),
                        R.string.error_occured_title,
                        R.string.update_download_error_message,
                        owner.getTag())
                        .show(owner.getFragmentManager(), "UpdateDownloadErrorDialog");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // check if owner fragment is attached to an activity
            if (owner.getFragmentManager() == null) {
                // fragment is not attached, this update can be ignored
                return;
            }

            // values[0] is taken as the new progress; the dialog lookup and getDialog() can both
            // return null while the progress dialog is not shown or is being recreated, and such
            // updates are dropped.
            DialogFragment progress = (DialogFragment) owner.getFragmentManager()
                    .findFragmentByTag("DownloadProgressDialog");

            if (progress != null) {
                ProgressDialog dialog = (ProgressDialog) progress.getDialog();
                if (dialog != null) {
                    dialog.setProgress(values[0]);
                }
            }
        }

    }
