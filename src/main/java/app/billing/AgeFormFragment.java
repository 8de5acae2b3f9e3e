/*
 * Keeps a three-field form that edits either a date of birth or an age in years, months and days,
 * with mode choosing which. The framework calls onCreate, which restores mode, then onCreateView,
 * which picks the layout and binds the three EditText fields, then onActivityCreated, which fills
 * the fields from the arguments and remembers the values it loaded. putValues parses the text
 * without checks, so validate must pass first, and hasInput compares each field with its
 * remembered value.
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
import org.joda.time.DateTime;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import net.lansaria.mobileelogbook.R;

public final class AgeFormFragment extends Fragment implements AgeFormInput {
  // DOB edits a date of birth; any other mode edits an age in years, months and days; kept in the
  // saved state, so a fragment the framework re-creates keeps its form
  public int mode;

  public EditText yearsField,
                  monthsField,
                  daysField;

  /**
   * Filled in onActivityCreated and used by hasInput as the baseline; in date-of-birth mode they
   * stay null when no date was passed.
   */
  public Integer savedYears,
                 savedMonths,
                 savedDays;

  private static final int DOB = 0;

  public AgeFormFragment() {
  }

  /**
   * The no-argument constructor leaves mode at 0, which is DOB, until onCreate restores it from
   * the saved state.
   */
  public AgeFormFragment(int mode) {
    this.savedYears = this.savedMonths = this.savedDays = null;
    this.yearsField = this.monthsField = this.daysField = null;
    this.mode = mode;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    if (state != null) this.mode = state.getInt("mode");
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putInt("mode", this.mode);
  }

  @Override
  public void putValues(ContentValues target) {
    switch (this.mode) {
      default: {
        String years = this.yearsField.getText().toString();
        // Empty fields add no key, so years "3", months "" and days "12" put AgeYears 3 and
        // Paed_AgeDays 12 only.
        if(years.length() != 0) target.put("AgeYears", Integer.parseInt(years));

        String months = this.monthsField.getText().toString();
        if(months.length() != 0) target.put("AgeMonths", Integer.parseInt(months));

        String days = this.daysField.getText().toString();
        if(days.length() != 0) target.put("Paed_AgeDays", Integer.parseInt(days));
        break;
      }

      case DOB: {
        // All three fields must hold numbers; parseInt throws on empty or non-numeric text.
        String years = this.yearsField.getText().toString();
        String months = this.monthsField.getText().toString();
        String days = this.daysField.getText().toString();

        // LocalDate throws IllegalFieldValueException for an impossible date such as 31 February,
        // which validate checks for beforehand. The date is taken at the start of its day.
        DateTime dob = new LocalDate(Integer.parseInt(years), Integer.parseInt(months), Integer.parseInt(days)).toDateTimeAtStartOfDay();
        // Stores whole seconds since the epoch; integer division drops the milliseconds, so a
        // start of day at 86,400,000 ms is stored as 86,400.
        target.put("DateOfBirth", dob.getMillis() / 1000L);
        break;
      }
    }
  }

  @Override
  public boolean validate() {
    boolean valid = true;

    switch (this.mode) {
      default: {
        // years
        {
          String years = this.yearsField.getText().toString();
          if (years.length() == 0) {
            this.yearsField.setError("Missing year");
            valid = false;
          } else
            this.yearsField.setError(null);
        }

        // months
        {
          String months = this.monthsField.getText().toString();
          // Accepts months up to 11 and days up to 31; "12" months fails with the same message an
          // empty field gets.
          if (months.length() == 0 || Integer.parseInt(months) > 11) {
            this.monthsField.setError("Missing month");
            valid = false;
          } else
            this.monthsField.setError(null);
        }

        // days
        {
          String days = this.daysField.getText().toString();
          if (days.length() == 0 || Integer.parseInt(days) > 31) {
            this.daysField.setError("Missing days");
            valid = false;
          } else
            this.daysField.setError(null);
        }
        break;
      }

      case DOB: {
        // years
        String years = this.yearsField.getText().toString();
        // The year must be exactly four characters, so "99" fails and "1999" passes; month and day
        // only get an upper bound here, and the calendar check comes after.
        if (years.length() != 4) {
          this.yearsField.setError("Missing year");
          valid = false;
        } else
          this.yearsField.setError(null);

        // months
        String months = this.monthsField.getText().toString();
        if (months.length() == 0) {
          this.monthsField.setError("Missing month");
          valid = false;
        } else if (Integer.parseInt(months) > 12) {
          this.monthsField.setError("Invalid month");
          valid = false;
        } else
          this.monthsField.setError(null);

        // days
        String days = this.daysField.getText().toString();
        if (days.length() == 0) {
          this.daysField.setError("Missing date");
          valid = false;
        } else if (Integer.parseInt(days) > 31) {
          this.daysField.setError("Invalid date");
          valid = false;
        } else
          this.daysField.setError(null);

        // The calendar check runs only when every field passed on its own; LocalDate then rejects
        // combinations such as 29/2/2023 or a month of 0, and all three fields get the same error.
        if(valid) {
          try {
            new LocalDate(Integer.parseInt(years), Integer.parseInt(months), Integer.parseInt(days));
          } catch (IllegalFieldValueException e) {
            this.yearsField.setError("Invalid date");
            this.monthsField.setError("Invalid date");
            this.daysField.setError("Invalid date");
            valid = false;
          }
        }
        break;
      }
    }
    return valid;
  }

  @Override
  public boolean hasInput() {
    switch (this.mode) {
      default:
        // Returns true once ChangeDetector.hasChanged reports any field against its remembered
        // value; both branches check the same three fields.
        return ChangeDetector.hasChanged(this.yearsField, this.savedYears)
            || ChangeDetector.hasChanged(this.monthsField, this.savedMonths)
            || ChangeDetector.hasChanged(this.daysField, this.savedDays);
      case DOB:
        return ChangeDetector.hasChanged(this.yearsField, this.savedYears)
            || ChangeDetector.hasChanged(this.monthsField, this.savedMonths)
            || ChangeDetector.hasChanged(this.daysField, this.savedDays);
    }
  }

  @Override
  public void onActivityCreated(Bundle state) {
    switch (this.mode) {
      default:
        super.onActivityCreated(state);
        Bundle args = getArguments();
        if (args != null) {
          this.savedYears = args.getInt("age_years");
          if (this.savedYears != null) this.yearsField.setText(this.savedYears.toString());

          this.savedMonths = args.getInt("age_months");
          if (this.savedMonths != null) this.monthsField.setText(this.savedMonths.toString());

          this.savedDays = args.getInt("age_days");
          if (this.savedDays != null) this.daysField.setText(this.savedDays.toString());
        } else {
          // Without arguments the age form starts at 0 years, 0 months and 0 days, and those zeros
          // become the baseline for hasInput.
          this.savedYears = this.savedMonths = this.savedDays = 0;
          this.yearsField.setText("0");
          this.monthsField.setText("0");
          this.daysField.setText("0");
        }
        break;

      case DOB:
        super.onActivityCreated(state);
        Bundle args2 = getArguments();
        if (args2 != null) {
          // DateOfBirth is read as seconds since the epoch, the unit putValues writes; -1 marks it
          // absent and leaves the fields as the layout has them.
          long unixtime = args2.getLong("DateOfBirth", -1L);

          if (unixtime != -1L) {
            // Converts back to milliseconds and reads the fields in the default time zone; 86,400
            // becomes 86,400,000 ms, which in a UTC zone gives year 1970, month 1, day 2.
            DateTime dob = new DateTime(unixtime * 1000L);

            this.savedYears = dob.getYear();
            this.yearsField.setText(this.savedYears.toString());

            this.savedMonths = dob.getMonthOfYear();
            this.monthsField.setText(this.savedMonths.toString());

            this.savedDays = dob.getDayOfMonth();
            this.daysField.setText(this.savedDays.toString());
          }
        }

        // Listeners are attached after the fields are filled, so the setText calls above do not
        // reach the text watchers; indices are 0 for days, 1 for months and 2 for years.
        this.daysField.addTextChangedListener(new FieldWatcher(this, 0));
        this.daysField.setOnFocusChangeListener(new DateFieldFocusListener(this, 0));

        this.monthsField.addTextChangedListener(new FieldWatcher(this, 1));
        this.monthsField.setOnFocusChangeListener(new DateFieldFocusListener(this, 1));

        this.yearsField.setOnFocusChangeListener(new DateFieldFocusListener(this, 2));
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    // Must run before onActivityCreated, which writes into the fields bound here; DOB uses the
    // age_dob layout and ids, and every other mode uses age_ymd.
    switch (this.mode) {
      default: {
        View root = inflater.inflate(R.layout.age_ymd, container, false);
        this.yearsField = root.findViewById(R.id.et_years);
        this.monthsField = root.findViewById(R.id.et_months);
        this.daysField = root.findViewById(R.id.et_days);
        return root;
      }

      case DOB: {
        View root = inflater.inflate(R.layout.age_dob, container, false);
        this.yearsField = root.findViewById(R.id.et_dob_year);
        this.monthsField = root.findViewById(R.id.et_dob_month);
        this.daysField = root.findViewById(R.id.et_dob_day);
        return root;
      }
    }
  }
}
