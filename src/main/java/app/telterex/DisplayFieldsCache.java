/*
 * Returns a set for each surgery type, read once from a serialized file in the app's private
 * "data" directory and then kept in memory for the rest of the process.
 */
package app.telterex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.lansaria.mobileelogbook.MobileTelterexApplication;

public abstract class DisplayFieldsCache {
	public static final HashMap cache;
	
	static {
		cache = new HashMap();
	}
		
	public static Set loadFields(String surgeryType) {
		Set s = (Set)cache.get(surgeryType);
		if (s == null) {
			// For surgery type "X" the file is "DisplayFieldsCache-X"; a null type gives
			// "DisplayFieldsCache-null".
			File f = new File(MobileTelterexApplication.appContext.getDir("data", Context.MODE_PRIVATE), "DisplayFieldsCache-"+surgeryType);
			ObjectInputStream input = null;
			FileInputStream file = null;
			if (f.exists()) {
				try {
					input = new ObjectInputStream(file = new FileInputStream(f));
					s = (Set)input.readObject();
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
					s = new HashSet();
					try { if (file != null) file.close(); } catch (Exception closing) { }
				}
			} else {
				s = new HashSet();
			}
			cache.put(surgeryType, s);
		}
		return s;
	}
}
