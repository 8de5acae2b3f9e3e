/*
 * Lists stored operations loaded from the operations provider through a `CursorLoader` into a
 * `MainRowAdapter`, and opens `OperationActivity` to view, create or duplicate an entry, always
 * with request code 103. `onActivityCreated` builds the adapter before starting the loader, so
 * `onLoadFinished` and `onLoaderReset` always have an adapter to swap cursors into. When an
 * account exists, `onAttach` opens an `UpdateChecker` connection that `onDetach` closes. Results
 * from `UploadActivity` (102) can start an update check task, and results from `OperationActivity`
 * can restart it in duplicate mode. `onPause` cancels that update check task unless the activity
 * is only changing configuration.
 */
package net.lansaria.mobileelogbook.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.billing.AppDialogFragment;
import app.billing.RecordCountObserver;
import app.billing.UpdateCheckTask;
import app.billing.BackgroundCheckTask;
import app.billing.DialogResultListener;
import app.billing.MainRowAdapter;
import app.billing.DateColumnBinder;

import java.util.Date;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.SettingsActivity;
import net.lansaria.mobileelogbook.activities.UpdateActivity;
import net.lansaria.mobileelogbook.activities.UploadActivity;
import net.lansaria.mobileelogbook.activities.operations.OperationActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.views.LastUploadedTextView;
import net.lansaria.mobileelogbook.views.OpCountTextView;

import app.billingclient.UpdateChecker;

import callbacks.BillingCallback;

import app.telterex.AccountStore;

import app.font.ProfileTypefaceHelper;

/**
 * RootFragment is a ListFragment that lists all the operation summaries, with the option to create a new operation.
 * The operations can be deleted or duplicated by long-pressing on the list item.
 *
 */
public class RootFragment extends ListFragment implements DialogResultListener, LoaderManager.LoaderCallbacks {

    /**
     * Id under which the operations loader is registered with the activity's loader manager.
     */
    public static final int loaderId = 0;
    public MainRowAdapter operationAdapter = null;
    public UpdateChecker updateChecker;
    public UpdateCheckTask updateCheckTask;
    /**
     * Checked together with the account in `onAttach` before an update checker is started.
     */
    public boolean initialised = false;

