/*
 * Has no fields: the no-argument constructor builds a CacheTable, a SimpleArrayMap and an l_2, and
 * the other reads the application context.
 */
package app.font;

import android.content.Context;

import androidx.compose.ui.platform.l_2;

import collection.SimpleArrayMap;
import app.cache.CacheTable;

public final class FontInit {

    public FontInit() {
        new CacheTable();
        new SimpleArrayMap();
        new l_2(8);
    }

    public FontInit(Context context) {
        context.getApplicationContext();
    }
}
