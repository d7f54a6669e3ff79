package psdi.app.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ReportUtil {
	// A name not after a "." or ":", and not followed by a "." or "(".
	private static final Pattern NAME = Pattern.compile("(?<![\\w.:])[A-Za-z_]\\w*(?![\\w.]|\\s*\\()");

	/**
	 * Puts the table's name before each of its columns that the where clause names bare, outside
	 * quoted text.
	 */
	public static String qualifyWhere(String where, String baseTable) throws MXException {
		Set<String> columns = new HashSet<String>();
		Connection con = MXServer.getMXServer().getDBConnection();
		try (ResultSet rs = con.getMetaData().getColumns(null, con.getSchema(), baseTable.toUpperCase(), null)) {
			while (rs.next())
				columns.add(rs.getString("COLUMN_NAME"));
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		String[] parts = where.split("'", -1);
		for (int i = 0; i < parts.length; i += 2) {
			Matcher m = NAME.matcher(parts[i]);
			StringBuilder out = new StringBuilder();
			while (m.find()) {
				String name = m.group();
				m.appendReplacement(out, Matcher.quoteReplacement(columns.contains(name.toUpperCase()) ? baseTable + "." + name : name));
			}
			parts[i] = m.appendTail(out).toString();
		}
		return String.join("'", parts);
	}
}
