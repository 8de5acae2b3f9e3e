/*
 * Callback for DatePickerFragment; the dialog tag tells several pickers apart.
 */
package app.billing;

import java.util.Calendar;

public interface DateSelectionListener
{
	void onDateSelected(String dialogTag, Calendar date);
}
