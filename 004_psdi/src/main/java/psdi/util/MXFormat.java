package psdi.util;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * Formatting of database values.
 */
public class MXFormat {
	/** The whole text of the clob; null for null. */
	public static String clobToString(Clob clob) throws SQLException {
		return clob == null ? null : clob.getSubString(1, (int) clob.length());
	}
}