    @Override
    public void onDialogResult(String dialogTag, boolean positive) {
        // Only a positive answer on the dialog tagged `DownloadAvailableDialog` opens the update
        // screen; every other dialog result is ignored.
        if (dialogTag.equals("DownloadAvailableDialog") && positive){
            startActivity(new Intent(getActivity(), UpdateActivity.class));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The update checker is created only when `AccountStore` returns an account for this
        // activity.
        if (AccountStore.get(activity) != null && !initialised){
            //Start the update check when an account exists and it has not run yet
            Context context = getContext();
            BillingCallback callback = new BillingCallback(8, this);
            // The check runs before the checker is built, so a null context throws and no
            // connection is started.
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            updateChecker = new UpdateChecker(context, callback);
            // This connection stays open until `onDetach` ends it.
            updateChecker.startConnection(new ProfileTypefaceHelper(14, this));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // `info.id` is the `_id` of the long-pressed row, so for id 42 the URI is the operations
        // content URI followed by `/42`.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Uri operationUri = Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + info.id);
        int itemId = item.getItemId();
        if(itemId == R.id.context_menu_delete){
            getActivity().getContentResolver().delete(operationUri, null, null);
            return true;
        }
        else if(itemId == R.id.context_menu_duplicate){

            // The adapter's cursor is moved to the pressed row to read its speciality; this shares
            // the adapter's cursor position.
            Cursor cursor = operationAdapter.getCursor();
            cursor.moveToPosition(info.position);
            String speciality = cursor.getString(cursor.getColumnIndex("Speciality"));
            Intent newIntent = new Intent(getActivity(), OperationActivity.class);
            newIntent.putExtra("vnd.android.cursor.item/operation", operationUri);
            newIntent.putExtra("Speciality", speciality);
            newIntent.putExtra("Duplicate", true);
            // Request code 103 routes the result to the `OperationActivity` case of
            // `onActivityResult`.
            this.startActivityForResult(newIntent, 103);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Same lookup as the duplicate path, but without the `Duplicate` flag, so the existing
        // operation is opened.
        Cursor c = operationAdapter.getCursor();
        c.moveToPosition(position);
        String speciality = c.getString(c.getColumnIndex("Speciality"));
        Uri operationUri = Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + id);
        Intent newIntent = new Intent(getActivity(), OperationActivity.class);
        newIntent.putExtra("vnd.android.cursor.item/operation", operationUri);
        newIntent.putExtra("Speciality", speciality);
        this.startActivityForResult(newIntent, 103);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor operationCursor = (Cursor) data;
        // The loader's cursor replaces the adapter's, and the list and count observer see the new
        // rows.
        operationAdapter.swapCursor(operationCursor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.add_menu_item) {
            // With no account or no speciality on it, the user is asked to select a speciality
            // instead of starting a new entry.
            String speciality = AccountStore.get(getActivity()) != null ? AccountStore.get(getActivity()).m_speciality : null;
            if(speciality == null){
                AppDialogFragment.newOkDialog(getActivity(), R.string.select_speciality_title, R.string.select_speciality_message, getTag())
                        .show(getFragmentManager(), "SelectSpecialityDialog");
            }
            else {
                // The count covers the loaded rows: with 49 rows a new operation opens, while with
                // 50 or more the limit dialog is shown instead.
                int numProcs = getListView().getAdapter().getCount();
                if(numProcs >= 50){
                    AppDialogFragment.newOkDialog(getActivity(), R.string.proc_limit_title, R.string.proc_limit_message, getTag())
                            .show(getFragmentManager(), "LimitReachedDialog");
                }else{
                    Intent newIntent = new Intent(getActivity(), OperationActivity.class);
                    newIntent.putExtra("Speciality", speciality);
                    this.startActivityForResult(newIntent, 103);
                }
            }
        }
        else if (item.getItemId() == R.id.upload_menu_item) {
            int numItems = getListView().getAdapter().getCount();//Upload may be done only if there is at least one operation entered
            if(numItems > 0){
                startActivityForResult(new Intent(getActivity(), UploadActivity.class), 102);
            }else{
                // The help dialog appears only once, because the flag is committed right after the
                // first showing; later taps with an empty list do nothing.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if(!prefs.getBoolean("UploadButtonHelpShown", false)) {
                    AppDialogFragment.newOkDialog(getActivity(), R.string.no_uploads_title, R.string.no_uploads_message, getTag())
                            .show(getFragmentManager(), "SelectSpecialityDialog");
                    prefs.edit().putBoolean("UploadButtonHelpShown", true).commit();
                }
            }
        }else if (item.getItemId() == R.id.settings_menu_item) {
            Intent newIntent = new Intent(getActivity(), SettingsActivity.class);
            this.startActivity(newIntent);
        }
        // Reports every menu item as handled, including ones not matched above.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity layout's `empty` view is shown while the adapter has no rows.
        getListView().setEmptyView(getActivity().findViewById(R.id.empty));
        String[] columns = {"PatientId", "Description", "OperationDate", "Speciality"};
        // Matched by position to the first three entries of `columns`, so the fourth column,
        // `Speciality`, has no view of its own.
        int[] columnControls = {R.id.textview_patientid, R.id.textview_operation, R.id.textview_date};
        OpCountTextView opCount = (OpCountTextView)getActivity().findViewById(R.id.count);
        operationAdapter = new MainRowAdapter(getActivity(), columns, columnControls);
        operationAdapter.setViewBinder(new DateColumnBinder(this));
        // Keeps the operation count view in step with the adapter whenever its data set changes.
        operationAdapter.registerDataSetObserver(new RecordCountObserver(this, opCount));
        this.setListAdapter(operationAdapter);
        // Runs after the adapter is set, so the first `onLoadFinished` has a target; this fragment
        // receives the loader callbacks.
        getActivity().getLoaderManager().initLoader(loaderId, null, this);//Initialise the loader
		// Long presses on list rows now open the menu built in `onCreateContextMenu`.
		registerForContextMenu(getListView());
    }

    /*---After a successful upload that leaves no operations, check for updates.
         When OperationActivity asks for a duplicate, reopen it in duplicate mode---------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 102://UploadActivity
                if(resultCode == Activity.RESULT_OK){
                    // The update check runs only when the upload succeeded and the list is empty
                    // afterwards.
                    if(operationAdapter.getCount() == 0){//No operations left in the list
                        Toast.makeText(getActivity(), "Checking for updates...", Toast.LENGTH_SHORT).show();
                        updateCheckTask = new UpdateCheckTask(this, getActivity().getContentResolver(), 0);
                        // `execute` runs the task on `AsyncTask`'s default serial executor; the
                        // reference is kept so `onPause` can cancel it.
                        updateCheckTask.execute(new Void[0]);
                    }
                }
                break;

            case 103://OperationActivity
                // RESULT_FIRST_USER from OperationActivity asks for a duplicate: the returned URI
                // and speciality start OperationActivity again in duplicate mode.
                if(resultCode == Activity.RESULT_FIRST_USER){
                    // `data` is read only for this result code, where `OperationActivity` supplies
                    // the operation URI and speciality.
                    Bundle extras = data.getExtras();
                    Uri operationUri = extras.getParcelable("vnd.android.cursor.item/operation");
                    String speciality = extras.getString("Speciality");
                    Intent newIntent = new Intent(getActivity(), OperationActivity.class);
                    newIntent.putExtra("vnd.android.cursor.item/operation", operationUri);
                    newIntent.putExtra("Speciality", speciality);
                    newIntent.putExtra("Duplicate", true);
                    this.startActivityForResult(newIntent, 103);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as updateCheckTask and
        // updateChecker survive rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        //Run the background check on the thread pool
        new BackgroundCheckTask(this, 0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        (getActivity()).getMenuInflater().inflate(R.menu.root_context_menu, menu);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle extras) {
        //show all operations, newest first
        String[] columns = {"_id", "Speciality", "PatientId", "OperationDate", "Description"};
        // Newest operation date first, with ties ordered by creation time, newest first.
        return new CursorLoader(getActivity(), OperationsContentProvider.CONTENT_URI, columns, null, null,
                "OperationDate desc, CreateDateTime desc");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(updateChecker != null){
            // Closes the connection opened in `onAttach`; clearing the field means a later detach
            // will not end it twice.
            updateChecker.endConnection();
            updateChecker = null;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        operationAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(this.getClass().getSimpleName(), "In onPause");
        // Rotation keeps the task running for the retained instance; `cancel(false)` lets a
        // running `doInBackground` finish, but `onCancelled` is called instead of `onPostExecute`.
        if(!getActivity().isChangingConfigurations()){
            if(updateCheckTask != null && updateCheckTask.getStatus() != AsyncTask.Status.FINISHED){
                updateCheckTask.cancel(false);//Cancel any pending update check
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(this.getClass().getSimpleName(), "In onResume ");
        LastUploadedTextView lastUploaded = (LastUploadedTextView)getActivity().findViewById(R.id.lastUploaded);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // -1 means no upload has been recorded, and then the view is left as it is; otherwise the
        // value is treated as milliseconds for `Date`.
        long timeStamp = prefs.getLong("LastUploaded", -1);
        if(timeStamp > -1){
            lastUploaded.setLastUploaded(new Date(timeStamp));
        }
    }
}
