/*
 * Completes PIN setup once the confirmation field reaches five characters. If the confirmation
 * matches the first field, the PIN is hashed with a fresh random salt and stored in default shared
 * preferences, and the activity closes; otherwise the activity shows a validation error. Only
 * afterTextChanged does anything.
 */
package app.billing;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.security.SecureRandom;

import app.security.PasswordHasher;
import com.google.android.gms.internal.play_billing.PinLock;
import net.lansaria.mobileelogbook.activities.SetPinActivity;

public final class PinConfirmWatcher implements TextWatcher {

    private final AppDialogFragment owner;
    private final EditText pinField, confirmField;

    public PinConfirmWatcher(AppDialogFragment owner, EditText pinField, EditText confirmField) {
        this.owner = owner;
        this.pinField = pinField;
        this.confirmField = confirmField;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires on exactly five characters, so typing 1234 does nothing and the check runs on the
        // fifth digit; an edit that makes the text six or more characters long is ignored.
        if (s.length() == 5) {
            Activity activity = owner.getActivity();
            if (activity instanceof PinValidationListener) {

                String password = pinField.getText().toString();
                String confirm = confirmField.getText().toString();

                // The cast assumes any PinValidationListener activity is a SetPinActivity and throws
                // ClassCastException otherwise.
                SetPinActivity setPinActivity = (SetPinActivity) activity;
                // A non-empty first PIN must equal the confirmation exactly, so 12345 against
                // 12354 shows the error instead.
                if (password.length() > 0 && password.equals(confirm)) {
                    // hash the PIN with a random salt in "$2a$04$..." form and store it
                    SecureRandom random = new SecureRandom();
                    StringBuffer salt = new StringBuffer("$2a$0");
                    byte[] saltBytes = new byte[16];
                    random.nextBytes(saltBytes);
                    // The salt string is the prefix, the digit 4, a dollar sign and the Base64
                    // form of 16 random bytes, and it is passed to hashPassword together with the
                    // PIN.
                    String hash = PasswordHasher.hashPassword(password,
                            salt.append(Integer.toString(4)).append("$").append(PasswordHasher.encodeBase64(saltBytes, 16)).toString());
                    // commit() writes the hash under IdKey synchronously before the activity
                    // finishes; the current time is then recorded in PinLock.lastUnlockTime.
                    PreferenceManager.getDefaultSharedPreferences(setPinActivity).edit().putString("IdKey", hash).commit();
                    PinLock.lastUnlockTime = System.currentTimeMillis();
                    setPinActivity.finish();
                } else {
                    setPinActivity.showValidationError(true);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
