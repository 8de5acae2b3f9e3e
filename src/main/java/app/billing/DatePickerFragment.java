/*
 * Shows a date picker opened at a given moment and sends the chosen date, set to midnight, to a
 * listener fragment found by tag or, when there is no tag, to the host activity.
 */
package app.billing;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public final class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	public DatePickerFragment() {}

	/**
	 * The date travels as epoch milliseconds in the arguments bundle, so it survives the fragment
	 * being recreated.
	 */
	public static DatePickerFragment newInstance(Long currentDate, String invokingFragmentTag)
	{
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putLong("CurrentDate", currentDate);
		args.putString("TargetFragment", invokingFragmentTag);
		fragment.setArguments(args);
		return fragment;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Long timeInMillis = getArguments().getLong("CurrentDate");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, which is also what DatePickerDialog expects, so the
		// month passes through unchanged; 0 is January.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		// Uses the default time zone, so the result is midnight local time on the picked day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// Clearing HOUR leaves HOUR_OF_DAY (and AM_PM) set, so HOUR_OF_DAY is set to 0. With the
		// other time fields unset, the date is not built from the current moment's time of day.
		calendar.clear(Calendar.HOUR);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);

		String bundledFragmentTag = getArguments().getString("TargetFragment");
		// A tag that no longer matches any fragment gives null, which fails the instanceof test
		// below. The date is then dropped silently, just as it is for a target that does not
		// implement DateSelectionListener.
		Object fragment = bundledFragmentTag != null ? getFragmentManager().findFragmentByTag(bundledFragmentTag) : getActivity();
		if (!(fragment instanceof DateSelectionListener))
			return;

		((DateSelectionListener)fragment).onDateSelected(getTag(), calendar);
	}
}
