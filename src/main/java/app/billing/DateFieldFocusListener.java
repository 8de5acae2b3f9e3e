/*
 * Tidies one of an AgeFormFragment's date fields, chosen by fieldIndex, whenever its focus changes
 * in either direction, since hasFocus is ignored: index 0 pads a one-character day, index 1 pads a
 * one-character month, and any other index flags a non-empty year whose length isn't 4.
 */
package app.billing;

import android.view.View;

/**
 * Pads single-digit day and month entries with a leading zero and flags
 * years that are not four digits long.
 */
public final class DateFieldFocusListener implements View.OnFocusChangeListener {
  public final int fieldIndex;
  public final AgeFormFragment owner;

  public DateFieldFocusListener(AgeFormFragment owner, int fieldIndex) {
    this.fieldIndex = fieldIndex;
    this.owner = owner;
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Only the length is checked, never the digits: "7" becomes "07", "12" stays as it is, a year
    // "199" gets the error and an empty year gets none.
    switch (this.fieldIndex) {
    case 0:
      if (this.owner.daysField.getText().length() == 1) {
        this.owner.daysField.setText("0" + this.owner.daysField.getText().toString());
      }
      break;
    case 1:
      if (this.owner.monthsField.getText().length() == 1) {
        this.owner.monthsField.setText("0" + this.owner.monthsField.getText().toString());
      }
      break;
    default:
      if (this.owner.yearsField.getText().length() > 0 && this.owner.yearsField.getText().length() !=4) {
        this.owner.yearsField.setError("Invalid year");
      }
      break;
    }

  }
}
