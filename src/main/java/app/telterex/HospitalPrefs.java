/*
 * Stores and resolves hospital ids per key, keeping in-memory maps for default and last-used
 * hospitals next to the values written to default preferences. getHospital picks the last-used or
 * the default source by a cached flag, prefers the map, then reads preferences, and returns -1
 * when nothing is stored. The setters write preferences first and then update the map, so later
 * lookups in the same process are answered from memory.
 */
package app.telterex;

import android.preference.PreferenceManager;

import java.util.HashMap;

import net.lansaria.mobileelogbook.MobileTelterexApplication;

public abstract class HospitalPrefs {

    public static final HashMap defaultHospitals = new HashMap();

    public static final HashMap lastHospitals = new HashMap();

    public static int getHospital(String name) {
        if (isUseLastHospital()) {
            if (lastHospitals.containsKey(name)) {
                return (Integer) lastHospitals.get(name);
            } else {
                // For key "X" this reads "LastHospitalX"; an id saved by setLastHospital in this
                // process is found in the map first.
                return PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).getInt("LastHospital" + name, -1);
            }
        } else {
            if (defaultHospitals.containsKey(name)) {
                return (Integer) defaultHospitals.get(name);
            } else {
                return PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).getInt("DefaultHospital" + name, -1);
            }
        }
    }

    public static Boolean useLastHospital = null;

    public static void setLastHospital(int hospitalId, final String name) {
        PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).edit().putInt("LastHospital" + name, hospitalId).commit();
        lastHospitals.put(name, hospitalId);
    }

    public static void setDefaultHospital(int hospitalId, final String name) {
        // Without an application instance, only the in-memory map is updated.
        if (MobileTelterexApplication.instance != null) {
            PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).edit().putInt("DefaultHospital" + name, hospitalId).commit();
        }
        defaultHospitals.put(name, hospitalId);
    }

    public static boolean isUseLastHospital() {
        // Read once; the flag then stays cached for the rest of the process.
        if (useLastHospital == null) {
            useLastHospital = PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.instance).getBoolean("UseLastHospital", false);
        }
        return useLastHospital;
    }
}
