/*
 * Keeps a count view in step with the fragment's operation list: each time the observed data set
 * changes, it reads the adapter's current row count and shows it.
 */
package app.billing;

import android.database.DataSetObserver;

import net.lansaria.mobileelogbook.fragments.RootFragment;
import net.lansaria.mobileelogbook.views.OpCountTextView;

public final class RecordCountObserver extends DataSetObserver {
  public final RootFragment fragment;
  public final OpCountTextView countView;

  public RecordCountObserver(RootFragment fragment, OpCountTextView countView) {
    this.fragment = fragment;
    this.countView = countView;
  }

  @Override
  public void onChanged() {
    int count = this.fragment.operationAdapter.getCount();
    this.countView.setCount(count);
  }
}
