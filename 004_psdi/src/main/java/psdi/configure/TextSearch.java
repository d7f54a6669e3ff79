package psdi.configure;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import psdi.tools.UpdateDB;

/**
 * Text search of the update. On Oracle the jobs that synchronize the text indexes are stopped
 * while the scripts run and restarted after; with -z on DB2 the two script files collect the
 * db2ts statements that create the text index of each text searchable column.
 */
public class TextSearch {
	Util util;
	Connection con;
	UpdateDB updateDB;
	PrintStream db2Out;
	PrintStream db2Out2;
	ArrayList<Integer> stoppedJobs = new ArrayList<Integer>();

	public TextSearch(Util util, Connection con, UpdateDB updateDB) {
		this.util = util;
		this.con = con;
		this.updateDB = updateDB;
	}

	/** The two script files (.bat, .sh) that collect the DB2 text search statements. */
	public void setDB2PrintStream(PrintStream out, PrintStream out2) {
		db2Out = out;
		db2Out2 = out2;
	}

	/** The name of the text index of a column: its table and column, upper-cased, then TS. */
	static String indexName(String table, String column) {
		return (table + "_" + column + "_TS").toUpperCase();
	}

	/**
	 * Oracle: marks broken each text index synchronization job that is not and, when wait is set,
	 * waits until none of them runs any more; remove is not read.
	 */
	public void stopTextSearchJobs(boolean remove, boolean wait) throws Exception {
		if (util.dbIn != 1)
			return;
		for (int job : syncJobs(false))
			stoppedJobs.add(job);
		for (Integer job : stoppedJobs)
			job("begin dbms_job.broken(?, true); end;", job);
		con.commit();
		while (wait && !syncJobs(true).isEmpty()) {
			updateDB.showMsg(updateDB.getDisplayMessage("waitingForTS"));
			updateDB.doWait(5000);
		}
	}

	/** The text index synchronization jobs that run now, or else those not broken. */
	ArrayList<Integer> syncJobs(boolean running) throws Exception {
		ArrayList<Integer> jobs = new ArrayList<Integer>();
		try (PreparedStatement ps = con.prepareStatement("select job, broken, this_date from user_jobs where upper(what) like ?")) {
			ps.setString(1, "%CTX_DDL.SYNC_INDEX%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (running ? rs.getTimestamp(3) != null : "N".equals(rs.getString(2)))
						jobs.add(rs.getInt(1));
			}
		}
		return jobs;
	}

	/** Oracle: restarts the jobs that stopTextSearchJobs marked broken. */
	public void restartTextJobs() throws Exception {
		for (Integer job : stoppedJobs)
			job("begin dbms_job.broken(?, false); end;", job);
		stoppedJobs.clear();
		con.commit();
	}

	void job(String call, int job) throws Exception {
		try (CallableStatement cs = con.prepareCall(call)) {
			cs.setInt(1, job);
			cs.execute();
		}
	}

	/**
	 * Writes to both script files the statement that creates the text index of each TEXT column
	 * of a text search enabled table.
	 */
	public void adjustTextSearchOneTable(HashMap<String, Object> table) throws Exception {
		if (db2Out == null || !"1".equals(table.get("TEXTSEARCHENABLED")))
			return;
		TreeMap<String, HashMap<String, String>> columns = (TreeMap<String, HashMap<String, String>>) ((TreeMap) table
				.get("$ATTRIBUTES")).get("$MAXATTRIBUTES");
		for (HashMap<String, String> column : columns.values())
			if ("TEXT".equalsIgnoreCase(column.get("SEARCHTYPE"))) {
				String cmd = "db2ts \"CREATE INDEX " + indexName((String) table.get("OBJECTNAME"), column.get("ATTRIBUTENAME"))
						+ " FOR TEXT ON " + table.get("OBJECTNAME") + "(" + column.get("ATTRIBUTENAME") + ")\"";
				db2Out.println(cmd);
				db2Out2.println(cmd);
			}
	}
}
