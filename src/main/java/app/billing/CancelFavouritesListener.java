/*
 * Click handler for a cancel-confirmation dialog on FavouritesFragment.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

final class CancelFavouritesListener implements DialogInterface.OnClickListener
{
	// 0: cancel the running task, otherwise do nothing
	private int mode;
	private FavouritesFragment fragment;

	CancelFavouritesListener(FavouritesFragment fragment, int mode)
	{
		this.mode = mode;
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (mode != 0)
			return;

		// A running task is only cancelled, and its cancellation path decides what follows. With
		// no task, or a finished one, the activity is finished here.
		if (fragment.favouritesTask != null && fragment.favouritesTask.getStatus() != AsyncTask.Status.FINISHED)
			fragment.favouritesTask.cancel(false);
		else
			fragment.getActivity().finish();
	}
}
