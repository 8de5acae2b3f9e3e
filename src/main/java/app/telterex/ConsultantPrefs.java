/*
 * Looks up a consultant name for a key, choosing between the last-used and the default consultant
 * by a cached preference flag. Each branch first checks its in-memory map and falls back to the
 * default shared preferences only when the key is absent, returning null if neither holds a value.
 */
package app.telterex;

import android.preference.PreferenceManager;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;

public abstract class ConsultantPrefs {
    public static final HashMap defaultConsultants = new HashMap();

    public static final HashMap lastConsultants = new HashMap();

    public static String getConsultant(String name) {
        if (isUseLastConsultant()) {
            if (lastConsultants.containsKey(name)) {
                return (String) lastConsultants.get(name);
            } else {
                // The preference key is the prefix plus the name, so name "A" reads
                // "LastConsultantA".
                return PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).getString("LastConsultant" + name, null);
            }
        } else {
            if (defaultConsultants.containsKey(name)) {
                return (String) defaultConsultants.get(name);
            } else {
                return PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).getString("DefaultConsultant" + name, null);
            }
        }
    }

    public static Boolean useLastConsultant = null;

    public static boolean isUseLastConsultant() {
        // The flag is read from preferences once and then cached in the static field for later
        // calls.
        if (useLastConsultant == null) {
            useLastConsultant = PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).getBoolean("UseLastConsultant", false);
        }
        return useLastConsultant;
    }
}
