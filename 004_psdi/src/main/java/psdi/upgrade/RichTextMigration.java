package psdi.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import psdi.util.DBConnect;
import psdi.util.HTML;
import psdi.util.MXProperties;
import psdi.util.MXSystemException;

/**
 * Converts the data in the COMMLOG.MESSAGE, COMMTEMPLATE.MESSAGE,
 * L_COMMTEMPLATE.MESSAGE, and LONGDESCRIPTION.LDTEXT columns to rich text.
 */
public class RichTextMigration
{

    //	Command line option values
    public final static String OPTION_DB_USER = "-u";
    public final static String OPTION_DB_PASSWORD = "-p";
    public final static String OPTION_DB_ALIAS = "-a";
    public final static String OPTION_DEFAULT_FONT_SIZE = "-x";
    public final static String OPTION_DEFAULT_FONT_NAME = "-y";
    public final static String OPTION_VALIDATE_ONLY = "-v";
    public final static String OPTION_PROP_FILE_NAME = "-f";
    public final static String OPTION_PROP_DIR = "-k";
    public final static String OPTION_LOG_DIR = "-o";
    public final static String OPTION_COMMIT_AFTER = "-c";
    public final static String OPTION_PERF_STAT_INTERVAL = "-s";
    public final static String OPTION_SRM_EXTRA_WHERE = "-w";

    //	Default values
    public final static String DEFAULT_MAXIMO_PROP_FILE = "maximo.properties";
    public final static int DEFAULT_COMMIT_AFTER = 1000;
    public final static int DEFAULT_PERF_STAT_INTERVAL = 600000; // 10 minutes in milliseconds

    private PrintStream out = null;

