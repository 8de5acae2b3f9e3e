/*
 * Runs the upload flow for a host activity. On creation it checks connectivity, counts the stored
 * operations and starts a subscription check behind a progress dialog; ValidateSubscriptionTask
 * then opens the login dialog or an expiry message. Entered credentials go to a ValidationTask,
 * and the upload reports back through UploadTask. Paths that end through onDialogResult or
 * onLoginCancelled set RESULT_CANCELED before finishing, while UploadTask sets RESULT_OK on
 * success.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import app.telterex.AccountStore;
import app.telterex.BackPressable;
import app.telterex.IndeterminateProgressDialogFragment;
import app.data.OperationProjection;
import app.sync2.ValidationRequest;
import app.model2.UserInfo;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;

public final class UploadFragment extends Fragment
implements DialogResultListener, AuthDialogCallbacks, BackPressable
{
	/**
	 * Tags for dialogs shown by this fragment and its tasks; onDialogResult finishes the activity
	 * for each of them.
	 */
	static final String DIALOG_NETWORK_UNAVAILABLE = "NetworkUnavailableDialog",
			DIALOG_EXPIRED = "ExpiredDialog",
			DIALOG_VALIDATE_FAILED = "ValidateErrorDialog",
			DIALOG_UPLOAD_REJECTED = "UploadRejectedDialog",
			DIALOG_UPLOAD_ERROR = "UploadErrorDialog";

	ValidationTask validationTask = null;
	ValidateSubscriptionTask subscriptionTask = null;
	UploadTask uploadTask = null;

	@Override
	public void onDialogResult(String dialogTag, boolean retry)
	{
		// Each of these five tags finishes the activity regardless of the button pressed. The
		// validation error tag is handled separately because it offers a retry.
		boolean finish = dialogTag.equals(DIALOG_VALIDATE_FAILED) ||
				dialogTag.equals(DIALOG_EXPIRED) ||
				dialogTag.equals(DIALOG_NETWORK_UNAVAILABLE) ||
				dialogTag.equals(DIALOG_UPLOAD_REJECTED) ||
				dialogTag.equals(DIALOG_UPLOAD_ERROR);

		if (dialogTag.equals("ValidationErrorDialogFragment"))
		{
			if (retry)
			{
				// Retry reopens the login dialog with the stored account's username, so a stored
				// account must exist at this point.
				UserInfo userInfo = AccountStore.getUserInfo(getActivity());
				String currentUser = userInfo.m_username;
				showAuthenticationDialog(currentUser);
			}
			else
				finish = true;
		}

		if (finish)
		{
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
	}

	@Override
	public void onLoginCancelled()
	{
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	@Override
	public void onCredentialsEntered(String userName, String password)
	{
		// The entered name, possibly empty, is passed back to the reopened dialog.
		if (userName == null || userName.length() <= 0 || password == null || password.length() <= 0)
			showAuthenticationDialog(userName);
		else
		{
			NetworkInfo activeNetwork = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

			if (isConnected)
			{
				DialogFragment progressDialog = IndeterminateProgressDialogFragment.newInstance(getActivity(), R.string.validating_details);
				progressDialog.show(getFragmentManager(), "PwdValidationProgressDialog");

				// The task is stored in the field so that onPause and CancelUploadsListener can
				// reach it while it runs.
				validationTask = new ValidationTask(this, userName, password);
				validationTask.execute(userName, password);
			}
			else
			{
				DialogFragment networkUnavailableDialog = AppDialogFragment.newNetworkUnavailableDialog(getActivity(), getTag());
				networkUnavailableDialog.show(getFragmentManager(), DIALOG_NETWORK_UNAVAILABLE);
			}
		}
	}

	public void onBackRequested()
	{
		// The confirmation cannot be dismissed by back or an outside touch. Yes cancels the
		// running task through CancelUploadsListener mode 0, and No does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Cancel?");
		builder.setMessage("Cancel uploads?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new CancelUploadsListener(this, 0));
		builder.setNegativeButton("No", new CancelUploadsListener(this, 1));
		builder.show();
	}

	void showAuthenticationDialog(String userName)
	{
		DialogFragment authenticationDialog = AppDialogFragment.newLoginDialog(userName, getTag());
		authenticationDialog.show(getFragmentManager(), "AuthenticationDialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		NetworkInfo activeNetwork = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

		if (isConnected)
		{
			UserInfo userInfo = AccountStore.getUserInfo(getActivity());
			// Without a stored account, the subscription check runs with a null user name.
			String userName = userInfo != null ? userInfo.m_username : null;
			Cursor cursor = getActivity().getContentResolver().query(
					OperationsContentProvider.CONTENT_URI,
					OperationProjection.PROJECTION,
					null,
					null,
					null);

			DialogFragment progressDialog = IndeterminateProgressDialogFragment.newInstance(getActivity(), R.string.validating_subscription);
			// ValidateSubscriptionTask dismisses this dialog using its ValidatingDialog tag.
			progressDialog.show(getFragmentManager(), "ValidatingDialog");

			subscriptionTask = new ValidateSubscriptionTask(this, getActivity(), userName);
			ValidationRequest request = new ValidationRequest();
			request.userName = userName;
			// Only the row count is sent, so the cursor can be closed right after execute because
			// the request already holds the number.
			request.operationCount = cursor.getCount();
			subscriptionTask.execute(request);

			cursor.close();
		}
		else
		{
			DialogFragment networkUnavailableDialog = AppDialogFragment.newNetworkUnavailableDialog(getActivity(), getTag());
			// When offline, this dialog's result finishes the activity with RESULT_CANCELED
			// through onDialogResult.
			networkUnavailableDialog.show(getFragmentManager(), DIALOG_NETWORK_UNAVAILABLE);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Follows the same rule as AuthenticationFragment: tasks survive a configuration change
		// and are cancelled, without interruption, on any other pause.
		if (!getActivity().isChangingConfigurations())
		{
			if (subscriptionTask != null && subscriptionTask.getStatus() != AsyncTask.Status.FINISHED)
				subscriptionTask.cancel(false);

			if (uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED)
				uploadTask.cancel(false);

			if (validationTask != null && validationTask.getStatus() != AsyncTask.Status.FINISHED)
				validationTask.cancel(false);
		}
	}
}
