/*
 * Log levels whose shown text is the label. fromPreferences reads the stored constant name once,
 * defaulting to LOW, and caches it in current, so later preference changes are not seen while
 * current stays set.
 */
package app.telterex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum LogLevel {
	HIGH("High"),
	LOW("Low");

	public String label = null;
	public static LogLevel current = null;
	
	LogLevel(String label) {
		this.label = label;
	}
	
	@Override
	public final String toString() {
		return this.label;
	}

	public static LogLevel fromPreferences(Context c) {		
		if (LogLevel.current == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
			String name = settings.getString("LogLevel", "LOW");
			current = LogLevel.valueOf(name);
		}
		return current;
	}
	
}
