/*
 * Patient id entry modes whose shown text is the label. fromPreferences reads the stored constant
 * name once, defaulting to ALPHANUMERIC, and caches it in current, so later preference changes are
 * not seen while current stays set.
 */
package app.telterex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum PatientIdEntryType {
	ALPHANUMERIC("Alphanumeric"),
	NUMERIC("Numeric");

	public String label = null;
	public static PatientIdEntryType current = null;
	
	PatientIdEntryType(String label) {
		this.label = label;
	}
	
	@Override
	public final String toString() {
		return this.label;
	}

	public static PatientIdEntryType fromPreferences(Context c) {		
		if (PatientIdEntryType.current == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
			String name = settings.getString("PatientIDEntryType", "ALPHANUMERIC");
			// valueOf needs a constant name such as "NUMERIC"; the label "Numeric" would throw
			// IllegalArgumentException.
			current = PatientIdEntryType.valueOf(name);
		}
		return current;
	}
	
}
