package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.database.LogbookDatabaseHelper;
import app.model2.Speciality;
import app.telterex.ProgressDialogFragment;
import app.sync.SpecialtyListTask;
import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.fragments.RootFragment;
import app.data.OperationProjection;

/**
 * mode 0 is a background check that stays quiet when there is nothing to do; any other value is
 * the foreground flow, which expects an UpdateFragment.
 */
public final class UpdateCheckTask extends SpecialtyListTask {
  public final int mode;
  public final Fragment fragment;

  private static final int BACKGROUND = 0,
                           FOREGROUND = 1;

  public UpdateCheckTask(Fragment fragment, ContentResolver resolver, int mode) {
    super(resolver);
    this.mode = mode;
    this.fragment = fragment;
  }

  /**
   * A null list means the check failed and an empty list means there are no updates; the
   * foreground branch tells these apart.
   */
  public void handleUpdateList(List list) {
    switch (this.mode) {
      case BACKGROUND: {
        Log.d(UpdateCheckTask.class.getSimpleName(), "specialities for update: " + list);

        // if updates are available, ask user to initiate download rather than just download
        // if there are no updates, don't inform user if this is a background check
        if (list != null && list.size() > 0) {
          // The background mode requires the fragment to be a RootFragment, otherwise this cast
          // throws.
          RootFragment root = (RootFragment) this.fragment;
          DialogFragment dialog = AppDialogFragment.newConfirmDialog(
              root.getActivity(),
              R.string.updates_available_title,
              R.string.updates_available_message,
              android.R.string.yes, android.R.string.no,
              root.getTag()
          );
          dialog.show(root.getFragmentManager(), "DownloadAvailableDialog");
        }

        break;
      }

      default: {
        Log.d(UpdateCheckTask.class.getSimpleName(), "specialities for update: " + list);

        UpdateFragment fragment = (UpdateFragment) this.fragment;

        // remove the busy dialog
        FragmentManager manager = fragment.getFragmentManager();
        // Assumes the progress dialog with this tag is still showing; if it is missing, dismiss
        // throws a NullPointerException.
        DialogFragment busy = (DialogFragment) manager.findFragmentByTag("UpdateCheckProgressDialog");
        busy.dismiss();

        DialogFragment dialog;
        if (list != null) {
          // if the list has elements then prepare for download of all records
          if (list.size() > 0) {
            // get operations
            Activity activity = fragment.getActivity();
            final Cursor operationsCursor = activity.getContentResolver().query(OperationsContentProvider.CONTENT_URI,
                OperationProjection.PROJECTION,
                null, null,
                null
            );

            // if there are unregistered operations then prompt the user to
            // register and upload them first
            if (operationsCursor.getCount() > 0) {
              operationsCursor.close();
              dialog = AppDialogFragment.newOkDialog(fragment.getActivity(),
                  R.string.updates_available_title,
                  R.string.updates_available_pending_uploads_message,
                  fragment.getTag()
              );
              dialog.show(fragment.getFragmentManager(), "UpdatesAvailablePendingUploadsDialog");
              // Leaves the switch so no download starts.
              break;
            }
            operationsCursor.close();

            // show the download progress
            DialogFragment dp = ProgressDialogFragment.newInstance(
                10000,
                fragment.getActivity().getString(R.string.update_downloading_data),
                fragment.getTag(),
                false,
                true
            );
            dp.show(fragment.getFragmentManager(), "DownloadProgressDialog");

            // start the update task for all speciality ids to download
            fragment.downloadTask = new DownloadProgressTask(fragment,
                new LogbookDatabaseHelper(fragment.getActivity())
            );
            //noinspection unchecked
            fragment.downloadTask.execute(new List[]{list});
            break;
          } else if (!fragment.showNoUpdatesDialog) {
            // nothing to download and no need to tell the user
            fragment.getActivity().finish();
            break;
          }

          // there are no downloads available so just inform the user and respond accordingly
          dialog = AppDialogFragment.newOkDialog(fragment.getActivity(),
              R.string.no_updates_title,
              R.string.no_updates_message,
              fragment.getTag()
          );
          dialog.show(fragment.getFragmentManager(), "NoUpdatesAvailable");
        } else {
          dialog = AppDialogFragment.newOkDialog(fragment.getActivity(),
              R.string.error_occured_title,
              R.string.update_check_error_message,
              fragment.getTag()
          );
          dialog.show(fragment.getFragmentManager(), "UpdateCheckErrorDialog");
        }
        break;
      }
    }
  }

  @Override
  public void onCancelled() {
    switch (this.mode) {
      case FOREGROUND:
        UpdateFragment fragment = (UpdateFragment) this.fragment;
        // After a cancel the fragment may already be detached, so the activity is null-checked
        // before finishing.
        if(fragment.getActivity() != null)
          fragment.getActivity().finish();
        break;
      default:
        super.onCancelled();
        break;
    }
  }

  @Override
  public void onPostExecute(ArrayList<Speciality> result) {
    handleUpdateList(result);
  }
}
