// Stand-in for com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager
// (only constructed).
package app.store;

import android.content.Context;

public final class DatabaseHelper {
    /**
     * Arguments ignored; no database.
     */
    public DatabaseHelper(int schemaVersion, Context context, String name) {
    }
}
