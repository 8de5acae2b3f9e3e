/*
 * Edits an age in years and months for an AgeFormInput caller. onCreateView binds the two fields
 * from age_ym, and onActivityCreated fills them from the arguments and keeps those values as the
 * baseline for hasInput. validate should pass before putValues parses the text.
 */
package app.billing;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.util.ChangeDetector;
import net.lansaria.mobileelogbook.R;

public final class YearsMonthsFragment extends Fragment implements AgeFormInput {
  public EditText yearsField,
                  monthsField;

  public Integer savedYears,
                 savedMonths;

  @Override
  public void putValues(ContentValues target) {
    String years = this.yearsField.getText().toString();
    // Empty fields add no key, so years "" and months "5" store only AgeMonths 5.
    if(years.length() != 0) target.put("AgeYears", Integer.parseInt(years));

    String months = this.monthsField.getText().toString();
    if(months.length() != 0) target.put("AgeMonths", Integer.parseInt(months));
  }

  @Override
  public boolean validate() {
    boolean valid = true;

    String years = this.yearsField.getText().toString();
    if (years.length() == 0) {
      this.yearsField.setError("Missing year");
      valid = false;
    } else
      this.yearsField.setError(null);

    String months = this.monthsField.getText().toString();
    // Months must be 11 or less; "12" is rejected with the same message an empty field gets.
    if (months.length() == 0 || Integer.parseInt(months) > 11) {
      this.monthsField.setError("Missing month");
      valid = false;
    } else
      this.monthsField.setError(null);

    return valid;
  }

  @Override
  public boolean hasInput() {
    return ChangeDetector.hasChanged(this.yearsField, this.savedYears)
        || ChangeDetector.hasChanged(this.monthsField, this.savedMonths);
  }

  @Override
  public void onActivityCreated(Bundle state) {
    super.onActivityCreated(state);
    Bundle args = getArguments();
    if (args != null) {
      // Bundle.getInt returns 0 for a missing key, so an absent value is shown as "0".
      this.savedYears = args.getInt("age_years");
      if (this.savedYears != null) this.yearsField.setText(this.savedYears.toString());

      this.savedMonths = args.getInt("age_months");
      if (this.savedMonths != null) this.monthsField.setText(this.savedMonths.toString());
    } else {
      // Without arguments only months start at 0; years stays empty with a null baseline, so
      // validate flags it until it is filled.
      this.savedMonths = 0;
      this.monthsField.setText("0");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View root = inflater.inflate(R.layout.age_ym, container, false);
    this.yearsField = root.findViewById(R.id.et_years);
    this.monthsField = root.findViewById(R.id.et_months);
    return root;
  }
}
