package psdi.tools;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files with the given extension (".mxs"), in any case.
 */
public class MxsFileNameFilter implements FilenameFilter {
	UpdateDB updateDB;
	String extension;

	public MxsFileNameFilter(UpdateDB updateDB, String extension) {
		this.updateDB = updateDB;
		this.extension = extension;
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(extension.toLowerCase());
	}
}
