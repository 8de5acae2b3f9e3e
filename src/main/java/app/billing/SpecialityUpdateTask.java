/*
 * Receives the list of specialities that need updating for AuthenticationFragment and chooses the
 * next step. It closes the update-check progress dialog, then shows an error, starts downloading
 * the updates or finishes the activity. The stored username and password are only passed on to the
 * download task.
 */
package app.billing;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.util.Log;

import app.database.LogbookDatabaseHelper;
import app.telterex.ProgressDialogFragment;
import app.sync.SpecialtyListTask;
import net.lansaria.mobileelogbook.R;

import java.util.ArrayList;

import app.model2.Speciality;

public final class SpecialityUpdateTask extends SpecialtyListTask {
        private final AuthenticationFragment owner;
        private String username, password;

        public SpecialityUpdateTask(AuthenticationFragment owner, ContentResolver resolver,
                             String username, String password) {
            super(resolver);
            this.owner = owner;
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPostExecute(ArrayList<Speciality> result) {
            Log.d(SpecialityUpdateTask.class.getSimpleName(), "specialities for update: " + result);

            DialogFragment f = (DialogFragment) owner.getFragmentManager()
                    .findFragmentByTag("UpdateCheckProgressDialog");

            // The dialog tagged UpdateCheckProgressDialog is shown by SubscriptionCheckTask before
            // this task starts, so it is expected to exist here.
            f.dismiss();

            // A null result means the list could not be fetched: shown like a failed download.
            if (result == null) {
                AppDialogFragment.newOkDialog(owner.getActivity(),
                        R.string.error_occured_title,
                        R.string.update_download_error_message,
                        owner.getTag())
                        .show(owner.getFragmentManager(), AuthenticationFragment.DIALOG_UPDATE_DOWNLOAD_ERROR);
            } else if (result.size() > 0) {
                // there are updates available
                ProgressDialogFragment.newInstance(
                        10000,
                        owner.getActivity().getString(R.string.update_downloading_data),
                        null,
                        false,
                        true).show(owner.getFragmentManager(),
                        "DownloadUpdatesProgressDialog");

                // download all identified updates
                owner.downloadUpdatesTask = new DownloadUpdatesTask(owner,
                        new LogbookDatabaseHelper(owner.getActivity()),
                        username, password);
                // Execution starts after the download progress dialog is shown; the task is kept
                // in owner.downloadUpdatesTask along with a new database helper and the
                // credentials, and the same checked list becomes its input.
                owner.downloadUpdatesTask.execute(result);

            } else {
                // no updates are available
                owner.getActivity().finish();
            }
        }

    }
