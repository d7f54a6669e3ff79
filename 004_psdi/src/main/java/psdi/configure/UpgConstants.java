package psdi.configure;

/**
 * Marks the upgrade tools and the script classes; Util.dbIn holds their database type (1 Oracle,
 * 2 SQL Server, 3 DB2, 999 any other).
 */
public interface UpgConstants {
}
