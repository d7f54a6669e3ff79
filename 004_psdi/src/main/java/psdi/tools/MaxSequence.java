package psdi.tools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keys of new rows.
 */
public class MaxSequence {
	/** The next value of the table's key: its highest value plus one (1 for an empty table). */
	public static Long generateKey(Connection con, String table, String column) throws SQLException {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select max(" + column + ") from " + table)) {
			rs.next();
			return Long.valueOf(rs.getLong(1) + 1);
		}
	}
}
