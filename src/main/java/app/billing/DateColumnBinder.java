/*
 * Formats the OperationDate column of a cursor-backed list as a locale-aware date and leaves every
 * other column to SimpleCursorAdapter's default binding.
 */
package app.billing;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import net.lansaria.mobileelogbook.fragments.RootFragment;

public final class DateColumnBinder implements SimpleCursorAdapter.ViewBinder {

    private final RootFragment fragment;

    public DateColumnBinder(RootFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (columnIndex == cursor.getColumnIndex("OperationDate")) {

            DateFormat df = android.text.format.DateFormat.getDateFormat(fragment.getActivity());

            // The column holds seconds since the epoch; multiplying by 1000 gives milliseconds, so
            // 86400 becomes 86,400,000 ms, one day after the epoch.
            long seconds = cursor.getLong(columnIndex);

            Date d = new Date(seconds * 1000L);

            ((TextView) view).setText(df.format(d));

            // True tells the adapter this view is already bound; returning false for other columns
            // lets it apply its own text binding.
            return true;
        }
        return false;
    }

}
