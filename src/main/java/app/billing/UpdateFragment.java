/*
 * Drives a stand-alone update screen: on creation it checks for a network connection, then either
 * shows a progress dialog and starts UpdateCheckTask or shows a network error dialog. The task
 * fields are public so CancelDownloadListener can inspect and cancel them. The back key opens a
 * Yes/No cancel prompt, and any result from the dialogs that target this fragment closes the
 * activity.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import app.telterex.BackPressable;
import app.telterex.IndeterminateProgressDialogFragment;
import net.lansaria.mobileelogbook.R;

public final class UpdateFragment extends Fragment implements DialogResultListener, BackPressable {

    public UpdateCheckTask updateCheckTask;
    public DownloadProgressTask downloadTask;
    /**
     * Read from the ARGUMENT_SHOW_NO_UPDATES_DIALOG argument in onCreate; it stays false when
     * there are no arguments or the key is missing.
     */
    public boolean showNoUpdatesDialog = false;

    @Override
    public void onDialogResult(String tag, boolean positive) {
        // Ends the screen for every dialog result, whichever button was pressed and whatever the
        // tag.
        getActivity().finish();
    }

    @Override
    public void onBackRequested() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("Cancel?");
        b.setMessage("Cancel download of updates?");
        b.setCancelable(false);
        // Yes passes mode 0, which cancels a running task; No passes 1, which does nothing beyond
        // closing the prompt.
        b.setPositiveButton("Yes", new CancelDownloadListener(this, 0));
        b.setNegativeButton("No", new CancelDownloadListener(this, 1));
        AlertDialog d = b.create();
        d.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            showNoUpdatesDialog = args.getBoolean("ARGUMENT_SHOW_NO_UPDATES_DIALOG", false);
        }

        // check for network availability
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo() returns null when there is no default network, so both that case
        // and a network that is not yet connected lead to the error dialog.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {
            // show update dialog
            IndeterminateProgressDialogFragment.newInstance(
                    getActivity(),
                    R.string.update_checking)
                    .show(getFragmentManager(), "UpdateCheckProgressDialog");
            // network is available, so proceed to check for updates
            // get list of updates
            updateCheckTask = new UpdateCheckTask(this, getActivity().getContentResolver(), 1);
            updateCheckTask.execute();
        } else {
            // network is not available, display error and finish
            AppDialogFragment.newNetworkUnavailableDialog(getActivity(), getTag())
                    .show(getFragmentManager(), "UpdateCheckErrorDialog");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // A configuration change such as rotation keeps the tasks running for the recreated
        // activity; any other pause, such as leaving the screen, cancels unfinished tasks without
        // interrupting their threads.
        if (!getActivity().isChangingConfigurations()) {
            if (updateCheckTask != null && updateCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
                updateCheckTask.cancel(false);
            }

            if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                downloadTask.cancel(false);
            }
        }
    }
}
