/*
 * Shows a spinner dialog whose message is a string resource resolved by newInstance and passed in
 * the fragment arguments. Cancelling the dialog finishes the host activity.
 */
package app.telterex;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class IndeterminateProgressDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is null unless the fragment was built by newInstance, the only code that sets the
        // "title" argument.
        Bundle arguments = getArguments();

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(arguments.getString("title"));
        progressDialog.setIndeterminate(true);
        // An outside touch cannot cancel the dialog, so it cannot reach onCancel and finish the
        // activity.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Activity activity = getActivity();
        activity.finish();
    }
    
    public static IndeterminateProgressDialogFragment newInstance(Activity activity, int stringId) {
    	IndeterminateProgressDialogFragment progressDialogFragment = new IndeterminateProgressDialogFragment();
    	
    	String title = activity.getString(stringId);
    	Bundle arguments = new Bundle();
    	arguments.putString("title", title);
    	progressDialogFragment.setArguments(arguments);
    	
    	return progressDialogFragment;
    }
}
