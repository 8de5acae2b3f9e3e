/*
 * Handles the subscription check that UploadFragment starts: it dismisses the ValidatingDialog and
 * then either asks for a login or explains why uploading is not allowed. A null status prompts
 * login with the name given at construction, and a valid status prompts login with the name from
 * the status. An invalid status shows a message dialog tagged DIALOG_EXPIRED, whose result
 * finishes the activity.
 */
package app.billing;

import android.app.Activity;
import android.app.FragmentManager;
import android.text.format.DateFormat;

import java.util.Date;

import app.telterex.IndeterminateProgressDialogFragment;
import app.sync2.SubscriptionStatus;
import app.sync2.SubscriptionValidationTask;

final class ValidateSubscriptionTask extends SubscriptionValidationTask
{
	private UploadFragment fragment;
	private String userName;

	ValidateSubscriptionTask(UploadFragment fragment, Activity activity, String userName)
	{
		super(activity);

		this.fragment = fragment;
		this.userName = userName;
	}

	@Override
	protected void onPostExecute(SubscriptionStatus status)
	{
		UploadFragment fragment = this.fragment;
		FragmentManager fm = fragment.getFragmentManager();
		((IndeterminateProgressDialogFragment)fm.findFragmentByTag("ValidatingDialog")).dismiss();

		if (status == null)
			fragment.showAuthenticationDialog(userName);
		else if (!status.valid)
		{
			String title = status.title;
			String message = status.message;
			Date expiryDate = status.expiryDate;

			// A missing expiry date selects the never-subscribed defaults. In both branches, a
			// title or message supplied by the status takes precedence over the defaults.
			if (expiryDate == null)
			{
				if (title == null)
					title = "Subscription needed";

				if (message == null)
					message = "Before using the upload functionality you need to purchase a subscription. You can do this from the Settings screen.";
			}
			else
			{
				if (title == null)
					title = "Subscription expired";

				if (message == null)
				{
					// The expiry date is formatted with the device's short date format for its
					// locale.
					java.text.DateFormat df = DateFormat.getDateFormat(fragment.getActivity());
					message = "Your subscription expired on " + df.format(expiryDate) + ". You can renew your subscription from the Settings screen.";
				}
			}

			AppDialogFragment.newMessageDialog(
					title,
					message,
					fragment.getActivity().getString(android.R.string.ok),
					null,
					fragment.getTag()).show(
					fragment.getFragmentManager(),
					UploadFragment.DIALOG_EXPIRED);
		}
		else
			fragment.showAuthenticationDialog(status.username);
	}
}
