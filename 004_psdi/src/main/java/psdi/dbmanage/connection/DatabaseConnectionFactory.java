package psdi.dbmanage.connection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Wraps a JDBC connection as a DatabaseConnection; each call goes to the wrapped connection.
 */
public class DatabaseConnectionFactory {
	public static DatabaseConnection getDatabaseConnection(Connection con) {
		if (con instanceof DatabaseConnection)
			return (DatabaseConnection) con;
		return (DatabaseConnection) Proxy.newProxyInstance(DatabaseConnection.class.getClassLoader(),
				new Class<?>[] { DatabaseConnection.class }, (proxy, method, args) -> {
					try {
						return method.invoke(con, args);
					} catch (InvocationTargetException e) {
						throw e.getTargetException();
					}
				});
	}
}
