package psdi.configure;

import java.sql.Connection;

/**
 * Turns Oracle-form SQL into the form of the other databases.
 */
public class CommonShell {
	/**
	 * For SQL Server: sequence calls become "next value for", sysdate becomes getdate() and nvl
	 * becomes isnull.
	 */
	public static String reformatForSqlsvr(Connection con, String sql) {
		return sql.replaceAll("(?i)\\b(\\w+)\\.nextval\\b", "next value for $1")
				.replaceAll("(?i)\\bsysdate\\b", "getdate()")
				.replaceAll("(?i)\\bnvl\\s*\\(", "isnull(");
	}

	/**
	 * For DB2: sequence calls become "nextval for", sysdate becomes current timestamp and nvl
	 * becomes coalesce.
	 */
	public static String reformatForDB2(Connection con, String sql) {
		return sql.replaceAll("(?i)\\b(\\w+)\\.nextval\\b", "nextval for $1")
				.replaceAll("(?i)\\bsysdate\\b", "current timestamp")
				.replaceAll("(?i)\\bnvl\\s*\\(", "coalesce(");
	}
}
