package net.lansaria.mobileelogbook.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.billing.AppDialogFragment;
import app.billing.PinActivityHost;

import net.lansaria.mobileelogbook.R;

/**
 * Activity started on top of a locked screen.  On creation it opens the enter-PIN dialogue; the
 * dialogue finishes it once the stored PIN is entered.
 */
public class EnterPinActivity extends Activity implements PinActivityHost {
	private static final String TAG = "FRAGMENT_TAG_ENTER_PIN_DIALOG";

	/**
	 * Shows the PIN dialogue, optionally telling the user that the entered PIN is incorrect.
	 */
	@Override
	public final void showPinError(final boolean showPinIncorrect) {
		final AppDialogFragment dialog = new AppDialogFragment(2);
		final Bundle arguments = new Bundle();
		arguments.putBoolean("ShowPinIncorrect", showPinIncorrect);
		dialog.setArguments(arguments);
		// Not cancelable, so Back cannot close the dialogue without the PIN.
		dialog.setCancelable(false);

		dialog.show(getFragmentManager(), TAG);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locked to portrait where the resource says so, before the dialogue is shown.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// No error on first showing. A wrong PIN calls showPinError(true) through PinActivityHost.
		showPinError(false);
	}
}
