/*
 * Builds the app's dialogs from one DialogFragment class, choosing one of four layouts by an int
 * type: a plain message with up to two buttons, a login form, a PIN entry and a PIN setup with
 * confirmation. Static factories put the text, button labels and a target fragment tag into the
 * arguments bundle, and onCreateDialog reads them back when the dialog is built. The type lives in
 * a field that is saved across recreation. Button, key and text listeners receive this fragment so
 * they can reach its dialog, activity and fragment manager.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import net.lansaria.mobileelogbook.R;

public final class AppDialogFragment extends DialogFragment {

    /**
     * Selects the branch in onCreateDialog and onCancel; it is zero (TYPE_ALERT) whenever the
     * no-argument constructor runs, until onCreate restores a saved value.
     */
    private int type;
    private static final int TYPE_ALERT = 0, TYPE_AUTH = 1, TYPE_PIN = 2, TYPE_SET_PIN = 3;

    /**
     * Resolves four string resources through the activity and builds a two-button alert; target is
     * the tag of the fragment the button listeners report to, or null.
     */
    public static AppDialogFragment newConfirmDialog(final Activity activity,
                                                     final int titleResId,
                                                     final int messageResId,
                                                     final int positiveResId,
                                                     final int negativeResId,
                                                     final String target) {
        return newMessageDialog(activity.getString(titleResId),
                                activity.getString(messageResId),
                                activity.getString(positiveResId),
                                activity.getString(negativeResId),
                                target);
    }

    /**
     * Passing null as the negative label leaves the alert with only an OK button, because
     * onCreateDialog adds each button only when its label is non-null.
     */
    public static AppDialogFragment newOkDialog(final Activity activity,
                                                final int title,
                                                final int message,
                                                final String target) {
        return newMessageDialog(activity.getString(title),
                                activity.getString(message),
                                activity.getString(android.R.string.ok),
                                null,
                                target);
    }

    /**
     * Unlike newMessageDialog this does not call setCancelable(false) on the fragment, so a back
     * press cancels the dialog and reaches onCancel, which finishes the activity for this type. A
     * null username leaves the username field editable.
     */
    public static AppDialogFragment newLoginDialog(String username, String target) {
        AppDialogFragment fragment = new AppDialogFragment(TYPE_AUTH);
        Bundle args = new Bundle();
        args.putString("Username", username);
        args.putString("TargetFragment", target);
        fragment.setArguments(args);
        return fragment;
    }

    public static AppDialogFragment newMessageDialog(final String title,
                                                     final String message,
                                                     final String positiveButtonText,
                                                     final String negativeButtonText,
                                                     final String target) {
        AppDialogFragment fragment = new AppDialogFragment(TYPE_ALERT);
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        args.putString("PositiveButton", positiveButtonText);
        args.putString("NegativeButton", negativeButtonText);
        args.putString("TargetFragment", target);
        fragment.setArguments(args);
        // Needed on the fragment itself because DialogFragment applies its own cancelable flag to
        // the dialog, which overrides the builder's setCancelable.
        fragment.setCancelable(false);
        return fragment;
    }

    public static AppDialogFragment newNetworkUnavailableDialog(Activity activity, String target) {
        return newOkDialog(activity, R.string.network_unavailable_title, R.string.network_unavailable_message, target);
    }

    /**
     * The type is held in this field and in the saved state, not in the arguments bundle.
     */
    public AppDialogFragment(int type) {
        this.type = type;
    }

    /**
     * The framework uses this constructor to recreate the fragment after a configuration change or
     * a process restore; type then comes from the saved state in onCreate.
     */
    public AppDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, so the type set by the factory's constructor is kept.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the type across recreation, since the no-argument constructor would otherwise
        // reset it to TYPE_ALERT.
        outState.putInt("type", type);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the login dialog reacts to cancel: dismissing it without credentials closes the
        // whole activity.
        switch (type) {
            case TYPE_AUTH:
                getActivity().finish();
                break;
            default:
                super.onCancel(dialog);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Every branch reads getArguments(), so the fragment must have been given an arguments
        // bundle; TYPE_SET_PIN and any unknown type fall through to the default branch.
        switch (type) {
            case TYPE_ALERT: {
                String title = getArguments().getString("Title");
                String message = getArguments().getString("Message");
                String positiveButton = getArguments().getString("PositiveButton");
                String negativeButton = getArguments().getString("NegativeButton");
                String targetFrag = getArguments().getString("TargetFragment");

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(title);
                b.setMessage(message);
                b.setCancelable(false);

                // Mode 0 marks the positive button and 1 the negative for DialogButtonListener; a
                // null label omits that button, so an alert can have zero, one or two buttons.
                if (positiveButton != null) {
                    b.setPositiveButton(positiveButton, new DialogButtonListener(this, targetFrag, 0));
                }
                if (negativeButton != null) {
                    b.setNegativeButton(negativeButton, new DialogButtonListener(this, targetFrag, 1));
                }
                return b.create();
            }
            case TYPE_AUTH: {
                String username = getArguments().getString("Username");
                String targetFrag = getArguments().getString("TargetFragment");

                final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                b.setTitle("Login");
                b.setCancelable(false);

                View authView = LayoutInflater.from(getActivity()).inflate(R.layout.authentication_dialog, null);

                b.setView(authView);

                EditText usernameET = (EditText) authView.findViewById(R.id.username);
                EditText passwordET = (EditText) authView.findViewById(R.id.password);

                // With a known username the field is filled and disabled so only the password can
                // be typed, and focus starts in the password field.
                if (username != null) {
                    usernameET.setText(username);
                    usernameET.setEnabled(false);
                    passwordET.requestFocus();
                } else {
                    usernameET.requestFocus();
                }

                // Both buttons share LoginButtonListener: mode 0 sends the entered credentials and
                // 1 reports a cancelled login to the target tag or the activity.
                b.setPositiveButton("Ok", new LoginButtonListener(this, targetFrag, 0));
                b.setNegativeButton("Cancel", new LoginButtonListener(this, targetFrag, 1));

                final AlertDialog d = b.create();
                // Asks for the soft keyboard to be shown as soon as the dialog window takes focus,
                // so typing can start at once.
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                return d;
            }
            case TYPE_PIN: {
                // Defaults to false when the key is absent, so the incorrect-PIN message appears
                // only when a caller sets the key to true.
                boolean showPinIncorrect = getArguments().getBoolean("ShowPinIncorrect");

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(R.string.enter_pin);

                if (showPinIncorrect) {
                    b.setMessage(R.string.enter_pin_incorrect);
                }

                b.setCancelable(false);
                // Back key presses go to BackKeyListener with mode 0 here and with mode 1 in the
                // PIN setup branch.
                b.setOnKeyListener(new BackKeyListener(this, 0));

                View pinView = LayoutInflater.from(getActivity()).inflate(R.layout.enter_pin, null);

                b.setView(pinView);

                EditText pinTV = (EditText) pinView.findViewById(R.id.first_pin);
                pinTV.addTextChangedListener(new PinTextWatcher(this, pinTV, 0));
                pinTV.requestFocus();

                AlertDialog d = b.create();
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return d;
            }
            default: {
                boolean showPinsDontMatchMessage = getArguments().getBoolean("ShowPinsMusMatch");

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(R.string.set_pin);

                if (showPinsDontMatchMessage) {
                    b.setMessage(R.string.set_pin_pins_must_match);
                }

                b.setCancelable(false);
                b.setOnKeyListener(new BackKeyListener(this, 1));

                View pinView = LayoutInflater.from(getActivity()).inflate(R.layout.set_pin, null);

                b.setView(pinView);

                EditText pinTV = (EditText) pinView.findViewById(R.id.first_pin);
                EditText confirmTV = (EditText) pinView.findViewById(R.id.confirm_pin);
                // The first field's watcher is handed the confirm field, while PinConfirmWatcher
                // on the confirm field gets both fields and compares them once the confirmation is
                // complete.
                pinTV.addTextChangedListener(new PinTextWatcher(this, confirmTV, 1));
                confirmTV.addTextChangedListener(new PinConfirmWatcher(this, pinTV, confirmTV));
                pinTV.requestFocus();

                AlertDialog d = b.create();
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return d;
            }
        }
    }
}
