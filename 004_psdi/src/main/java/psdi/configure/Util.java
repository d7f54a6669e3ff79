package psdi.configure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Database helpers of the upgrade tools and script classes, over one connection.
 */
public class Util implements UpgConstants {
	/** 1 Oracle, 2 SQL Server, 3 DB2, 999 any other database. */
	public int dbIn = 999;
	Connection con;
	PrintStream out;
	String schemaOwner;

	public Util(Connection con, PrintStream out, String schemaOwner) throws SQLException {
		this.con = con;
		this.out = out;
		this.schemaOwner = schemaOwner;
		String name = con.getMetaData().getDatabaseProductName().toUpperCase();
		if (name.indexOf("ORACLE") >= 0)
			dbIn = 1;
		else if (name.indexOf("MICROSOFT") >= 0)
			dbIn = 2;
		else if (name.indexOf("DB2") >= 0)
			dbIn = 3;
	}

	public Statement createStatement() throws SQLException {
		return con.createStatement();
	}

	/** True when the query returns at least one row. */
	public boolean rowFound(String sql) throws SQLException {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next();
		}
	}

	/** The first column of the first row, or null when there is no row. */
	public String selectString(String sql) throws SQLException {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The literal that a yes/no column holds for yes. */
	public String getYes() {
		return "1";
	}

	/** True when a server has bound MXServer in the RMI registry of the host (this machine when null). */
	public boolean mxServerIsUp(String host) {
		try {
			Naming.lookup("//" + (host == null ? "localhost" : host) + "/MXServer");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The stream's text (UTF-8); the stream is closed. */
	public static String getFileText(InputStream is) throws IOException {
		try (InputStream in = is) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			in.transferTo(bo);
			return bo.toString("UTF-8");
		}
	}

	/** Doubles each single quote, so the text can stand inside a quoted SQL literal. */
	public String singleToDoubleQuotes(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	/** True when an index of that name exists, on the table when one is given. */
	public boolean nativeIndexExists(String indexName, String table) throws SQLException {
		for (String[] idx : indexes(table))
			if (idx[0].equalsIgnoreCase(indexName))
				return true;
		return false;
	}

	/** The name of an index of the table on exactly these columns in this order, or null. */
	public String nativeIndexExistsForColumns(String table, String[] columns) throws SQLException {
		HashMap<String, String> cols = new HashMap<String, String>();
		for (String[] idx : indexes(table))
			cols.merge(idx[0], idx[1], (a, b) -> a + "," + b);
		String want = String.join(",", columns);
		for (String name : cols.keySet())
			if (cols.get(name).equalsIgnoreCase(want))
				return name;
		return null;
	}

	/** Index name and column of each index column, in column order; all tables when null. */
	private ArrayList<String[]> indexes(String table) throws SQLException {
		ArrayList<String[]> list = new ArrayList<String[]>();
		DatabaseMetaData md = con.getMetaData();
		ArrayList<String> tables = new ArrayList<String>();
		if (table != null)
			tables.add(table.toUpperCase());
		else
			try (ResultSet rs = md.getTables(null, con.getSchema(), "%", new String[] { "TABLE" })) {
				while (rs.next())
					tables.add(rs.getString("TABLE_NAME"));
			}
		for (String t : tables)
			try (ResultSet rs = md.getIndexInfo(null, con.getSchema(), t, false, false)) {
				while (rs.next())
					if (rs.getString("INDEX_NAME") != null && rs.getString("COLUMN_NAME") != null)
						list.add(new String[] { rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME") });
			}
		return list;
	}

	/*
	 * The members below serve UpdateDB's finishing steps (views, sequences, DB2 text search, data
	 * dictionary); where a step is not written yet, it returns nothing to do.
	 */

	/** Statements that bring the view in line with its definition; none yet. */
	public ArrayList<String> adjustViewMeta(String viewName, boolean a, boolean b) throws SQLException {
		return new ArrayList<String>();
	}

	/** Object definitions keyed by upper-cased name; none yet. */
	public TreeMap<String, HashMap<String, Object>> getObjectMeta(String objectName, boolean a, boolean b, boolean c,
			boolean d, boolean e, boolean f, boolean g) throws SQLException {
		return new TreeMap<String, HashMap<String, Object>>();
	}

	/** Drop and create statements of a view from its definition; none yet. */
	public ArrayList<String> buildCreateViewStatement(HashMap view, boolean a, boolean b) {
		return new ArrayList<String>();
	}

	/** Sequence name, table and id column of each sequence the metadata names; none yet. */
	public HashSet getMetadataSequenceNames() throws SQLException {
		return new HashSet();
	}

	/** Statements that restart each sequence past the highest id of its table, for the tables there are. */
	public ArrayList<String> updateMaxSequence(HashSet sequences) throws SQLException {
		ArrayList<String> stmts = new ArrayList<String>();
		for (Object o : sequences) {
			String[] s = (String[]) o;
			try (Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select max(" + s[2] + ") from " + s[1])) {
				if (rs.next())
					stmts.add("alter sequence " + s[0] + " restart with " + (rs.getLong(1) + 1));
			} catch (SQLException e) {
				// no such table
			}
		}
		return stmts;
	}

	/** The DB2 text search index alterations of the -z script files; none yet. */
	public ArrayList<String> db2textAlterIndexes() throws SQLException {
		return new ArrayList<String>();
	}

	/** Statements that bring the data dictionary's source up to date after the update; none yet. */
	public ArrayList<String> updateDMSource() {
		return new ArrayList<String>();
	}
}
