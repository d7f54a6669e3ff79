package psdi.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens the connections of the upgrade tools: auto-commit off, on the schema owner's schema
 * where the database has one of that name.
 */
public class DBConnect {
	public static Connection getConnection(String url, String user, String password, String schemaOwner)
			throws SQLException {
		Connection con = DriverManager.getConnection(url, user, password);
		con.setAutoCommit(false);
		if (schemaOwner != null && schemaOwner.length() > 0) {
			try (ResultSet rs = con.getMetaData().getSchemas()) {
				while (rs.next()) {
					if (rs.getString(1).equalsIgnoreCase(schemaOwner)) {
						con.setSchema(rs.getString(1));
						break;
					}
				}
			}
		}
		return con;
	}
}
