package psdi.tools;
import com.ibm.tivoli.maximo.report.birt.tool.ReportLabelLoader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import psdi.configure.UpgConstants;
import psdi.configure.Util;
import psdi.dbmanage.ScriptRun;
import psdi.dbmanage.Utility;
import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.statement.Script;
import psdi.dbmanage.taglog.COMMENT;
import psdi.dbmanage.taglog.LoggerSetup;
import psdi.dbmanage.taglog.TaggedLogger;
import psdi.util.DBConnect;
import psdi.webclient.upgrade.MXApplyTransactions;

/**
 * Command-line tool that applies numbered upgrade scripts (classes or
 * .sql/.ora/.sqs/.db2/.dbc/.mxs/.msg files). Each script's progress is tracked as "<preface>-<n>"
 * in a maxvars row.
 */
public class UpdateDB implements UpgConstants {
	PrintStream out = null;
	boolean db2TextScript = false;
	protected PrintStream db2TextOut = null;
	protected PrintStream db2TextOut2 = null;

	String inDir = null;
	Properties properties = null;
	String propfile = null;
	String propdir = null;
	String outfile = null;
	String outdir = null;
	String user = null;
	String password = null;

	String dbUrl = null;
	boolean installMode = false;

	Util util = null;

	/**
	 * Command-line options keyed by their two-character lower-cased prefix; handed to script
	 * classes.
	 */
	private static HashMap<String, String> params = new HashMap<String, String>();

	// this field is for the build test only.
	public boolean forBuildTest = false;
	public String sqlTerm = ";";
	public String commentFlag = "-- ";
	
	/**
	 * Stays null until setupLogfile runs; the script runners and updateMaxvarUpg log through it.
	 */
	private TaggedLogger logger = null;

	// Remember old version numbers, keyed by maxvar name
	HashMap<String, String> versionValues = new HashMap<String, String>();


	/**
	 * Creates database connection, registers the Driver Class
	 * 
	 * @exception Exception
	 *                thrown for all errors encountered
	 */
	public Connection getConnection() throws Exception {
		Connection connection = null;

		try {
			// Uses the default driver and schema owner "MAXIMO" when the properties leave them
			// unset.
			String driverName = properties.getProperty("mxe.db.driver",
					"sun.jdbc.odbc.JdbcOdbcDriver");

			DriverManager.registerDriver((Driver) Class.forName(driverName)
					.newInstance());
			connection = DBConnect.getConnection(dbUrl, user, password,
					properties.getProperty("mxe.db.schemaowner", "MAXIMO"));
		} catch (Exception e) {
			throw e;
		}

		return connection;
	}

