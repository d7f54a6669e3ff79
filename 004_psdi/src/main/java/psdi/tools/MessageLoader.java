/*
 * Loads messages from a properties-format stream, read as UTF-8, into maxmessages. Each entry is
 * split into group and key at its first dot and its row is updated; when no row matched, it is
 * inserted with the next maxmessagesseq value. No commit is made here.
 */
package psdi.tools;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

/**
 * Loads a .msg file into maxmessages: each line "<msggroup>.<msgkey>=<text>" (properties form)
 * sets the text of that message, adding the message when it is new.
 */
public class MessageLoader {
	static boolean logSql = false;

	/** Whether each statement is written to the output. */
	public static void setLogSql(boolean log) {
		logSql = log;
	}

	public static void writeMessages(Connection con, InputStream in, PrintStream out) throws Exception {
		Properties msgs = new Properties();
		try (InputStream is = in) {
			msgs.load(new InputStreamReader(is, "UTF-8"));
		}
		String update = "update maxmessages set value = ? where msggroup = ? and msgkey = ?";
		String insert = "insert into maxmessages (value, msggroup, msgkey, maxmessagesid) values (?, ?, ?, maxmessagesseq.nextval)";
		try (PreparedStatement upd = con.prepareStatement(update); PreparedStatement ins = con.prepareStatement(insert)) {
			for (String name : msgs.stringPropertyNames()) {
				int dot = name.indexOf('.');
				// No dot or a leading dot means no group; e.g. "system.noservice.x" gives group
				// system and key noservice.x.
				if (dot <= 0)
					throw new Exception("Message " + name + " has no group: <msggroup>.<msgkey> expected");
				String group = name.substring(0, dot), key = name.substring(dot + 1);
				upd.setString(1, msgs.getProperty(name));
				upd.setString(2, group);
				upd.setString(3, key);
				String sql = update;
				// Zero updated rows means the message is new.
				if (upd.executeUpdate() == 0) {
					ins.setString(1, msgs.getProperty(name));
					ins.setString(2, group);
					ins.setString(3, key);
					ins.executeUpdate();
					sql = insert;
				}
				// The log line names the statement used, not the message text.
				if (logSql && out != null)
					out.println(sql + " -- " + group + ", " + key);
			}
		}
	}
}
