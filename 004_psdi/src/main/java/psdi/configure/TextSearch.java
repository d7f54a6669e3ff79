package psdi.configure;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import psdi.tools.UpdateDB;

/**
 * Text search of the update: its jobs are stopped while scripts run and restarted after, and the
 * -z script files collect DB2's text search statements. The steps themselves belong to the
 * finishing steps of the update; here they do nothing yet.
 */
public class TextSearch {
	Util util;
	Connection con;
	UpdateDB updateDB;
	PrintStream db2Out;
	PrintStream db2Out2;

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

	public void stopTextSearchJobs(boolean a, boolean b) throws Exception {
	}

	public void restartTextJobs() throws Exception {
	}

	public void adjustTextSearchOneTable(HashMap<String, Object> table) throws Exception {
	}
}