	/**
	 * run the upgrade scripts during upgrading the database
	 * 
	 */
	public void runScripts(String fromVer, int startNum, int endNum,
			String preface, Connection connection, String maxvarstr,
			String fileFolder) throws Exception {
		int versionN = 0;
		boolean refreshMXCONFIG = true;
		DatabaseConnection databaseConnection = DatabaseConnectionFactory
				.getDatabaseConnection(connection);

		// Runs scripts startNum+1 through endNum inclusive. Numbers 0 to 9 are zero-padded, e.g.
		// preface "V7" with i=5 gives "V7_05" and i=12 gives "V7_12".
		for (int i = startNum+1; i <= endNum; i++) {

			String scriptName = "";
			if (i >= 0 && i <= 9)
				scriptName = preface + "_0" + i;
			else
				scriptName = preface + "_" + i;

			Class<?> dbchangeClass = null;
			InputStream is = null;

			int fileType = 0;

			// check to see whether the class file of dbchagne exists
			try {
				// A compiled script class takes precedence over any script file of the same name.
				dbchangeClass = Class.forName("psdi." + fileFolder + "."
						+ inDir + "." + scriptName);
				fileType = 5;
			} catch (ClassNotFoundException e) {
				try {
					// A type of 0 means no file was found; the open then fails and ends up in the
					// catch below.
					fileType = getFileType(databaseConnection, scriptName,
							fileFolder);
					is = getScriptFileStream(databaseConnection, scriptName,
							fileType, fileFolder);
				} catch (Exception e2) {
					// The build test treats the first missing script as the end of the run and
					// reports the last number reached.
					if (forBuildTest) {
						System.out.println("Test ends at script " + (i - 1));
						return;
					} else {
						out.println(commentFlag + "BEGINUPDATEDBERROR");
						out.println(commentFlag + "Product: " + fromVer);
						String errMsg = "Script class or text file for "
								+ scriptName
								+ " does not exist.  Please contact system administrator.";
						throw new Exception(errMsg);
					}
				}
			}

			String oldVer = "";

			try {
				// try to get the MAXUPG value for update
				String tmp = getMaxvarUpgForUpdate(databaseConnection,
						maxvarstr);
				int n = tmp.indexOf(' ');
				if (n > 0) {
					tmp = tmp.substring(0, n);
				}

				// Takes the number after the first '-', e.g. "V7600-12 patch" is cut to "V7600-12"
				// above and gives 12. With no '-', indexOf is -1 and the whole token is parsed. A
				// missing maxvars row gives null here, which the catch below turns into a rollback
				// and rethrow.
				versionN = new Integer(tmp.substring(tmp.indexOf("-") + 1))
						.intValue();
				
				// Once the stored version already equals endNum, nothing is left to run; commit to
				// release the lock and stop.
				if ( versionN == endNum ){
					databaseConnection.commit();
					return;
				}
				
				// A script runs only when the stored number is below i; scripts named with "HF"
				// always run again. Any other script is skipped, with a commit to release the row
				// lock.
				if ((versionN < i) || scriptName.startsWith("HF")){
					oldVer = preface + "-" + i;
				} else {
					databaseConnection.commit();
					continue;
				}

				// beginning to run the upgrade class or scipt file
				if (fileType == 1 || fileType == 2 || fileType == 3
						|| fileType == 7) {
					runScriptFileInfo(out, commentFlag, installMode,
							databaseConnection, is, scriptName);
				} else if (fileType == 5) {
					runScriptClass(databaseConnection, dbchangeClass, out);
				} else if (fileType == 4) {
					runMxsFileInfo(databaseConnection, is, out, scriptName);
				} else if (fileType == 6) {
					runMsgFileInfo(databaseConnection, is, out, scriptName);
				} else if (fileType == 8) {
					runDbcFileInfo(databaseConnection, scriptName, fileFolder);
				} else {
					return;
				}

				// Done once per call, after the first script that runs; it commits together with
				// that script's version update.
				if ( refreshMXCONFIG ){
					doSql(databaseConnection, "delete from maxvars where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') ");
					doSql(databaseConnection, "delete from maxvartype where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') ");
					refreshMXCONFIG = false;
				}
				
				
				// update the maxvars table for some version
				updateMaxvarUpg(databaseConnection, oldVer, maxvarstr);
				// commit the connection after each script have run sucessfully.
				databaseConnection.commit();
				out.println(commentFlag + "Script: Successful");
			} catch (Exception e) {
				out.println(commentFlag + "BEGINUPDATEDBERROR");
				out.println(commentFlag + "Product: " + fromVer);
				System.out.println("Error running file: " + scriptName);
				out.println(commentFlag + "Error running file: " + scriptName);
				String fileExt = "";
				switch (fileType) {
				case 1:
					fileExt = ".sql";
					break;
				case 2:
					fileExt = ".ora";
					break;
				case 3:
					fileExt = ".sqs";
					break;
				case 4:
					fileExt = ".mxs";
					break;
				case 5:
					fileExt = ".class";
					break;
				case 6:
					fileExt = ".msg";
					break;
				case 7:
					fileExt = ".db2";
					break;
				case 8:
					fileExt = ".dbc";
					break;
				}
				// Type 0 has no extension, so only the bare script name is written.
				out.println(commentFlag + "UPDATEDBFILE:" + scriptName + fileExt);
				out.println(commentFlag + "Script: Error");

				// try to roll back the most recent upgrade script
				try {
					// The rollback also releases the FOR UPDATE lock on the maxvars row.
					if (databaseConnection != null)
						databaseConnection.rollback();
				} catch (Exception e2) {
				}

				// the build test logs the error and goes on with the next
				// script; otherwise the exception is thrown again.
				if (forBuildTest) {
					// The build test logs the trace and still advances the version past the failed
					// script, so later scripts keep running.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					PrintWriter pWriter = new PrintWriter(buffer, true);

					e.printStackTrace(pWriter);
					out.println(buffer.toString());

					// always update the maxvars table for each version
					updateMaxvarUpg(databaseConnection, oldVer, maxvarstr);
					databaseConnection.commit();

					out.println(commentFlag + "ENDUPDATEDBERROR");
				} else {
					throw e;
				}
			}
		}
	}

