/*
 * Stand-in for com.ibm.db2.jcc.am.SqlException, the error of the DB2 JDBC driver (the database
 * maker's, on no registry). Only what UpdateDB uses: the error code and SQL state.
 */
package com.ibm.db2.jcc.am;

import java.sql.SQLException;

public class SqlException extends SQLException {
}
