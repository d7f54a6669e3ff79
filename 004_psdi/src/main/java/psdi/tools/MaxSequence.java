package psdi.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keys of new rows, from the database sequence that maxsequence names for the table's key column.
 */
public class MaxSequence {
	/** The next value of the sequence of table.column. */
	public static Long generateKey(Connection con, String table, String column) throws SQLException {
		String sequence;
		try (PreparedStatement ps = con.prepareStatement("select sequencename from maxsequence where tbname = ? and name = ?")) {
			ps.setString(1, table.toUpperCase());
			ps.setString(2, column.toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new SQLException("No sequence in maxsequence for " + table + "." + column);
				sequence = rs.getString(1);
			}
		}
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select " + sequence + ".nextval from dual")) {
			rs.next();
			return Long.valueOf(rs.getLong(1));
		}
	}
}
