/*
 * Drives a credentials-then-download screen: onCreate shows the login dialog, and the credentials
 * handed to onCredentialsEntered either reopen that dialog, bring up a network error, or show a
 * progress dialog and start favouritesTask with the entered username and password. The login,
 * network and progress dialogs are all passed this fragment's tag. favouritesTask is the only
 * state kept, and onPause reads it to stop an unfinished download when the screen is really
 * leaving.
 */
package app.billing;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import app.telterex.AccountStore;
import app.telterex.BackPressable;
import app.telterex.ProgressDialogFragment;
import app.model2.UserInfo;

import net.lansaria.mobileelogbook.R;

/**
 * Runs the favourites download. It asks for credentials on creation, checks connectivity, then
 * runs a FavouritesTask behind a progress dialog. Cancelling the login or answering any dialog
 * finishes the activity.
 */
public final class FavouritesFragment
extends Fragment
implements DialogResultListener, AuthDialogCallbacks, BackPressable {

	/**
	 * Stays null until both credentials and a connection are present; each later valid login
	 * replaces it with a new task.
	 */
	public FavouritesTask favouritesTask = null;

	@Override
	public void onDialogResult(String tag, boolean positive) {
		super.getActivity().finish();
	}

	@Override
	public void onLoginCancelled() {
		super.getActivity().finish();
	}

	@Override
	public void onCredentialsEntered(String username, String password) {
		// If either field is null or empty, the login dialog reopens with the typed username kept,
		// so the user can retry without leaving the screen.
		if ((username == null) || (username.length() <= 0) ||
				(password == null) || (password.length() <= 0))
			AppDialogFragment.newLoginDialog(username,
					super.getTag()).show(super.getFragmentManager(), "AuthenticationFragmentDialog");
		else {
			ConnectivityManager cm = (ConnectivityManager)
					super.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			// getActiveNetworkInfo gives null when no network is active, so both that case and a
			// network that is present but not connected count as offline.
			if ((ni == null) || (! ni.isConnected()))
				AppDialogFragment.newNetworkUnavailableDialog(
						super.getActivity(), super.getTag()).show(super.getFragmentManager(),
								"NetworkUnavailableDialog");
			else {
				// The progress dialog is shown before execute, so it is on screen for the whole
				// run of the task.
				ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(10000,
						super.getActivity().getString(R.string.update_downloading_favourite),
						super.getTag(), false, true);
				dialog.show(super.getFragmentManager(), "FavouritesProgressDialog");
				this.favouritesTask = new FavouritesTask(this, super.getActivity(), 1);
				this.favouritesTask.execute(username, password);
			}
		}
	}

	@Override
	public void onBackRequested() {
		AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity());
		builder.setTitle("Cancel?");
		builder.setMessage("Cancel download of favourites?");
		// Because the dialog is not cancelable, neither the back key nor an outside tap dismisses
		// it; only Yes or No closes it.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new CancelFavouritesListener(this, 0));
		builder.setNegativeButton("No", new CancelFavouritesListener(this, 1));
		builder.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserInfo userInfo = AccountStore.getUserInfo(super.getActivity());
		String username = null;

		if (userInfo != null)
			username = userInfo.m_username;

		// The login dialog opens at once, prefilled with the stored username when an account is
		// saved, otherwise with null, unless the framework restored it with the fragment.
		if (super.getFragmentManager().findFragmentByTag("AuthenticationFragmentDialog") == null)
			AppDialogFragment.newLoginDialog(username, super.getTag()).show(
					super.getFragmentManager(), "AuthenticationFragmentDialog");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();

		// A configuration change leaves the task running; any other pause calls cancel(false) on
		// an unfinished task, which flags it without interrupting its thread.
		if (! super.getActivity().isChangingConfigurations()) {
			if ((this.favouritesTask != null) &&
					(this.favouritesTask.getStatus() != AsyncTask.Status.FINISHED))
				this.favouritesTask.cancel(false);
		}
	}
}