	public void runScriptFileInfo(PrintStream out, String commentFlag,
			boolean install, Connection connection, InputStream is,
			String scriptName) throws Exception {
		out.println(commentFlag + "              Reading script file :  "
				+ scriptName + " " + new Date());
		out
				.println(commentFlag
						+ " -------------------------------------------------------------------");

		ScriptRun runner = new ScriptRun();
		String scriptText = null;

		try {
			scriptText = Util.getFileText(is);
			// An empty or blank script runs nothing, yet the caller still records the version as
			// done.
			if (scriptText.trim().length() == 0)
				return;

			Script script = Script
					.createFromSQLScript(scriptName, scriptText);

			runner.setLogger(logger);
			runner.setConnection(connection);
			runner.setScript(script);
			runner.setDevelopmentMode(false);
			runner.setInstall(install);
			Utility.runDbcScriptLastGoodLine(runner);

		} catch (Exception e) {
			throw e;
		}
	}

	public int getFileType(Connection connection, String scriptName,
			String fileFolder) throws Exception {
		int fileType = 0;

		try {
			String testFileName = scriptName + ".sql";
			String rootDirName = getRootDirectory();

			// default is dir for db independent
			String dbIndDir = rootDirName + File.separator + inDir
					+ File.separator + fileFolder;

			// now check to see if sql file is present
			File tmpFile;

			// check for db independent sql file upgrade
			tmpFile = new File(dbIndDir + File.separator + testFileName);
			// First match wins, in this order: .sql, .dbc, the one database-specific file, .mxs,
			// then .msg. Returns 0 when none exists.
			if (tmpFile.exists()) {
				return 1;
			} else
				tmpFile = null;

			testFileName = scriptName + ".dbc";
			tmpFile = new File(dbIndDir + File.separator + testFileName);
			if (tmpFile.exists()) {
				return 8;
			} else
				tmpFile = null;

			// not found.. look for db dependent file name, check db type
			int dbInd = 0;
			try {
				String dbName = connection.getMetaData()
						.getDatabaseProductName().toUpperCase();

				// Only one of .ora, .sqs or .db2 is looked for, chosen by a substring of the
				// product name. Other products skip straight to .mxs.
				if (dbName != null && dbName.toUpperCase().indexOf("ORACLE") >= 0)
					dbInd = 1;
				else if (dbName != null && dbName.indexOf("MICROSOFT") >= 0)
					dbInd = 2;
				else if (dbName != null && dbName.indexOf("DB2") >= 0)
					dbInd = 3;
			} catch (Exception e) {
				throw e; // something is terribly wrong!
			}

			if (dbInd == 1) {
				testFileName = scriptName + ".ora";
				tmpFile = new File(dbIndDir + File.separator + testFileName);
				if (tmpFile.exists()) {
					return 2;
				} else
					tmpFile = null;
			} else if (dbInd == 2) {
				testFileName = scriptName + ".sqs";
				tmpFile = new File(dbIndDir + File.separator + testFileName);
				if (tmpFile.exists()) {
					return 3;
				} else
					tmpFile = null;
			} else if (dbInd == 3) {
				testFileName = scriptName + ".db2";
				tmpFile = new File(dbIndDir + File.separator + testFileName);
				if (tmpFile.exists()) {
					return 7;
				} else
					tmpFile = null;
			}

			// not found, lastly check for .mxs file (screens changes)
			testFileName = scriptName + ".mxs";
			tmpFile = new File(dbIndDir + File.separator + testFileName);
			if (tmpFile.exists()) {
				return 4;
			} else
				tmpFile = null;

			// Finally, check for MessageLoader files
			testFileName = scriptName + ".msg";
			tmpFile = new File(dbIndDir + File.separator + testFileName);
			if (tmpFile.exists()) {
				return 6;
			} else
				tmpFile = null;
		} catch (Exception e) {
			throw e;
		}

		return fileType;
	}

