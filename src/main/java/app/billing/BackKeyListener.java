/*
 * Key listener that stops the back key from dismissing a dialog, handling it in one of two ways
 * chosen by mode.
 */
package app.billing;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener
{
	// 0: back moves the task to the background, otherwise back is just consumed
	private int mode;
	private DialogFragment fragment;

	BackKeyListener(DialogFragment fragment, int mode)
	{
		this.mode = mode;
		this.fragment = fragment;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		boolean handled;
		if (mode == 0)
		{
			if (keyCode != KeyEvent.KEYCODE_BACK)
				handled = false;
			else
			{
				// Back sends the whole task to the background, leaving the dialog and activity in
				// place.
				fragment.getActivity().moveTaskToBack(true);
				handled = true;
			}
		}
		else
			handled = keyCode == KeyEvent.KEYCODE_BACK;
		return handled;
	}
}
