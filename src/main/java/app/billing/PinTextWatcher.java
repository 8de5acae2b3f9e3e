/*
 * Text watcher for PIN entry fields. In mode 0 it checks the PIN once five characters are typed,
 * then either finishes the PIN activity or shows an error; in other modes it moves focus to
 * pinField at five characters.
 */
package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.security.PasswordHasher;

import net.lansaria.mobileelogbook.activities.EnterPinActivity;

final public class PinTextWatcher implements TextWatcher
{
	// 0: check the entered PIN, otherwise move the focus to pinField
	private int mode;
	private DialogFragment fragment;
	private EditText pinField;

	public PinTextWatcher(DialogFragment fragment, EditText pinField, int mode)
	{
		this.mode = mode;
		this.fragment = fragment;
		this.pinField = pinField;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	public void afterTextChanged(Editable s)
	{
		if (mode != 0)
		{
			// Only a length of exactly five triggers, so typing a sixth character or deleting back
			// to four does nothing.
			if (s.length() == 5)
				pinField.requestFocus();
			return;
		}

		if (s.length() == 5)
		{
			Activity activity = fragment.getActivity();
			if (activity instanceof PinActivityHost)
			{
				// The PIN is read from pinField rather than from s.
				String pin = pinField.getText().toString();
				EnterPinActivity pinActivity = (EnterPinActivity)activity;
				// The stored hash under IdKey is also passed to the hasher along with the PIN, and
				// a match requires the result to equal the stored hash exactly.
				String storedHash = PreferenceManager.getDefaultSharedPreferences(pinActivity).getString("IdKey", null);

				// compare the entered PIN's hash against the stored one
				if (storedHash.compareTo(PasswordHasher.hashPassword(pin, storedHash)) == 0)
				{
					// remember when the PIN was last accepted
					com.google.android.gms.internal.play_billing.PinLock.lastUnlockTime = System.currentTimeMillis();
					pinActivity.finish();
				}
				else
					pinActivity.showPinError(true);
			}
		}
	}
}
