/*
 * Delivers the login dialog's button presses to whoever requested the login: the fragment found by
 * the target tag when one was given, otherwise the hosting activity, in either case only if it
 * implements AuthDialogCallbacks.
 */
package app.billing;

import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.EditText;

import net.lansaria.mobileelogbook.R;

public final class LoginButtonListener implements DialogInterface.OnClickListener {
    private final AppDialogFragment owner;
    private final String targetTag;
    /**
     * 0 for the positive button, any other value for the negative one.
     */
    private final int mode;

    public LoginButtonListener(AppDialogFragment owner, final String targetTag, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.targetTag = targetTag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            // positive button: hand the entered credentials over
            case 0:
                if (targetTag != null) {
                    Fragment fragment = owner.getFragmentManager().findFragmentByTag(targetTag);
                    if (fragment instanceof AuthDialogCallbacks) {
                        // Fields are read from the live dialog at click time; the username is
                        // trimmed but the password is passed as typed, so "  user1 " arrives as
                        // "user1" while spaces around a password are kept.
                        EditText usernameET = (EditText) owner.getDialog().findViewById(R.id.username);
                        EditText passwordET = (EditText) owner.getDialog().findViewById(R.id.password);
                        ((AuthDialogCallbacks) fragment).onCredentialsEntered(usernameET.getText().toString().trim(),
                                passwordET.getText().toString());
                    }
                } else {
                    if (owner.getActivity() instanceof AuthDialogCallbacks) {
                        EditText usernameET = (EditText) owner.getDialog().findViewById(R.id.username);
                        EditText passwordET = (EditText) owner.getDialog().findViewById(R.id.password);
                        ((AuthDialogCallbacks) owner.getActivity()).onCredentialsEntered(usernameET.getText().toString().trim(),
                                passwordET.getText().toString());
                    }
                }
                break;

            // negative button: report the cancelled login
            default:
                if (targetTag != null) {
                    Fragment fragment = owner.getFragmentManager().findFragmentByTag(targetTag);
                    // When the receiver does not implement the callbacks the click is ignored and
                    // the dialog simply closes.
                    if (fragment instanceof AuthDialogCallbacks) {
                        ((AuthDialogCallbacks) fragment).onLoginCancelled();
                    } else {
                        return;
                    }
                } else {
                    if (owner.getActivity() instanceof AuthDialogCallbacks) {
                        ((AuthDialogCallbacks) owner.getActivity()).onLoginCancelled();
                    } else {
                        return;
                    }
                }
                break;
        }
    }
}
