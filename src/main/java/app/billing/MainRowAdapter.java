/*
 * Maps the given cursor columns onto the given view ids in the main_row layout, starting with no
 * cursor and flags 0.
 */
package app.billing;

import android.app.Activity;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.R;

public final class MainRowAdapter extends SimpleCursorAdapter {
  public MainRowAdapter(Activity activity, String[] columns, int[] to) {
    super(activity, R.layout.main_row, null, columns, to, 0);
  }
}
