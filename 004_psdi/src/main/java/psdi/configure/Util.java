package psdi.configure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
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

	public Util(Connection con, PrintStream out, String schemaOwner) throws SQLException {
		this.con = con;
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
	 * The members below serve UpdateDB's finishing steps: views, sequences, DB2 text search and the
	 * data dictionary (maxobject, maxattribute, maxtable, maxview).
	 */

	/**
	 * Brings an autoselect view's select list in maxview and maxviewcfg in line with its tables:
	 * every column of the tables in viewfrom, the first table's on a name they share. Returns the
	 * drop of the old view when the list changed (then the view is to be created anew), else none.
	 */
	public ArrayList<String> adjustViewMeta(String viewName, boolean a, boolean b) throws SQLException {
		ArrayList<String> stmts = new ArrayList<String>();
		HashMap<String, Object> view = getObjectMeta(viewName, true, true, false, true, false, false, true)
				.get(viewName.toUpperCase());
		if (view == null || view.get("VIEWFROM") == null)
			return stmts;
		ArrayList<String> names = new ArrayList<String>();
		StringBuilder select = new StringBuilder();
		for (String from : ((String) view.get("VIEWFROM")).split(",")) {
			String[] t = from.trim().split("\\s+");
			try (ResultSet rs = con.getMetaData().getColumns(null, con.getSchema(), t[0].toUpperCase(), "%")) {
				while (rs.next())
					if (!names.contains(rs.getString("COLUMN_NAME"))) {
						names.add(rs.getString("COLUMN_NAME"));
						select.append(select.length() > 0 ? ", " : "").append(t[t.length - 1].toLowerCase()).append('.')
								.append(rs.getString("COLUMN_NAME").toLowerCase());
					}
			}
		}
		if (select.toString().equalsIgnoreCase((String) view.get("VIEWSELECT")))
			return stmts;
		for (String table : new String[] { "maxview", "maxviewcfg" })
			try (PreparedStatement ps = con.prepareStatement("update " + table + " set viewselect = ? where viewname = ?")) {
				ps.setString(1, select.toString());
				ps.setString(2, viewName.toUpperCase());
				ps.executeUpdate();
			}
		stmts.add("drop view " + viewName);
		return stmts;
	}

	/**
	 * Objects keyed by upper-cased name (all of maxobject when objectName is null), each a map of
	 * OBJECTNAME, CLASSNAME, TEXTSEARCHENABLED (maxtable), the maxview columns VIEWNAME, VIEWSELECT,
	 * VIEWFROM, VIEWWHERE of a view, and $ATTRIBUTES holding $MAXATTRIBUTES: attribute name to its
	 * ATTRIBUTENAME, CLASSNAME and SEARCHTYPE. The flags name parts a caller needs; all are read.
	 */
	public TreeMap<String, HashMap<String, Object>> getObjectMeta(String objectName, boolean a, boolean b, boolean c,
			boolean d, boolean e, boolean f, boolean g) throws SQLException {
		TreeMap<String, HashMap<String, Object>> objects = new TreeMap<String, HashMap<String, Object>>();
		String where = objectName == null ? "" : " where o.objectname = ?";
		try (PreparedStatement ps = con.prepareStatement("select o.objectname, o.classname, t.textsearchenabled,"
				+ " v.viewname, v.viewselect, v.viewfrom, v.viewwhere from maxobject o left join maxtable t"
				+ " on t.tablename = o.objectname left join maxview v on v.viewname = o.objectname" + where)) {
			if (objectName != null)
				ps.setString(1, objectName.toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					HashMap<String, Object> object = new HashMap<String, Object>();
					String[] keys = { "OBJECTNAME", "CLASSNAME", "TEXTSEARCHENABLED", "VIEWNAME", "VIEWSELECT",
							"VIEWFROM", "VIEWWHERE" };
					for (int i = 0; i < keys.length; i++)
						object.put(keys[i], rs.getString(i + 1));
					TreeMap<String, Object> attributes = new TreeMap<String, Object>();
					attributes.put("$MAXATTRIBUTES", new TreeMap<String, HashMap<String, String>>());
					object.put("$ATTRIBUTES", attributes);
					objects.put(rs.getString(1), object);
				}
			}
		}
		try (PreparedStatement ps = con.prepareStatement(
				"select objectname, attributename, classname, searchtype from maxattribute o" + where)) {
			if (objectName != null)
				ps.setString(1, objectName.toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					HashMap<String, Object> object = objects.get(rs.getString(1));
					if (object == null)
						continue;
					HashMap<String, String> attribute = new HashMap<String, String>();
					attribute.put("ATTRIBUTENAME", rs.getString(2));
					attribute.put("CLASSNAME", rs.getString(3));
					attribute.put("SEARCHTYPE", rs.getString(4));
					((TreeMap<String, HashMap<String, String>>) ((TreeMap) object.get("$ATTRIBUTES")).get("$MAXATTRIBUTES"))
							.put(rs.getString(2), attribute);
				}
			}
		}
		return objects;
	}

	/** The drop (of a view that is there) and create statements of a view from its maxview columns. */
	public ArrayList<String> buildCreateViewStatement(HashMap view, boolean a, boolean b) throws SQLException {
		ArrayList<String> stmts = new ArrayList<String>();
		String where = (String) view.get("VIEWWHERE");
		try (ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), (String) view.get("VIEWNAME"), new String[] { "VIEW" })) {
			if (rs.next())
				stmts.add("drop view " + view.get("VIEWNAME"));
		}
		stmts.add("create view " + view.get("VIEWNAME") + " as select " + view.get("VIEWSELECT") + " from "
				+ view.get("VIEWFROM") + (where == null || where.trim().length() == 0 ? "" : " where " + where));
		return stmts;
	}

	/** Sequence name, table and id column of each sequence that maxsequence names. */
	public HashSet getMetadataSequenceNames() throws SQLException {
		HashSet<String[]> sequences = new HashSet<String[]>();
		try (Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select sequencename, tbname, name from maxsequence")) {
			while (rs.next())
				sequences.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
		}
		return sequences;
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

	/** The -z script lines that set the update frequency of each text search index. */
	public ArrayList<String> db2textAlterIndexes() throws SQLException {
		ArrayList<String> cmds = new ArrayList<String>();
		try (PreparedStatement ps = con.prepareStatement("select a.objectname, a.attributename from maxattribute a"
				+ " join maxtable t on t.tablename = a.objectname where t.textsearchenabled = ? and a.searchtype = ?"
				+ " order by a.objectname, a.attributename")) {
			ps.setInt(1, 1);
			ps.setString(2, "TEXT");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				cmds.add("db2ts \"ALTER INDEX " + TextSearch.indexName(rs.getString(1), rs.getString(2))
						+ " FOR TEXT UPDATE FREQUENCY D(*) H(*) M(0,15,30,45) UPDATE MINIMUM 1\"");
		}
		return cmds;
	}

	/** Statements that bring the data dictionary's source up to date after the update; none yet. */
	public ArrayList<String> updateDMSource() {
		return new ArrayList<String>();
	}
}
