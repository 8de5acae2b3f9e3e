package net.lansaria.mobileelogbook.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.billing.AppDialogFragment;
import app.billing.PinValidationListener;

import net.lansaria.mobileelogbook.R;

/**
 * Activity to allow the user to enter a new PIN.  On creation it opens the PIN dialogue.
 */
public class SetPinActivity extends Activity implements PinValidationListener {
	/**
	 * Shows the PIN dialogue, optionally telling the user that the entered PIN is not valid.
	 *
	 * @param	showPinsMismatch	A boolean to state whether the message should explain that the
	 *        						two PINs do not match.
	 */
	@Override
	public final void showValidationError(final boolean showPinsMismatch) {
		final AppDialogFragment dialog = new AppDialogFragment(3);
		final Bundle arguments = new Bundle();
		// The argument key is spelled "ShowPinsMusMatch" and must match the key the dialogue
		// reads.
		arguments.putBoolean("ShowPinsMusMatch", showPinsMismatch);
		dialog.setArguments(arguments);
		dialog.setCancelable(false);

		dialog.show(getFragmentManager(), "FRAGMENT_TAG_VALIDATION_ERROR_DIALOG");
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The first dialogue never shows the mismatch message because no PIN has been entered yet.
		showValidationError(false);
	}
}
