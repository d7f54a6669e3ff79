/*
 * Wraps JDBC access for the provider: loading a driver class, probing a URL, opening connections,
 * running statements, and holding configuration and login values. Every field is static, so the
 * instance in driver and any other MXDriver read and write the same values, and whatever init and
 * logon set last is what later callers see.
 */
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class MXDriver {

	/**
	 * This is just a class that kind of acts as the list of functions used 
	 * by the provider to connect in/out of the DB. Nothing in here should be
	 * anything other than a way to query the DB. No other logic.
	 */
	protected static MXDriver driver = new MXDriver();
	/**
	 * One-element arrays let getUserName and getPassword hand back String[] in the shape logon
	 * uses; the getters return the arrays themselves, and each set overwrites slot 0.
	 */
	private static String dbUserName[] = new String[1];
	private static String dbPassword[] = new String[1];
	private static String schemaOwner = new String();
	private static String mxtoken = new String();
	private static String userid = new String();
	private static String dbType = new String();
	
	public void setDriver(String driver) {
		try {
			// A failure to load the class is only printed, so the caller still goes on.
			Class.forName(driver);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getSqlExceptionDetails(SQLException e) {
		StringBuffer sb = new StringBuffer();
		SQLException current = e;

		// Walks the chained exceptions, one line per link, each with state, code and message.
		while (current != null) {
			sb.append("SQL STATE: " + current.getSQLState());
			sb.append("ERROR CODE: " + current.getErrorCode());
			sb.append("MESSAGE: " + current.getMessage());
			sb.append("\n");
			current = current.getNextException();
		}

		return sb.toString();
	}

	public void checkDbConnection(String connectionString) throws SQLException {
		try {
			DriverManager.getConnection(connectionString).close();
		} catch (SQLException e) {
			// Only an error with vendor code 0 is rethrown; any other SQLException from the probe
			// is ignored, so init still continues.
			if (e.getErrorCode() == 0)
				throw e;
		}
	}

	public Connection getConnection(String connectionString, String username,String password) throws SQLException {
		return DriverManager.getConnection(connectionString, username, password);
	}

	/**
	 * Binds each param in order as a string to placeholders 1 to n; the first element of the
	 * result lists the column names, followed by one Vector of string values per row, so an empty
	 * result still has size 1.
	 */
	public Vector query(Connection con, String query, String... params) throws SQLException {
		Vector data = new Vector();

		PreparedStatement stmt = con.prepareStatement(query);
		try {
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();

			Vector nameRow = new Vector();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				nameRow.add(md.getColumnName(i));
			}
			data.add(nameRow);

			while (rs.next()) {
				Vector row = new Vector();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				data.add(row);
			}
		} finally {
			stmt.close();
		}
		return data;
	}

	public void execute(Connection con, String query) throws SQLException {

		Statement stmt = con.createStatement();
		try {
			stmt.execute(query);
		} finally {
			stmt.close();
		}
		return;
	}

	public void dumpData(Vector data, PrintStream out) {
		for (int iY = 0; iY < data.size(); iY++) {
			Vector row = (Vector) data.elementAt(iY);

			for (int iX = 0; iX < row.size(); iX++) {
				out.print("\t" + row.elementAt(iX));
			}
			out.println();

		}
		return;
	}
	
	public static String[] getUserName(){
		return dbUserName;
	}
	
	public static void setUserName(String usr){
		dbUserName[0] = usr;
	}
	
	public static String[] getPassword(){
		return dbPassword;
	}
	
	public static void setPassword(String pwd){
		dbPassword[0] = pwd;
	}
	
	public static String getMXToken(){
		return mxtoken;
	}
	
	public static void setMXToken(String token){
		mxtoken = token;
	}

	public static String getUserID(){
		return userid;
	}
	
	public static void setUserID(String uid){
		userid = uid;
	}
	
	public static String getSchemaOwner(){
		return schemaOwner;
	}
	
	public static void setSchemaOwner(String so){
		schemaOwner = so;
	}
	
	public static String getDBType(){
		return dbType;
	}
	
	public static void setDBType(String t){
		dbType = t;
	}
}
