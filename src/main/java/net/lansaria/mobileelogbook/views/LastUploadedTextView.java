/*
 * Formats a Date as the device's short date, then its time, joined by a space, and shows the
 * result inside the last_uploaded string resource.
 */
package net.lansaria.mobileelogbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

import net.lansaria.mobileelogbook.R;

/** Shows when the operations were last uploaded, in the user's date format. */
public class LastUploadedTextView extends TextView {

    public LastUploadedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLastUploaded(Date date) {
        // Both formats follow the device's locale, and the time follows its 12- or 24-hour
        // setting.
        String when = android.text.format.DateFormat.getDateFormat(getContext()).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(getContext()).format(date);
        setText(getContext().getString(R.string.last_uploaded, when));
    }
}
