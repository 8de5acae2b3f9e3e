// Stand-in for the Compose font caches' androidx.collection.LruCache(16) (also called
// app.cache.EntryCache).
package app.cache;

import android.util.LruCache;

public final class CacheTable extends LruCache {
    public CacheTable() {
        super(16);
    }
}
