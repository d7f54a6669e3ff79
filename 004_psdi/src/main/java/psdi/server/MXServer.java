package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.DBConnect;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The server: its properties (maximo.properties form, mxe.db.* for the database), its database
 * connection, the sets of the objects described in maxobject and maxrelationship, and the
 * services named in maxservice.
 */
public class MXServer {
	private static MXServer mxServer;

	private final Properties properties;
	private final Connection connection;
	private final Map<String, Object> services = new HashMap<String, Object>();

	private MXServer(Properties properties) throws MXException {
		this.properties = properties;
		try {
			connection = DBConnect.getConnection(properties.getProperty("mxe.db.url"), properties.getProperty("mxe.db.user"),
					properties.getProperty("mxe.db.password"), properties.getProperty("mxe.db.schemaowner"));
		} catch (SQLException e) {
			throw new MXSystemException("system", "dbconnect", e);
		}
	}

	public static synchronized MXServer start(Properties properties) throws MXException {
		mxServer = new MXServer(properties);
		return mxServer;
	}

	public static MXServer getMXServer() {
		return mxServer;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public Connection getDBConnection() {
		return connection;
	}

	/**
	 * A new set of the object, of the class maxobject names for it (MboSet when none).
	 */
	public MboSetRemote getMboSet(String name, UserInfo userInfo) throws MXException, RemoteException {
		String[] row = query("select classname from maxobject where objectname = ?", name.toUpperCase());
		MboSet set;
		try {
			set = row == null || row[0] == null ? new MboSet() : (MboSet) Class.forName(row[0]).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("system", "mboset", e);
		}
		set.init(name, userInfo);
		return set;
	}

	/**
	 * The child object and where clause of the parent object's relationship, or null.
	 */
	public String[] getRelationship(String parent, String name) throws MXException {
		return query("select child, whereclause from maxrelationship where parent = ? and name = ?", parent.toUpperCase(),
				name.toUpperCase());
	}

	/**
	 * The service of that name, of the class maxservice names for it; made once, then kept.
	 */
	public synchronized Object lookup(String serviceName) throws MXException {
		Object service = services.get(serviceName.toUpperCase());
		if (service == null) {
			String[] row = query("select classname from maxservice where servicename = ?", serviceName.toUpperCase());
			if (row == null)
				throw new MXSystemException("system", "noservice");
			try {
				service = Class.forName(row[0]).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new MXSystemException("system", "service", e);
			}
			services.put(serviceName.toUpperCase(), service);
		}
		return service;
	}

	/**
	 * The first row of the query as text, or null.
	 */
	public String[] query(String sql, String... params) throws MXException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getString(i + 1);
				return row;
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}
}
