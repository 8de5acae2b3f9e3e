/*
 * Moves keyboard focus along an AgeFormFragment's fields as the user types. When a watched field
 * reaches exactly two characters, a watcher with type 0 sends focus to monthsField and any other
 * type sends it to yearsField; only onTextChanged does anything.
 */
package app.billing;

import android.text.Editable;
import android.text.TextWatcher;

public final class FieldWatcher implements TextWatcher {
    final public int type;
    final public AgeFormFragment fragment;

    public FieldWatcher(AgeFormFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    final public void afterTextChanged(Editable s) { }

    @Override
    final public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    final public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Two characters typed: move focus on to the next field
        switch (type) {
            case 0:
                // Length is checked after each edit, so deleting back down to two characters also
                // moves focus.
                if (s.length() == 2) {
                    fragment.monthsField.requestFocus();
                }
                break;
            default:
                if (s.length() == 2) {
                    fragment.yearsField.requestFocus();
                }
                break;
        }
    }
}