	/**
	 * run upgrade scripts in the form of .class file
	 * 
	 * @param connection
	 *            database connection for this schema
	 * @param dbchangeClass
	 *            the class to be executed
	 * @param scriptOut
	 *            output stream handed to the class
	 */
	private void runScriptClass(Connection connection, Class<?> dbchangeClass,
			PrintStream scriptOut) throws Exception {
		out.println(commentFlag
				+ "              Calling the class :  "
				+ dbchangeClass.getName() + " " + new Date());
		out.println(commentFlag
				+ "       -------------------------------------------------------------------");

		try {
			Class[] cls = new Class[3]; 
			Object[] obj = new Object[3];
			
			cls[0] = Class.forName("java.sql.Connection");
			cls[1] = Class.forName("java.util.HashMap");
			cls[2] = Class.forName("java.io.PrintStream");
			
			obj[0] = connection;
			
			if ( db2TextScript ){
				// Clone so the shared static params keep "-z"; only this call sees the "-z1"/"-z2"
				// streams.
				HashMap<String,Object> tmpParams = (HashMap<String, Object>) params.clone();
				
				tmpParams.remove("-z");
				tmpParams.put("-z1",db2TextOut);
				tmpParams.put("-z2",db2TextOut2);
				obj[1] = tmpParams;
			}else{
				obj[1] = params;
			}
			obj[2] = scriptOut;
			
			try {
				// Script classes do their work in the constructor. The three-argument form is
				// preferred; classes without it get the connection only.
				dbchangeClass.getConstructor(cls).newInstance(obj);
			} catch (NoSuchMethodException e) {
				dbchangeClass.getConstructor(Class.forName("java.sql.Connection")).newInstance(connection);
			}
			
		} catch (Exception e) {
			// Only the target's message is rethrown, so the full trace is written to the log
			// first.
			InvocationTargetException ite = (InvocationTargetException) e;
			Throwable thrown = ite.getTargetException();

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			PrintWriter pWriter = new PrintWriter(buffer, true);
			thrown.printStackTrace(pWriter);
			out.println(buffer.toString());

			// throw the exception again.
			throw new Exception(thrown.getMessage());
		}
	}

