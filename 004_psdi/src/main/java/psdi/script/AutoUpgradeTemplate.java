package psdi.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

import psdi.configure.Util;

/**
 * Base of the script classes: the constructor sets the connection, the output (standard output
 * when null), util and dbIn, then runs init() and process().
 */
public abstract class AutoUpgradeTemplate {
	protected Connection con;
	protected PrintStream out;
	protected HashMap params;
	protected Util util;
	protected int dbIn;
	protected String scriptFileName;

	public AutoUpgradeTemplate(Connection con) throws Exception {
		this(con, null, null);
	}

	public AutoUpgradeTemplate(Connection con, PrintStream out) throws Exception {
		this(con, null, out);
	}

	public AutoUpgradeTemplate(Connection con, HashMap params, PrintStream out) throws Exception {
		this.con = con;
		this.params = params;
		this.out = out == null ? System.out : out;
		util = new Util(con, this.out, null);
		dbIn = util.dbIn;
		init();
		process();
	}

	public abstract void init() throws Exception;

	protected abstract void process() throws Exception;

	/** Runs one statement, written to the output first; "commit" commits the connection. */
	protected void executeSql(String sql) throws Exception {
		out.println(sql + ";");
		if (sql.trim().equalsIgnoreCase("commit")) {
			con.commit();
			return;
		}
		try (Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * Applies the objects that maxobjectcfg marks changed: each view's select from maxviewcfg is
	 * made the view again, and the object is marked unchanged ('N').
	 */
	protected void runConfigRestoreAndDrop() throws Exception {
		java.util.ArrayList<String[]> changed = new java.util.ArrayList<String[]>();
		try (Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select c.objectname, v.viewselect, v.viewfrom, v.viewwhere"
						+ " from maxobjectcfg c left join maxviewcfg v on v.viewname = c.objectname where c.changed <> 'N'")) {
			while (rs.next())
				changed.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
		}
		for (String[] o : changed) {
			if (o[1] != null)
				executeSql("create or replace view " + o[0] + " as select " + o[1] + " from " + o[2]
						+ (o[3] == null || o[3].trim().length() == 0 ? "" : " where " + o[3]));
			try (java.sql.PreparedStatement ps = con.prepareStatement("update maxobjectcfg set changed = 'N' where objectname = ?")) {
				ps.setString(1, o[0]);
				ps.executeUpdate();
			}
		}
		con.commit();
	}
}
