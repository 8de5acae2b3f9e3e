/*
 * Drives a login flow inside a host activity: a login dialog opens on creation, and entered
 * credentials are checked for connectivity and then handed to a ValidationTask behind a progress
 * dialog. Each error dialog's result comes back through onDialogResult, which ends the activity
 * for most tags. Task fields are package-level so that onPause can cancel them and so that other
 * classes, such as DownloadUpdatesTask, can store the next task in the chain. The dialog tag
 * constants are the shared keys: tasks show dialogs under them, and this fragment matches them
 * when a result returns.
 */
package app.billing;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import app.telterex.AccountStore;
import app.telterex.IndeterminateProgressDialogFragment;
import app.model2.UserInfo;

import net.lansaria.mobileelogbook.R;

public final class AuthenticationFragment extends Fragment
implements AuthDialogCallbacks, DialogResultListener
{
	static final String DIALOG_NETWORK_UNAVAILABLE = "NetworkUnavailableDialogFragment",
			DIALOG_UPDATE_DOWNLOAD_ERROR = "UpdateDownloadErrorDialog",
			DIALOG_FAVOURITES_DOWNLOAD_ERROR = "FavouritesDownloadErrorDialog";

	/**
	 * These references exist only so onPause can cancel the tasks; a null field means no task of
	 * that kind has been stored.
	 */
	ValidationTask validationTask;
	SubscriptionCheckTask subscriptionTask;
	SpecialityUpdateTask updateCheckTask;
	DownloadUpdatesTask downloadUpdatesTask;
	FavouritesTask favouritesTask;

	String accountId = null;

	@Override
	public void onDialogResult(String dialogTag, boolean retry)
	{
		// Unknown tags change nothing. For the network and download error tags the retry flag is
		// ignored and the activity always finishes.
		boolean finish = false;

		if (dialogTag.equals(DIALOG_NETWORK_UNAVAILABLE))
			finish = true;
		else if (dialogTag.equals("ValidationErrorDialogFragment"))
		{
			if (retry)
				showAuthenticationDialog();
			else
				finish = true;
		}
		else if (dialogTag.equals(DIALOG_FAVOURITES_DOWNLOAD_ERROR) || dialogTag.equals(DIALOG_UPDATE_DOWNLOAD_ERROR))
		{
			finish = true;
		}

		if (finish)
			getActivity().finish();
	}

	@Override
	public void onLoginCancelled()
	{
		getActivity().finish();
	}

	@Override
	public void onCredentialsEntered(String userName, String password)
	{
		// A null or empty name or password reopens the login dialog instead of contacting the
		// server.
		if (userName == null || userName.length() <= 0 || password == null || password.length() <= 0)
		{
			showAuthenticationDialog();
		}
		else
		{
			NetworkInfo activeNetwork = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// No active network, or one that is not connected yet, counts as offline.
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
			if (isConnected)
			{
				DialogFragment progressDialog = IndeterminateProgressDialogFragment.newInstance(getActivity(), R.string.validating_details);
				progressDialog.show(getFragmentManager(), "ValidatingProgressDialog");
				validationTask = new ValidationTask(this, userName, password);
				validationTask.execute(userName, password);
			}
			else
			{
				// When offline, the dialog is shown under DIALOG_NETWORK_UNAVAILABLE, and
				// onDialogResult finishes the activity once it is answered.
				DialogFragment networkUnavailableDialog = AppDialogFragment.newNetworkUnavailableDialog(getActivity(), getTag());
				networkUnavailableDialog.show(getFragmentManager(), DIALOG_NETWORK_UNAVAILABLE);
			}
		}
	}

	void showAuthenticationDialog()
	{
		// accountId is null when no account is stored; otherwise it holds the stored username and
		// is passed into the dialog.
		DialogFragment authenticationDialog = AppDialogFragment.newLoginDialog(accountId, getTag());
		authenticationDialog.show(getFragmentManager(), "AuthenticationDialogFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UserInfo accountInfo = AccountStore.getUserInfo(getActivity());
		if (accountInfo != null)
			accountId = accountInfo.m_username;
		// The login prompt is shown as soon as the fragment is created, so the flow starts without
		// any user action, unless the framework restored it with the fragment.
		if (getFragmentManager().findFragmentByTag("AuthenticationDialogFragment") == null)
			showAuthenticationDialog();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// A configuration change such as rotation keeps the tasks running across recreation. Any
		// other pause cancels each unfinished task without interrupting its thread, so AsyncTask
		// runs onCancelled instead of onPostExecute.
		if (!getActivity().isChangingConfigurations())
		{
			if (validationTask != null && validationTask.getStatus() != AsyncTask.Status.FINISHED)
				validationTask.cancel(false);

			if (subscriptionTask != null && subscriptionTask.getStatus() != AsyncTask.Status.FINISHED)
				subscriptionTask.cancel(false);

			if (updateCheckTask != null && updateCheckTask.getStatus() != AsyncTask.Status.FINISHED)
				updateCheckTask.cancel(false);

			if (downloadUpdatesTask != null && downloadUpdatesTask.getStatus() != AsyncTask.Status.FINISHED)
				downloadUpdatesTask.cancel(false);

			if (favouritesTask != null && favouritesTask.getStatus() != AsyncTask.Status.FINISHED)
				favouritesTask.cancel(false);
		}
	}
}
