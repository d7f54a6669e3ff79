package psdi.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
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
	 * Applies the views that maxobjectcfg marks changed: each is made again from its select in
	 * maxviewcfg, then marked applied ('N'). Other changed objects are left pending.
	 */
	protected void runConfigRestoreAndDrop() throws Exception {
		ArrayList<String[]> changed = new ArrayList<String[]>();
		try (PreparedStatement ps = con.prepareStatement("select c.objectname, v.viewselect, v.viewfrom, v.viewwhere"
				+ " from maxobjectcfg c join maxviewcfg v on v.viewname = c.objectname where c.changed <> ?")) {
			ps.setString(1, "N");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					changed.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
			}
		}
		for (String[] v : changed) {
			executeSql("create or replace view " + v[0] + " as select " + v[1] + " from " + v[2]
					+ (v[3] == null || v[3].trim().length() == 0 ? "" : " where " + v[3]));
			try (PreparedStatement ps = con.prepareStatement("update maxobjectcfg set changed = ? where objectname = ?")) {
				ps.setString(1, "N");
				ps.setString(2, v[0]);
				ps.executeUpdate();
			}
		}
		con.commit();
	}
}
