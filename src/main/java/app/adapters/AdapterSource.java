/*
 * Pairs a list adapter with the title shown as its section header.
 */
package app.adapters;

import android.widget.Adapter;

public interface AdapterSource {
    Adapter adapter();

    String title();
}
