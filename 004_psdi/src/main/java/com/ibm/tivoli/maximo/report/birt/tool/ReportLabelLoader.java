/*
 * The report engine is not part of the build: this loader only reads the report label files, the
 * .properties files under <root>/reports, as UpdateDB runs it before its scripts.
 */
package com.ibm.tivoli.maximo.report.birt.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the labels of the reports: the .properties files under <root>/reports.
 */
public class ReportLabelLoader {
	String rootFolderName;
	Properties labels = new Properties();

	public void setMaximoRootFolderName(String rootFolderName) {
		this.rootFolderName = rootFolderName;
	}

	/** Reads every .properties file under the reports folder; no folder, no labels. */
	public void load() throws Exception {
		load(new File(rootFolderName, "reports"));
		System.out.println("Report labels loaded: " + labels.size());
	}

	void load(File dir) throws Exception {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				load(f);
			else if (f.getName().endsWith(".properties"))
				try (InputStream in = new FileInputStream(f)) {
					labels.load(in);
				}
		}
	}
}
