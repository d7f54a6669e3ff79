package psdi.tools;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the script files of one release: "<release>_<n>.<ext>", e.g. V7500_01.sql.
 */
public class BasicFileNameFilter implements FilenameFilter {
	UpdateDB updateDB;
	String release;

	public BasicFileNameFilter(UpdateDB updateDB, String release) {
		this.updateDB = updateDB;
		this.release = release;
	}

	public boolean accept(File dir, String name) {
		return name.toUpperCase().matches(java.util.regex.Pattern.quote(release.toUpperCase()) + "_\\d+\\.\\w+");
	}
}
