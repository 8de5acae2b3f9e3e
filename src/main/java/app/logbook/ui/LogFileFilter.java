/*
 * Accepts only file names that start with the fixed log file prefix, whatever directory they are
 * in.
 */
package app.logbook.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {

	@Override
	public final boolean accept(final File dir, final String name) {
		return name.startsWith("MobileTelterex.log");
	}

}