    // Log file properties
    private String logFileTimestamp = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date());
    private static SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss:SSS aaa");
    private String logFileName = "rtmmigration" + logFileTimestamp + ".log";
    private String outdir = "." + File.separator + "log";

    // Control variables
    private long timeGettingResultSet;
    private long timeGettingRSValues;
    private long timeConvertingHtml;
    private long timeUpdatingRow;
    private int currentRecord;
    private long updateRecordCountTimer;

    private String propdir;
    private int defaultFontSize;
    private String defaultFont;
    private String propfile = DEFAULT_MAXIMO_PROP_FILE;
    private boolean validateOnly;
    private int commitAfter = DEFAULT_COMMIT_AFTER;
    private int perfStatInterval = DEFAULT_PERF_STAT_INTERVAL;
    private String srmExtraWhere;

    // Fields for migrating COMMLOG - Communication log
    private static final String COMMLOG_SQL = "select commlogid,message from commlog";
    private static final String COMMLOG_TABLE = "commlog";
    private static final String COMMLOG_ATTR = "message";
    private static final String COMMLOG_UID = "commlogid";

    // Fields for migrating COMMTEMPLATE - Communication Template
    private static final String COMMTEMPLATE_SQL = "select commtemplateid,message from commtemplate";
    private static final String COMMTEMPLATE_TABLE = "commtemplate";
    private static final String COMMTEMPLATE_ATTR = "message";
    private static final String COMMTEMPLATE_UID = "commtemplateid";

    // Fields for migrating L_COMMTEMPLATE
    private static final String L_COMMTEMPLATE_SQL = "select l_commtemplateid,message from l_commtemplate";
    private static final String L_COMMTEMPLATE_TABLE = "l_commtemplate";
    private static final String L_COMMTEMPLATE_ATTR = "message";
    private static final String L_COMMTEMPLATE_UID = "l_commtemplateid";

    // Fields for migrating LONGDESCRIPTION - Long Description
    private static final String LONGDESCRIPTION_SQL = "select longdescriptionid,ldtext from longdescription";
    private static final String LONGDESCRIPTION_WHERE_SRM_SC = "((ldownertable in ('SOLUTION','TICKET') and ldownercol like '%CODE') or (ldownertable like 'ITEM' and ldkey in (select b.itemid from pmscoffering b)))";
    private static final String LONGDESCRIPTION_WHERE_SRM = "(ldownertable in ('SOLUTION','TICKET') and ldownercol like '%CODE')";
    private static final String LONGDESCRIPTION_TABLE = "longdescription";
    private static final String LONGDESCRIPTION_ATTR = "ldtext";
    private static final String LONGDESCRIPTION_UID = "longdescriptionid";

    // Fields used for db connection information
    private String dbDriver;
    private String dbSchemaOwner;
    private String dbUser;
    private String dbPassword;
    private String dbUrl;

    // Maxvar name for Service Catalog
    private static final String MAXVAR_SERVICE_CATALOG = "DBPMSC_PMP";

    // Maxvar name for Communications
    private static final String MAXVAR_COMMUNICATIONS_RTE = "COMMRTE";

    public RichTextMigration()
    {
        //no-op
    }

    /**
     * Constructor.
     *
     * @param args A map of command line options to their values.
     */
    public RichTextMigration(Map<String, String> args)
    {
        String option;
        String value;

        for (String key : args.keySet())
        {
            // Interning lets the == tests below match the option constants, which are interned
            // literals. main lowercases keys, so "-V" and "-v" both reach here.
            option = key.intern();
            value = args.get(option);

            // -v is a flag and needs no value. It is tested before the empty-value check, so a
            // bare "-v" is accepted.
            if (option == OPTION_VALIDATE_ONLY)
            {
                setValidateOnly(true);
                continue;
            }

            // Every other option must carry its value in the same argument, e.g. "-c500". Keys
            // matching none of the branches below are ignored without error.
            if (value.length() == 0)
                throw new IllegalArgumentException("Error: The option " + option + " is missing a value.");

            if (option == OPTION_PROP_FILE_NAME)
            {
                setPropertyFileName(value);
            }
            else if (option == OPTION_PROP_DIR)
            {
                setPropertyDir(value);
            }
            else if (option == OPTION_DEFAULT_FONT_SIZE)
            {
                try
                {
                    int fontsize = Integer.parseInt(value);
                    setDefaultFontSize(fontsize);
                }
                catch (NumberFormatException nfe)
                {
                    // This and the other IllegalArgumentExceptions are caught in main, which
                    // prints the message and usage and exits with status 1.
                    throw new IllegalArgumentException("Error: Default font size value is invalid.");
                }
            }
            else if (option == OPTION_DEFAULT_FONT_NAME)
            {
                setDefaultFont(value);
            }
            else if (option == OPTION_LOG_DIR)
            {
                setLogDirectory(value);
            }
            else if (option == OPTION_COMMIT_AFTER)
            {
                try
                {
                    int records = Integer.parseInt(value);
                    // No range check is done here. A value of 0 or less turns off the intermediate
                    // commits in migrateAttributes, leaving only the per-table commit.
                    setCommitAfter(records);
                }
                catch (NumberFormatException nfe)
                {
                    throw new IllegalArgumentException("Error: Commit after updating X records option value must be a positive integer.");
                }
            }
            else if (option == OPTION_PERF_STAT_INTERVAL)
            {
                try
                {
                    int interval = Integer.parseInt(value);
                    // Taken as milliseconds. Small values make the statistics print on nearly
                    // every fetched row.
                    setPerformanceStatInterval(interval);
                }
                catch (NumberFormatException nfe)
                {
                    throw new IllegalArgumentException("Error: Performance statistics interval must be a positive integer.");
                }
            }
            else if (option == OPTION_SRM_EXTRA_WHERE)
            {
                setSRMExtraWhere(value);
            }
        }

        // This runs only after the loop, so -k and -f have already been applied wherever they
        // appear on the command line.
        loadProperties();
    }


    //
    // Load maximo properties
    private void loadProperties()
    {
        //	Set default propdir to root of maximo
        if (propdir == null)
            propdir = getMaximoRootDirectory();

        String propenv = propdir + File.separator + propfile;

        Properties props = null;
        try
        {
            // Keys missing from the file fall back to the defaults given below.
            props = MXProperties.loadProperties(new FileInputStream(propenv), false);

            this.dbUrl = props.getProperty("mxe.db.url", "");
            this.dbUser = props.getProperty("mxe.db.user", "maximo");
            this.dbPassword = props.getProperty("mxe.db.password", "maximo");
            this.dbDriver = props.getProperty("mxe.db.driver", "sun.jdbc.odbc.JdbcOdbcDriver");
            this.dbSchemaOwner = props.getProperty("mxe.db.schemaowner", "MAXIMO");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();

            throw new IllegalArgumentException("Error: Unable to load properties file " + propenv);
        }
        catch (MXSystemException e)
        {
            e.printStackTrace();

            throw new IllegalArgumentException("Error: Unable to parse properties from file " + propenv);
        }
    }


    /**
     * Does the data migration.
     */
    public void migrateData()
    {
        Connection con = null;
        // A single timer covers all tables, so the periodic statistics are not reset between
        // tables.
        updateRecordCountTimer = System.currentTimeMillis();

        String startMsg = "Beginning Rich Text Migration";
        if (validateOnly)
            startMsg += " - *** Validation only ***";

        // println writes to the log stream opened by setupLogfile, so that method must run first.
        println(startMsg);

        System.out.println(startMsg);
        System.out.println("Log file location: " + getLogDirectory() + File.separator + getLogFileName());

        try
        {
            con = getConnection(); // connect
        }
        catch (Exception e)
        {
            println("Error getting connection from the database.");
            System.out.println("Error getting connection from the database.");
            e.printStackTrace(out);
            System.exit(1);
        }
        println("Connected to database.\n");

        if (!validateOnly)
            println("Beginning record updates.\n\n");
        else
            println("Beginning record count.\n\n");

        try
        {
            // currentRecord and the timing totals accumulate across every table, so the final
            // figures are run-wide totals.
            migrateCommAttributes(con);
            // Long descriptions are handled separately because of SRM
            migrateLongDescriptionAttributes(con);
        }
        catch (Throwable e)
        {
            e.printStackTrace(out);
            println("Final row count = " + currentRecord);
            System.err.println(e.getMessage());
            System.err.println("An error occurred while migrating the long description values.  See log for more information.");
            System.exit(1);
        }
        finally
        {
            // The catch above calls System.exit, which does not return, so this block runs only on
            // success. After a failure, only batches already committed inside migrateAttributes
            // remain.
            try
            {
                if ((!validateOnly) && (con != null))
                    con.commit();
                if (con != null)
                    con.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        println("Final Statistics:");
        println("timeGettingResultSet = " + timeGettingResultSet);
        println("timeGettingRSValues = " + timeGettingRSValues);
        println("timeConvertingHtml = " + timeConvertingHtml);
        println("timeUpdatingRow = " + timeUpdatingRow);
        println("Updated record total: " + currentRecord);

        if (validateOnly)
        {
            println("Total " + currentRecord + " records will be updated");
            println("Rich Text migration validate completed successfully");

            System.out.println("Total " + currentRecord + " records will be updated");
            System.out.println("Rich Text migration validation completed successfully");
        }
        else
        {
            println("Total " + currentRecord + " records updated");
            println("Rich Text migration completed successfully.");

            System.out.println("Total " + currentRecord + " records updated");
            System.out.println("Rich Text migration completed successfully.");
        }

        // This ends the JVM on success as well, so nothing after migrateData runs in the caller.
        System.exit(0);
    }

    /**
     * Migrate Communication related logic from all related db tables.
     * 1.Get sql from appropriate table
     * 2.Call migrateAttributes method with migrationFlags
     * @param con Database connection.
     */
    private void migrateCommAttributes(Connection con) throws SQLException
    {
        // With the COMMRTE maxvar present, the communication text is left as it is except for the
        // marker, and the templates have "&amp;" decoded. Otherwise all three tables are
        // HTML-encoded, and the templates also get the default font tag.
        if (isProductInstalled(con, MAXVAR_COMMUNICATIONS_RTE))
        {
            // Migrate COMMLOG
            migrateAttributes(con, COMMLOG_SQL, COMMLOG_TABLE, COMMLOG_ATTR, COMMLOG_UID, EnumSet.noneOf(MigrationFlag.class));

            //Migrate COMMTEMPLATE table
            migrateAttributes(con, COMMTEMPLATE_SQL, COMMTEMPLATE_TABLE, COMMTEMPLATE_ATTR, COMMTEMPLATE_UID, EnumSet.of(MigrationFlag.DECODE_AMPERSANDS));

            //Migrate L_COMMTEMPLATE table 			
            migrateAttributes(con, L_COMMTEMPLATE_SQL, L_COMMTEMPLATE_TABLE, L_COMMTEMPLATE_ATTR, L_COMMTEMPLATE_UID, EnumSet.of(MigrationFlag.DECODE_AMPERSANDS));
        }
        else
        {
            // Migrate COMMLOG table
            migrateAttributes(con, COMMLOG_SQL, COMMLOG_TABLE, COMMLOG_ATTR, COMMLOG_UID, EnumSet.of(MigrationFlag.ENCODE_HTML));

            //Migrate COMMTEMPLATE table
            migrateAttributes(con, COMMTEMPLATE_SQL, COMMTEMPLATE_TABLE, COMMTEMPLATE_ATTR, COMMTEMPLATE_UID, EnumSet.of(MigrationFlag.ENCODE_HTML, MigrationFlag.ADD_FONT_TAG));

            //Migrate L_COMMTEMPLATE table 			
            migrateAttributes(con, L_COMMTEMPLATE_SQL, L_COMMTEMPLATE_TABLE, L_COMMTEMPLATE_ATTR, L_COMMTEMPLATE_UID, EnumSet.of(MigrationFlag.ENCODE_HTML, MigrationFlag.ADD_FONT_TAG));
        }
    }

    /**
     * Migrate LongDescription related logic from the db table.
     * 1.Get sql (with out SRM where clause or with SRM where clause) from appropriate table 
     * 2.Call migrateAttributes(..) method with migrationFlags.
     * @param con Database connection.
     */
    private void migrateLongDescriptionAttributes(Connection con) throws SQLException
    {

        // With SRM rich text enabled, long descriptions are split into two sets. One query uses
        // "not (clause)" and the other uses "(clause)", so each row takes exactly one conversion
        // path.
        if (checkSRM(con))
        {
            // There is a rich text SRM installation, so the records associated with it are migrated separately.
            println("Found SRM rich text installation.  Updating existing records accordingly.");
            String whereClauseSRM = LONGDESCRIPTION_WHERE_SRM;
            // With Service Catalog present, ITEM long descriptions whose ldkey is a pmscoffering
            // item are added to the SRM set.
            if (isProductInstalled(con, MAXVAR_SERVICE_CATALOG))
            {
                println("Found Service Catalog.");
                whereClauseSRM = LONGDESCRIPTION_WHERE_SRM_SC;
            }

            if (srmExtraWhere != null)
            {
                // The extra clause is raw SQL joined with OR, so it can only widen the SRM set.
                // Both queries below wrap the whole combined clause in parentheses, so the two
                // sets stay complementary.
                whereClauseSRM = whereClauseSRM + " or " + srmExtraWhere;
            }
            // Will encode html in the entries where srm is not involved. 
            migrateAttributes(con, LONGDESCRIPTION_SQL + " where not (" + whereClauseSRM + ")", LONGDESCRIPTION_TABLE, LONGDESCRIPTION_ATTR, LONGDESCRIPTION_UID, EnumSet.of(MigrationFlag.ENCODE_HTML));

            // Will decode ampersands in the entries where srm is involved.
            migrateAttributes(con, LONGDESCRIPTION_SQL + " where " + whereClauseSRM, LONGDESCRIPTION_TABLE, LONGDESCRIPTION_ATTR, LONGDESCRIPTION_UID, EnumSet.of(MigrationFlag.DECODE_AMPERSANDS));
        }
        else
        {
            // No SRM rich text installation, so all long descriptions get their html encoded.
            migrateAttributes(con, LONGDESCRIPTION_SQL, LONGDESCRIPTION_TABLE, LONGDESCRIPTION_ATTR, LONGDESCRIPTION_UID, EnumSet.of(MigrationFlag.ENCODE_HTML));
        }
    }

    /**
     * Migrates a single attribute using the provided db connection information.
     * 1.Prepare the sql statement (add ascending ordering by the unique column to given sql statement)
     * 2.Get the result set
     * 3.Check the isRichText method before proceeding
     * 4.get the rich text from given attribute
     * 5.Prepare update sql
     * 6.End
     *
     * @param con Database connect information.
     * @param mSql SQL string to use to read the the attribute to be migrated.
     *      Must include the table, attribute , and unique identifier to be used to identify the attribute.
     * @param table Name of the table containing the attribute to be migrated.
     * @param attribute Name of the attribute to be migrated to rich text.
     * @param uidAttr Name of the column with the value that uniquely identifies the attribute record being migrated.
     * @param migrationFlags Flags controlling how the text is converted.
     */
    public void migrateAttributes(Connection con, String mSql, String table, String attribute, String uidAttr, Set<MigrationFlag> migrationFlags) throws SQLException
    {

        println("Beginning migration of the " + attribute + " column of the " + table + " table using the unique column " + uidAttr);
        println("The following migration flags are set: " + migrationFlags);

        // mSql must not already end in an ORDER BY clause. Ascending order makes the logged IDs
        // run in increasing order within each table.
        String sql = mSql + " order by " + uidAttr + " ASC";

        println("The following SQL is used to retrieve the set of attributes to migrate: " + sql);

        PreparedStatement stmt = null;

        ResultSet rs = null;

        long startTime;

        startTime = System.currentTimeMillis();
        stmt = con.prepareStatement(sql);
        rs = stmt.executeQuery();
        timeGettingResultSet += (System.currentTimeMillis() - startTime);

        String oldText = null;
        String newText = null;
        boolean isUpdated;
        int uid = 0;
        String updateSql;

        println("The rows with the following unique IDs have been migrated:");

        while (rs.next())
        {
            startTime = System.currentTimeMillis();
            oldText = rs.getString(attribute);
            // The unique column is read and bound as an int, so IDs must fit in a Java int.
            uid = rs.getInt(uidAttr);

            timeGettingRSValues += (System.currentTimeMillis() - startTime);

            startTime = System.currentTimeMillis();

            if (oldText != null)
            {
                // Rows that already end with the marker are skipped and not counted. A rerun
                // therefore converts only the rows still left.
                isUpdated = isRichText(oldText);

                //  Already rich text so leave it
                if (!isUpdated)
                {
                    newText = getRichText(oldText, migrationFlags);
                    timeConvertingHtml += (System.currentTimeMillis() - startTime);
                    // In validate-only mode this counts the rows that would be updated.
                    currentRecord++;

                    // Prepare update SQL Statement
                    updateSql = "UPDATE " + table + " SET " + attribute + " = ? " + "WHERE " + uidAttr + " = ? ";

                    out.print(uid + " ");

                    // Starts a new log line after every 10 logged IDs.
                    if ((currentRecord % 10) == 0)
                        out.print("\n");

                    startTime = System.currentTimeMillis();
                    PreparedStatement ps = con.prepareStatement(updateSql);

                    ps.setString(1, newText);
                    ps.setInt(2, uid);

                    // In validate-only mode the UPDATE is prepared and bound but never executed.
                    if (!validateOnly)
                        ps.executeUpdate(); //  actually update

                    ps.close();

                    timeUpdatingRow += (System.currentTimeMillis() - startTime);
                }
            }

            // Periodic performance statistics
            if ((System.currentTimeMillis() - updateRecordCountTimer) > this.perfStatInterval)
            {
                out.print("\n");
                println("timeGettingResultSet = " + timeGettingResultSet);
                println("timeGettingRSValues = " + timeGettingRSValues);
                println("timeConvertingHtml = " + timeConvertingHtml);
                println("timeUpdatingRow = " + timeUpdatingRow);

                if (validateOnly)
                {
                    println("Total " + currentRecord + " records will be updated");
                }
                else
                {
                    println("Total " + currentRecord + " records updated");
                }
                updateRecordCountTimer = System.currentTimeMillis();
            }

            // Commit after the commitAfter threshold hits
            if ((commitAfter > 0) && (currentRecord % commitAfter == 0))
                con.commit();

        }

        rs.close();
        stmt.close();

        out.print("\n");

        //	Commit last batch
        con.commit();
    }


    //
    // Set the font size
    public void setDefaultFontSize(int size)
    {
        // Clamps the size to the HTML font size range 1 to 7. For example, -x 12 becomes 7 and -x
        // 0 becomes 1. As a result, 0 is never stored through this setter.
        if (size < 1)
            size = 1;
        else if (size > 7)
            size = 7;

        defaultFontSize = size;
    }

    //
    // Get the default font size
    public int getDefaultFontSize()
    {
        return defaultFontSize;
    }

    //
    // Set the font
    public void setDefaultFont(String font)
    {
        defaultFont = font;
    }

    //
    // Get the default font
    public String getDefaultFont()
    {
        return defaultFont;
    }

    //
    // Set the log file name
    public void setLogFileName(String name)
    {
        logFileName = name;
    }

    //
    // Get the log file name
    public String getLogFileName()
    {
        return logFileName;
    }

    //
    // Set the properties directory
    public void setPropertyDir(String propdir)
    {
        this.propdir = propdir;
    }

    // 
    // Get the properties directory
    public String getPropertyDir()
    {
        return propdir;
    }

    //
    // Set the properties file name
    public void setPropertyFileName(String propfile)
    {
        this.propfile = propfile;
    }
    /**
     * Get the name of the Maximo properties file the utility will use to create the database connection.
     * @return The name of the properties file.
     */

    public String getPropertyFileName()
    {
        return propfile;
    }

    //
    // Set validate only
    public void setValidateOnly(boolean validate)
    {
        validateOnly = validate;
    }

    //
    // Get validate only
    public boolean isValidateOnly()
    {
        return validateOnly;
    }

    //
    // Set number of records to update before committing
    public void setCommitAfter(int commitAfter)
    {
        this.commitAfter = commitAfter;
    }

    //
    // Get the number of records to commit after
    public int getCommitAfter()
    {
        return commitAfter;
    }

    //
    // Set log directory
    public void setLogDirectory(String dir)
    {
        this.outdir = dir;
    }

    //
    // Get the log directory
    public String getLogDirectory()
    {
        return outdir;
    }

    //
    // Set the number of milliseconds between writes of performance stats
    public void setPerformanceStatInterval(int perfStatInterval)
    {
        this.perfStatInterval = perfStatInterval;
    }

    //
    // Get interval
    public int getPerformanceStatInterval()
    {
        return perfStatInterval;
    }

    //
    // Set additional WHERE clause for SRM
    public void setSRMExtraWhere(String where)
    {
        srmExtraWhere = where;
    }

    //
    // Get SRM extra WHERE clause
    public String getSRMExtraWhere()
    {
        return srmExtraWhere;
    }

    /**
     * Get the root directory of the Maximo install.
     */
    public String getMaximoRootDirectory()
    {
        // The result stays null when the properties file is not found at the classpath root.
        String path = null;

        // Look for the properties file on the classpath root
        URL u = getClass().getResource("/" + propfile);
        if (u != null)
        {
            path = u.getPath();
            // Spaces in the URL path are encoded as %20
            path = path.replaceAll("%20", " ");
        }

        // Strip the file name to leave the directory
        if (path != null)
        {
            // Drops the file name and the separator before it. For example,
            // "/opt/app/maximo.properties" gives i = 9 and the result "/opt/app".
            int i = path.lastIndexOf(propfile);
            if (i > 0)
                path = path.substring(0, i - 1);
        }

        return path;
    }

    /**
     * Creates the log directory if needed and opens the log file.
     */
    public void setupLogfile()
    {
        String dir = getLogDirectory();
        String lfile = dir + File.separator + getLogFileName();

        try
        {
            File d = new File(dir);

            // mkdir creates only the last directory level, so the parent directories must already
            // exist.
            if ((!d.exists()) || (!d.isDirectory()))
                d.mkdir();

            // If the directory still does not exist, the log goes to the console (below).
            if ((d.exists()) && (d.isDirectory()))
            {
                File f = new File(lfile);

                //	Create the file
                FileOutputStream fos = new FileOutputStream(f, false);
                // The file is opened with append set to false, so an existing log of the same name
                // is overwritten.
                this.out = new PrintStream(fos);
            }
            else
            {
                System.out.println("Warning: The directory " + dir + " could not be created.");
            }

        }
        catch (FileNotFoundException e)
        {
            System.out.println("Warning: Unable to create log file " + lfile);
        }
        catch (SecurityException e)
        {
            System.out.println("Warning: Unable to create log file " + lfile + " because of security exception: " + e.getMessage());
        }
        if (this.out == null)
            this.out = System.out;
    }

    /**
     * Output message to  the log file.
     * @param s Message to send to the log file.
     */
    public void println(String s)
    {
        // format is a shared static SimpleDateFormat, which is not thread-safe, so this must only
        // be called from one thread.
        this.out.println(format.format(new Date()) + " " + s);
    }

    /**
     * Gets a connection from the database.
     * @return Connection object.
     * @exception Exception All exceptions...
     */
    public Connection getConnection() throws Exception
    {
        // The driver class is instantiated and registered explicitly before DBConnect requests the
        // connection.
        Driver d = (Driver) Class.forName(dbDriver).newInstance();
        DriverManager.registerDriver(d);

        return DBConnect.getConnection(dbUrl, dbUser, dbPassword, dbSchemaOwner);
    }

    //
    // True if the given maxvar exists
    private boolean isProductInstalled(Connection con, String maxvarName)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;

        // try to select the maxvar entry that designates the product
        try
        {
            // Any failure here, such as a missing maxvars table, is logged and treated as "not
            // installed".
            stmt = con.prepareStatement("select count(*) from " + "maxvars" + " WHERE " + "varname" + " = ? ");

            stmt.setString(1, maxvarName);
            rs = stmt.executeQuery();
            rs.next();

            if (rs.getInt(1) > 0)
            {
                ret = true;
            }
            else
                ret = false;

            rs.close();
            stmt.close();
        }
        catch (Exception e)
        {
            e.printStackTrace(out);
        }

        return ret;
    }

    //
    // Check the SRM setting to determine if this is a rich text install or not.
    private boolean checkSRM(Connection con)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;

        // Read SRMRTEDISABLED; a value of 0 or false means SRM is installed in Rich Text Format.
        try
        {
            // If there is no SRMRTEDISABLED row, or any error occurs, ret stays false and all long
            // descriptions are HTML-encoded.
            stmt = con.prepareStatement("select varvalue from " + "maxvars" + " WHERE " + "varname" + " = ? ");

            stmt.setString(1, "SRMRTEDISABLED");
            rs = stmt.executeQuery();

            if (rs.next())
            {
                String sValue = rs.getString("varvalue");
                // A null varvalue throws here, and the catch below turns that into false.
                if (sValue.equals("0") || sValue.equalsIgnoreCase("false"))
                {
                    ret = true; // track rich text state of current install
                }
            }
            rs.close();
            stmt.close();
            // Ends the read transaction before the updates start.
            con.commit();

        }
        catch (Exception e)
        {
            e.printStackTrace(out);
        }

        return ret;
    }

    /**
     * Check to see if the contents of the string is considered to be rich text.  Since we don't keep track of that information
     * we check to see if the trimmed string ends with the tag.
     * @param text Text to check for <!-- RICH TEXT -->
     * @return True if it is rich text, false otherwise
     */
    private boolean isRichText(String text)
    {
        // Only a marker at the very end of the text counts, after trimming whitespace. getRichText
        // appends the same marker, so converted rows are recognized on later runs.
        return text.trim().endsWith("<!-" + "-" + " RICH TEXT -->");
    }

    //
    // Return the properly constructed rich text
    private String getRichText(String value, Set<MigrationFlag> migrationFlags)
    {
        StringBuilder ret = new StringBuilder();

        //	The font tag is only added when a default font or size is set
        //	and the flags ask for it.

        boolean useFontTag = (defaultFont != null || defaultFontSize != 0);
        useFontTag = useFontTag && migrationFlags.contains(MigrationFlag.ADD_FONT_TAG);

        if (useFontTag)
        {
            ret.append("<font");

            if (defaultFont != null)
            {
                // The font name is inserted verbatim inside single quotes.
                ret.append(" face='");
                ret.append(defaultFont);
                ret.append("'");
            }

            if (defaultFontSize != 0)
            {
                ret.append(" size='");
                ret.append(defaultFontSize);
                ret.append("'");
            }

            ret.append(">");
        }

        String cleaned = value;

        // If both flags were set, ampersands would be decoded before encoding. No caller here
        // passes both.
        if (migrationFlags.contains(MigrationFlag.DECODE_AMPERSANDS))
            cleaned = cleaned.replace("&amp;", "&");

        if (migrationFlags.contains(MigrationFlag.ENCODE_HTML))
            cleaned = HTML.cleanText(cleaned, false);

        ret.append(cleaned);

        if (useFontTag)
            ret.append("</font>");

        // This marker is what isRichText looks for, so the two strings must stay identical.
        ret.append("<!-" + "-" + " RICH TEXT -->");

        return ret.toString();
    }

    //
    // Help screen
    private static void usage()
    {
        System.out.println("Usage: updaterichtext.bat <options>");
        System.out.println("  Options:");
        System.out.println("    -v                - Validation mode only.  Do not update any records.");
        System.out.println("    -f < file name>    - Maximo properties file name.");
        System.out.println("    -k <directory>    - Maximo properties directory.");
        System.out.println("    -o <log dir>      - Log file directory.");
        System.out.println("    -x <font size>    - Default font size.");
        System.out.println("    -y <font name>    - Default font name.");
        System.out.println("    -c <commit count> - Number of records to update before performing a commit.");
        System.out.println("    -s <interval>     - Number of seconds between outputs of performance statistics to the log.");
    }

    //
    // Main().
    public static void main(String[] args)
    {
        RichTextMigration app = null;
        Map<String, String> options = new HashMap<String, String>();

        try
        {
            for (int i = 0; i < args.length; i++)
            {
                // The option is the first two characters and the value is the rest of the same
                // argument. For example, "-c500" gives the key "-c" and the value "500".
                String option = args[i].substring(0, 2);
                String value = args[i].substring(2);

                if (value == null)
                    value = "";
                else
                    value = value.trim();

                if ((option.equalsIgnoreCase("-h")) || (option.equalsIgnoreCase("-help")))
                {
                    usage();
                    System.exit(0);
                }

                // Keys are lowercased, and if an option is repeated the later value replaces the
                // earlier one.
                options.put(option.toLowerCase(), value);
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
            System.out.println("An error occurred while parsing the command line options.");
            usage();
            System.exit(1);
        }

        try
        {
            app = new RichTextMigration(options);
            // The log must be opened before migrateData, since println writes to it. Errors from
            // the constructor go to the console because the log does not exist yet.
            app.setupLogfile();
            app.migrateData();
        }
        catch (IllegalArgumentException e)
        {
            System.out.println(e.getMessage());
            usage();
            System.exit(1);
        }
    }
}
