/*
 * Resolves a country id for a key from the in-memory map, then from preferences under
 * "DefaultCountry" plus the key, defaulting to 1 when nothing is stored or no context is given.
 */
package app.telterex;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;

public abstract class CountryPrefs {
    public static final HashMap countries = new HashMap();

    public static int getCountry(Context context, String name) {
        if (countries.containsKey(name)) {
            return (Integer) countries.get(name);
        } else if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("DefaultCountry" + name, 1);
        } else {
            return 1;
        }
    }
}