	/**
	 * get screen design information by reading mxs file
	 * 
	 * @param connection
	 *            database connection for this schema
	 * @param mxsFileStream
	 *            the input stream of mxs file
	 * @param outStream
	 *            output file
	 */
	private void runMxsFileInfo(Connection connection, InputStream mxsFileStream,
			PrintStream outStream, String mxsFileName) throws Exception {
		out.println(commentFlag
				+ "              Calling the mxs file :  " + mxsFileName
				+ " " + new Date());
		out.println(commentFlag
				+ "       -------------------------------------------------------------------");

		try {
			MXApplyTransactions.applyScreenUpdates(connection, mxsFileStream, outStream, mxsFileName);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Write messages by reading msg file
	 * 
	 * @param connection
	 *            database connection for this schema
	 * @param msgFileStream
	 *            the input stream of msg file
	 * @param outStream
	 *            output file
	 */
	private void runMsgFileInfo(Connection connection, InputStream msgFileStream,
			PrintStream outStream, String msgFileName ) throws Exception {
		out.println(commentFlag
				+ "              Calling the Msg file :  " + msgFileName
				+ " " + new Date());
		out.println(commentFlag
				+ "       -------------------------------------------------------------------");

		try {
			MessageLoader.setLogSql(true);
			MessageLoader.writeMessages(connection, msgFileStream, outStream);
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void runDbcFileInfo(Connection connection, String testFileName,
			String fileFolder) throws Exception {
		out.println(commentFlag + "              Calling the dbchange file :  "
				+ testFileName + " " + new Date());
		out
				.println(commentFlag
						+ "       -------------------------------------------------------------------");

		String rootDirName = getRootDirectory();
		String dbcFileName = rootDirName + File.separator + inDir
				+ File.separator + fileFolder + File.separator + testFileName
				+ ".dbc";

		runDbcScript(connection, installMode, dbcFileName);
	}

	public void runDbcScript(Connection connection, boolean install,
			String dbcFileName) throws Exception {
		
		ScriptRun runner = new ScriptRun();
		
		runner.setLogger(logger);
		runner.setConnection(connection);
		runner.giveScriptFile(dbcFileName);
		runner.setDevelopmentMode(false);
		runner.setInstall(install);
		Utility.runDbcScriptLastGoodLine(runner);
	}

	private void runDbcXMLFileInfo(Connection connection, String testFileName,
			String fileFolder) throws Exception {
		out.println(commentFlag + "              Calling the dbchange file :  "
				+ testFileName + " " + new Date());
		out
				.println(commentFlag
						+ "       -------------------------------------------------------------------");

		String rootDirName = getRootDirectory();
		// Unlike runDbcFileInfo, no ".dbc" extension is added; the name is used as given.
		String xDbcFileName = rootDirName + File.separator + inDir
				+ File.separator + fileFolder + File.separator + testFileName;

		runDbcScript(connection, installMode, xDbcFileName);
	}

	/**
	 * getRootDirectory get the root directory of the class path, or user.dir
	 * when none is found. If you want the maximo root directory then use
	 * getMaximoRootDirectory().
	 * 
	 */
	public String getRootDirectory() throws Exception {
		String rootDirName = null;
		try {
			// first get the class path root
			URL url = getClass().getResource("/");
			if (url != null) {
				String urlFile = url.getFile().replaceAll("%20", " ");
				if (urlFile != null && urlFile.length() > 1) {
					// Drops the leading '/' of the URL path; e.g. "/opt/mx/classes/" becomes
					// "opt/mx/classes/" and is restored below as "/opt/mx/classes". A path of
					// length 1 (just "/") falls back to user.dir.
					rootDirName = urlFile.substring(1);
				}
			}

			// if no class path root was found, just use user.dir
			if (rootDirName == null) {
				rootDirName = System.getProperty("user.dir");
			}

		} catch (Exception e) {
			throw e;
		}

		// Only paths containing '/' are normalised; the trailing character is removed only if it
		// equals File.separator.
		if (rootDirName.indexOf("/") > -1) {
			if (!rootDirName.startsWith(File.separator)) {
				rootDirName = File.separator + rootDirName;
			}
			if (rootDirName.endsWith(File.separator)) {
				rootDirName = rootDirName.substring(0, (rootDirName.length() - 1));
			}
		}

		return rootDirName;
	}

	/**
	 * getMaximoRootDirectory get the directory holding the properties file.
	 * This is not the same as the rootDirectory.
	 * 
	 */
	public String getMaximoRootDirectory() throws Exception {
		String rootDirName = null;
		try {
			// first locate the properties file
			URL url = getClass().getResource("/" + propfile);
			if (url != null) {
				rootDirName = url.getPath().replaceAll("%20", " ");
			}
			if (rootDirName != null) {
				int jls = rootDirName.lastIndexOf(propfile);
				if (jls > 0) {
					// Keeps the path up to the separator before the file name, e.g.
					// "/opt/mx/properties/maximo.properties" gives "/opt/mx/properties". Returns
					// null when the resource is not found, and the full path when the name is not
					// found after index 0.
					rootDirName = rootDirName.substring(0, (jls - 1));
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return rootDirName;
	}

	/* Prepare the logfile */
	public void setupLogfile() throws FileNotFoundException {
		// Runs once; later calls keep the first log stream and logger.
		if (out == null) {
			out = ScriptFileUtility.openLogFile(outdir, outfile);
			
			logger = new TaggedLogger();
			LoggerSetup.scriptOutput(logger, out);
			
			// The warnings file sits next to the log, named "Warnings" plus the log name.
			String warningOutputFileName = "Warnings"+outfile;
			File warningOutputFile = new File(outdir,warningOutputFileName);

			LoggerSetup.warningOutput(logger, warningOutputFile);
		}
	}

	/**
	 * get the upgrade script file input stream (if exists) for specified
	 * script and file type
	 * 
	 * @return the input stream of specified dbchange file
	 * @param conn
	 *            db connection
	 * @param preface
	 *            is the script name without extension
	 * @param ztype
	 *            is the file type as returned by getFileType
	 * @param sFileFolder
	 *            is the folder of upgrade scripts
	 */
	private InputStream getScriptFileStream(Connection conn, String preface,
			int ztype, String sFileFolder) throws Exception {
		String zfile = null;

		if (ztype == 1)
			zfile = preface + ".sql";
		else if (ztype == 2)
			zfile = preface + ".ora";
		else if (ztype == 3)
			zfile = preface + ".sqs";
		else if (ztype == 7)
			zfile = preface + ".db2";
		else if (ztype == 4)
			zfile = preface + ".mxs";
		else if (ztype == 6)
			zfile = preface + ".msg";
		else if (ztype == 8)
			zfile = preface + ".dbc";

		String rootDirName = getRootDirectory();

		// default is dir for db independent
		String dbIndDir = rootDirName + File.separator + inDir + File.separator
				+ sFileFolder;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dbIndDir + File.separator + zfile);
		} catch (Exception e) {
			throw e;
		}

		return fis;
	}

	/**
	 * get MAXUPGrelease information based on specified release number.
	 * 
	 * @return the label of MAXUPGrelease
	 * @param conn
	 *            db connection
	 * @param versionStr
	 *            is the MAXUPGrelease info. e.g., V4PATCH
	 */
	private String getMaxvarUpgForUpdate(Connection conn, String versionStr) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String zver = null;

		try {
			if (conn != null) {
				stmt = conn.prepareStatement(
						"select varvalue from maxvars where varname = ? FOR UPDATE",
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				stmt.setString(1, versionStr);
				rs = stmt.executeQuery();
				// If several rows match, the last one wins.
				while (rs.next())
					zver = rs.getString("varvalue");
			}
		} catch (Exception e) {
			// error.
			try {
				if (conn != null)
					conn.rollback();
			} catch (Exception ee) {
			}
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception eg) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception eg2) {
			}
		}

		return zver;
	}

	/**
	 * Private method to rebuild the autoselect views.
	 */
	private void adjustViews(Connection db, Util util) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = db.createStatement();
			rs = stmt
					.executeQuery("select viewname from maxview where autoselect = "
							+ util.getYes());

			while (rs.next()) {
				String viewName = rs.getString(1);

				// now adjust the view from the original
				ArrayList<String> stmts = util.adjustViewMeta(viewName, true,
						true);
				if (!stmts.isEmpty()) {
					doSql(db, stmts);
					stmts = util.buildCreateViewStatement((HashMap) util.getObjectMeta(
							viewName, true, true, false, true, false, false,
							true).get(viewName.toUpperCase()), false, true);
					for (int i = 0; i < stmts.size(); i++) {
						String stmt1 = (String) stmts.get(i);
						try {
							doSql(db, stmt1);
						} catch (Exception e) {
							// A failed DROP is ignored, since the view may not exist yet; any
							// other failure aborts.
							if (!stmt1.toUpperCase().startsWith("DROP "))
								throw e;
						}
					}
				}
			}
			try {
				db.commit();
			} catch (Exception e) {
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * update the MAXUPG value of a maxvar
	 * 
	 * @param conn
	 *            db connection
	 * @param newUpg
	 *            is the new MAXUPGrelease info. e.g., V4PATCH-23
	 * @param updateMethod
	 *            is the maxvar name to update
	 */
	private int updateMaxvarUpg(Connection conn, String newUpg,
			String updateMethod) throws Exception {
		PreparedStatement ps = null;
		int count = 0;
		StringBuffer query = new StringBuffer();
		
		try {
			if (conn != null) {
				// statement text written to the script log
				query.append("update maxvars ");
				query.append(" set varvalue = '");
				query.append(newUpg);
				query.append("' where varname = '" + updateMethod + "'");
				
				ps = conn.prepareStatement("update maxvars  set varvalue = ? where varname = ?");
				ps.setString(1, newUpg);
				ps.setString(2, updateMethod);
				
				logger.log(COMMENT.tag(), new Object[] { "updateMaxvarUpg: " });
				logger.log(COMMENT.tag(), new Object[] { query.toString() });
				logger.log(COMMENT.tag(), new Object[] { this.sqlTerm });
				
				// Returns 0 when no maxvars row has that name; no row is inserted.
				count = ps.executeUpdate();
			}
		} catch (Exception e) {
			try {
				if (conn != null)
					conn.rollback();
			} catch (Exception ee) {
			}
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception eg) {
			}
		}

		return count;
	}

	private void rememberOldVersion(String sup, String oldVer) {
		versionValues.put(sup, oldVer);
	}

	/**
	 * get maxvars information.
	 * 
	 * @param conn
	 *            db connection
	 * @param releaseNo
	 *            original release number. e.g., BMXAA3994 for first section
	 *            upgrade script
	 * @return MAXUPG information for specified release (if exists)
	 */
	public static String getMAXUPGValue(Connection conn, String releaseNo) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String zver = null;

		try {
			if (conn != null) {
				stmt = conn.prepareStatement("select varvalue from maxvars where varname = ?");
				stmt.setString(1, releaseNo);
				rs = stmt.executeQuery();
				while (rs.next()) {
					// the value may carry a description after a space
					zver = rs.getString("varvalue");
					// The stored value may carry a description after a space; only the first word
					// is returned. Unlike getMaxvarUpgForUpdate, no lock is taken.
					int n = zver.indexOf(' ');
					if (n > 0) {
						zver = zver.substring(0, n);
					}
				}
			}
		} catch (Exception e) {
			// error.
			try {
				if (conn != null)
					conn.rollback();
			} catch (Exception ee) {
			}
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception eg) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception eg2) {
			}
		}

		return zver;
	}

