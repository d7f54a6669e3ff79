package psdi.dbmanage.connection;

import java.sql.Connection;

/**
 * The connection that the script runners work on.
 */
public interface DatabaseConnection extends Connection {
}
