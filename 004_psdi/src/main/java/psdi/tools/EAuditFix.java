/*
 * Adds missing columns to audit tables. checkAndRepair reads from maxobject each audited object's
 * table and audit table, compares the two tables' column lists from JDBC metadata, and runs an
 * alter table for each column the audit table lacks. Each statement is logged and counted in
 * numMissing, and the work is committed once at the end. The connection and output directory are
 * set before use, and getLogFileName joins outdir with the name generateOutputFileName last made.
 */
package psdi.tools;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import psdi.dbmanage.taglog.COMMENT;
import psdi.dbmanage.taglog.TaggedLogger;

/**
 * Adds to each audit table (maxobject.eaudittbname of an object with eauditenabled = 1) the
 * columns of its table that it lacks.
 */
public class EAuditFix {
	String propfile;
	String propDir;
	String outdir;
	String outputFileName;
	Connection connection;
	TaggedLogger logger = new TaggedLogger();
	/**
	 * Count of the columns added, across all calls of checkAndRepair on this instance.
	 */
	int numMissing = 0;

	public void setPropfile(String propfile) {
		this.propfile = propfile;
	}

	public void setPropDir(String propDir) {
		this.propDir = propDir;
	}

	public void setOutdir(String outdir) {
		this.outdir = outdir;
	}

	public String getOutdir() {
		return outdir;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public TaggedLogger getLogger() {
		return logger;
	}

	public int getNumMissing() {
		return numMissing;
	}

	public String generateOutputFileName() {
		outputFileName = ScriptFileUtility.getScriptErrorFileName("EAuditFix");
		return outputFileName;
	}

	public String getLogFileName() {
		return new File(outdir, outputFileName).getPath();
	}

	public void checkAndRepair() throws Exception {
		ArrayList<String[]> audited = new ArrayList<String[]>();
		try (PreparedStatement ps = connection.prepareStatement("select entityname, eaudittbname from maxobject where eauditenabled = ? and eaudittbname is not null")) {
			ps.setInt(1, 1);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					audited.add(new String[] { rs.getString(1), rs.getString(2) });
			}
		}
		for (String[] t : audited) {
			LinkedHashMap<String, String> audit = columns(t[1]);
			for (java.util.Map.Entry<String, String> col : columns(t[0]).entrySet()) {
				// An empty map means the audit table was not found in the connection's schema, so
				// nothing is added to it; columns it already has keep their definition.
				if (audit.isEmpty() || audit.containsKey(col.getKey()))
					continue;
				String sql = "alter table " + t[1] + " add " + col.getKey() + " " + col.getValue();
				// Logged before it runs, so a failing statement still appears in the log.
				logger.log(COMMENT.tag(), new Object[] { sql + ";" });
				try (Statement st = connection.createStatement()) {
					st.execute(sql);
				}
				numMissing++;
			}
		}
		// Reached only when every alter succeeds.
		connection.commit();
	}

	/** Column name to its type, e.g. "varchar(12)"; empty when there is no such table. */
	LinkedHashMap<String, String> columns(String table) throws Exception {
		LinkedHashMap<String, String> cols = new LinkedHashMap<String, String>();
		DatabaseMetaData md = connection.getMetaData();
		// Looks up the upper-cased name in the connection's current schema.
		try (ResultSet rs = md.getColumns(null, connection.getSchema(), table.toUpperCase(), "%")) {
			while (rs.next()) {
				String type = rs.getString("TYPE_NAME");
				// Character types become varchar of their size, and NUMERIC, DECIMAL or NUMBER
				// become numeric(size,scale), e.g. NUMBER of size 10 with 2 decimals gives
				// numeric(10,2); large-object and other types keep their database name.
				if (type.toUpperCase().contains("CHAR") && !type.toUpperCase().contains("LARGE OBJECT"))
					type = "varchar(" + rs.getInt("COLUMN_SIZE") + ")";
				else if (type.toUpperCase().matches("NUMERIC|DECIMAL|NUMBER"))
					type = "numeric(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
				cols.put(rs.getString("COLUMN_NAME"), type);
			}
		}
		return cols;
	}
}