	public void updateDM(Connection connection) throws Exception {
		doSql(connection, util.updateDMSource());
	}

	/**
	 * The main method for running the UpdateDB script
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String args[]) {
		Connection dBConn = null;

		try {
			for (int i = 0; i < args.length; i++) {
				// Each argument is a two-character key with its value attached, e.g.
				// "-fmaximo.properties" gives key "-f". An argument shorter than two characters
				// throws and exits with 1.
				String key = args[i].substring(0, 2);
				String value = args[i].substring(2);
				if (value == null || value.length() <= 0)
					value = "";

				if (key.equalsIgnoreCase("-h") || key.equalsIgnoreCase("-help")) {
					System.out
							.println("Usage : -f<properties filename> -d<output directory> -o<output filename> -a<db alias> -u<username> -p<password>  -h<help>  -n<input directory> -n<class directory> -z<db2text output> -v<customer xml check> -r<install properties run>\n");
					System.exit(0);
				}

				// Keys are lower-cased; a repeated key keeps its last value.
				params.put(key.toLowerCase(), value);
			}

			UpdateDB fD = new UpdateDB();
			
			fD.setup(params);
			fD.setupLogfile();
			
			try {
				dBConn = fD.getConnection();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Error getting connection from the database.");
				System.exit(1);
			}

			fD.util = new Util(dBConn, null, null);
			// For dbIn 2, statements in the log are terminated with "go" instead of ";".
			if (fD.util.dbIn == 2) {
				fD.sqlTerm = "go";
			}

			// The upgrade refuses to run while the server is up.
			if (fD.util.mxServerIsUp(null) == true) {
				System.out
						.println("MXServer is running.  It must be down to run UpdateDB.");
				System.exit(1);
			}

			fD.checkPendingConfiguration();
			
			if (fD.forBuildTest == false) {
				ReportLabelLoader loader = new ReportLabelLoader();
				// The report label root is three levels above the properties directory.
				loader.setMaximoRootFolderName(fD.getMaximoRootDirectory() + ""
						+ File.separator + ".." + File.separator + ".." + File.separator + "..");
				loader.load();
			}
			
			// Order: pending configuration check, report labels, the upgrade scripts, then the
			// audit-table repair and updateDM on the upgraded schema.
			fD.loadScriptInfo(dBConn);
			
			fD.fixEAudit(dBConn);
			fD.updateDM(dBConn);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			try {
				if (dBConn != null)
					dBConn.close();
			} catch (Exception e3) {
			}
		}
		System.exit(0);
	}
	
	private void fixEAudit(Connection connection) throws Exception{
		System.out.println("Running EAuditFix to check for missing column in Audit tables.");
		EAuditFix eAuditFix = new EAuditFix();
		eAuditFix.setPropfile(this.propfile);
		eAuditFix.setPropDir(this.propdir);		
		eAuditFix.setOutdir(this.outdir);
		String outFN = eAuditFix.generateOutputFileName();
		File out = new File(eAuditFix.getOutdir(), outFN);
		FileOutputStream outStream  = new FileOutputStream(out);
		OutputStream outBufferedStream = new BufferedOutputStream(outStream);
		TaggedLogger outLogger = eAuditFix.getLogger();
		LoggerSetup.scriptOutput(outLogger,new PrintStream(outBufferedStream));
		eAuditFix.setConnection(connection);
		/*
		 * Make it do the work
		 */
		eAuditFix.checkAndRepair();
		/*
		 * Close the log and the output stream
		 */
		eAuditFix.getLogger().close();
		outBufferedStream.close();
		/*
		 * Summarize what happened
		 */
		int nMissingColumns = eAuditFix.getNumMissing();
		if (nMissingColumns == 0){
			System.out.println("EAuditFix: No fix needed.");
		} else {
			System.out.println("EAuditFix: "
					+ nMissingColumns
					+ " columns added.");
			System.out.println("see log " + eAuditFix.getLogFileName());
		}
	}
	
}
