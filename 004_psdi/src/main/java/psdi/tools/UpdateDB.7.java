package psdi.tools;

import com.ibm.db2.jcc.am.SqlException;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import psdi.configure.TextSearch;
import psdi.configure.UpgConstants;
import psdi.configure.Util;

public class UpdateDB implements UpgConstants {
	
	PrintStream out = null;
	boolean db2TextScript = false;
	protected PrintStream db2TextOut = null;
	protected PrintStream db2TextOut2 = null;

	String inDir = null;
	String dbUrl = null;
	boolean resetClassOff = false;
	TextSearch textSearchHelper = null;
	
	Util util = null;

	public String sqlTerm = ";";
	public String commentFlag = "-- ";
	
	int MAJOR = 0;
	int SCRIPTNUM = 1;
	
	private String lastGoodDB2TSCommand = "";
	
	/**
	 * Writes the element and its element descendants, one tab level deeper per nesting. Text and
	 * comment children are not written, but they still count as children. An element holding only
	 * whitespace therefore gets an open and a close tag instead of "/>".
	 */
	private void getFormattedElement(StringBuffer buff, int tabLevel,
	Element curNode) {
		String tag = curNode.getNodeName();
		if (tag.equalsIgnoreCase("dialog") || tag.equalsIgnoreCase("presentation")) {
		   buff.append('\n');
		}
		if (tag.equalsIgnoreCase("presentationset")) {
			String xmlHeader = "<?xml version"
				+ "=\"1.0\" encoding=\"UTF-8\""
				+ "?>\n";
			buff.append(xmlHeader);
		}
		buff.append(getTabString(tabLevel) + '<' + tag);
		NamedNodeMap att = curNode.getAttributes();
		Node a;
		for (int i = 0; i < att.getLength(); i++) {
			a = att.item(i);
			buff.append(' ' + a.getNodeName() + "=\""
			+ handleSpecialChars(a.getNodeValue())
					+ '\"');
		}
		NodeList chi = curNode.getChildNodes();
		boolean hasChildren = (chi.getLength() > 0);
		buff.append((hasChildren ? ">" : "/>") + '\n');
		for (int i = 0; i < chi.getLength(); i++) {
			if (chi.item(i) instanceof Element) {
				getFormattedElement(buff, tabLevel + 1, (Element) chi.item(i));
			}
		}
		if (hasChildren) {
			buff.append(getTabString(tabLevel) + "</" + tag + ">\n");
		}
	}

	/**
	 * Statements run in list order, and the first failure stops the rest. Earlier statements are
	 * not rolled back here.
	 */
	public void doSql(Connection con, ArrayList<String> slist) throws Exception {
		for (int i = 0; i < slist.size(); i++) {
			String sql = (String) slist.get(i);
			doSql(con, sql);
		}
	}
	
	/**
	 * Each statement is echoed to out followed by sqlTerm, so the log reads as a runnable script.
	 * On failure the error and stack trace are logged and the original exception is rethrown. The
	 * statement is closed either way.
	 */
	public void doSql(Connection con, String sql) throws Exception {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			if (out != null) {
				out.println(commentFlag + "Updatedb dosql: ");
				out.println(sql);
				out.println(sqlTerm);
			}
			stmt.execute(sql);
		} catch (Exception e) {
			out.println(commentFlag + "ERROR in executing statement " + sql);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(bout, true));
			out.println(bout.toString());
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	/**
	 * Text search procedures on DB2 take the retrying path; the match is case-insensitive because
	 * the call is upper-cased. Every other call is executed once.
	 */
	public void doCall(Connection con, String sqlcall) throws Exception {
//		if db2 and text search command, call doDB2TextSearchCall
		if ((util.dbIn == 3) 
				&& (sqlcall.toUpperCase().indexOf("SYSPROC.SYSTS") >= 0)) {
			doDB2TextSearchCall(con, sqlcall);
		} else {
			if (out != null) {
				out.println(commentFlag + "Updatedb doCall: " + sqlcall);
			}
			CallableStatement cstmtSTS = con.prepareCall(sqlcall);
			cstmtSTS.execute();
			cstmtSTS.close();
		}
	}
	
	public void doDB2TextSearchCall(Connection con, String sqlcall) throws Exception {
		if ((sqlcall == null) || (sqlcall.equals(""))) {
			return;
		} 
		
		CallableStatement cstmtSTS = null;
		String error = null;
		if (out != null) {
			out.println(commentFlag + "Updatedb doDB2TextSearchCall: " + sqlcall);
		}
		try {
			cstmtSTS = con.prepareCall(sqlcall);
			// The call text must carry a placeholder at position 1. It is bound to null and then
			// registered as a VARCHAR output.
			cstmtSTS.setString(1, error);
			cstmtSTS.registerOutParameter(1, java.sql.Types.VARCHAR);
			cstmtSTS.execute();
		} catch (SQLException sqle) {
			String errmsg = sqle.getMessage();
			// check if text index doesn't exist or is in delete pending
			if ((errmsg.indexOf("CIE00001") >= 0) || (errmsg.indexOf("CIE00322") >= 0) || (errmsg.indexOf("CIE00323") >= 0)) {
				// ok - don't care
			} else {
				// The cast through Object lets the check target the DB2 driver's own exception
				// class. Any other exception type, or a non-DB2 connection, is rethrown unchanged.
				if ((util.dbIn == 3) && (((Object) sqle) instanceof SqlException)) {
					int errorcode = ((SqlException) (Object) sqle).getErrorCode();
					String sqlstate = ((SqlException) (Object) sqle).getSQLState();
					if ( ((errorcode == -20426) && (sqlstate.equals("38H13"))) || ((errorcode == -20427) && (sqlstate.equals("38H14"))) ){
						// Text Search background process is running, wait and retry
						// 38H14 is only retried for a create that follows a drop
						if ((sqlstate.equals("38H14") && ((sqlcall.indexOf("SYSTS_CREATE") < 0) || (this.lastGoodDB2TSCommand.indexOf("SYSTS_DROP") < 0)))) {
							throw sqle;
						} else {
							boolean ok = false;
							// Forty attempts at 6000 ms each is up to 240 seconds of waiting. If
							// every retry fails, the first exception is rethrown, not the last
							// retry's.
							for (int i=0; i < 40; i++) { // retry at most 40 times
								doWait(6000); // wait 6 seconds
		
								ok = true;
								try{
									if (out != null) {
										out.println("   " + commentFlag + " retry " + i);
									}
									// The same prepared call is re-run, so parameter 1 is bound
									// and registered as output again, exactly as before the first
									// execute.
									cstmtSTS.setString(1, error);
									cstmtSTS.registerOutParameter(1, java.sql.Types.VARCHAR);
									cstmtSTS.execute();
								}catch (SQLException sqle1){
									ok = false;
								}
								if (ok) {
									break;  
								}
							}
							if (!ok) {
								throw sqle;
							}
						}
					} else {
						throw sqle;
					}
				} else {
					throw sqle;
				}
			}
		} finally {
			if (cstmtSTS != null) {
				cstmtSTS.close();
			}		
		}
		// This is reached after success or after one of the tolerated CIE messages, never after a
		// rethrow. Null or empty calls return earlier and leave the previous value.
		this.lastGoodDB2TSCommand = sqlcall;
	}
	
	public String getDisplayMessage(String key) {
		if (key.equals("waitingForTS")) {
			return "Waiting for Oracle Text Search process to stop...";
		} else {
			return key;
		}
	}
	public void showMsg(String msg) {
		out.println(commentFlag + msg);
	}

	/**
	 * Returns the major number before the first dot, e.g. "19.0.0.0.0" gives 19. The result is 0
	 * when no row comes back. A value without a dot makes substring throw, which is logged and
	 * rethrown.
	 */
	public int getOracleVersion(Connection con) throws Exception {
		int result = 0;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = con.createStatement();
			rset = stmt.executeQuery("select value from nls_database_parameters where parameter = 'NLS_RDBMS_VERSION'");

			String version;
			if (rset.next()) {
				version = rset.getString(1);
				String t = version.substring(0, version.indexOf("."));
				result = new Integer(t);
			}
		} catch (Exception e) {
			System.out.println("ERROR in getting oracle version ");
			out.println(commentFlag + "ERROR in getting oracle version"); //$NON-NLS-1$
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(bout, true));
			out.println(bout.toString());
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return result;
	}
	/**
	 * Does nothing unless db2TextScript is set. Every line goes to both streams. The database name
	 * is the text after the last "/" of dbUrl, e.g. ".../MAXDB" gives "MAXDB". Both streams are
	 * closed when this returns or throws.
	 */
	public void generateDB2TextSearchScript() throws Exception {
		if (db2TextScript == false) {
			return;
		}
		int pos = dbUrl.lastIndexOf("/");
		String dbName = dbUrl.substring(pos + 1);
		db2TextOut.println("db2 connect to " + dbName);
		db2TextOut2.println("db2 connect to " + dbName);
		db2TextOut.println("set DB2DBDFT = " + dbName);
		db2TextOut2.println("set DB2DBDFT = " + dbName);

		// restart text search, then disable and re-enable the database for text
		db2TextOut.println("db2ts \"stop for text\"");
		db2TextOut2.println("db2ts \"stop for text\"");
		db2TextOut.println("db2ts \"start for text\"");
		db2TextOut2.println("db2ts \"start for text\"");
		db2TextOut.println("db2ts \"disable database for text force\"");
		db2TextOut2.println("db2ts \"disable database for text force\"");
		db2TextOut.println("db2ts \"enable database for text\"");
		db2TextOut2.println("db2ts \"enable database for text\"");
		
		try {
			
			TreeMap ttm = util.getObjectMeta(null, false, true, false, true, false, true, false); 
			Iterator ittm = ttm.keySet().iterator();

			while (ittm.hasNext()) {
				String tablename = (String) ittm.next();
				HashMap<String, Object> table = (HashMap<String, Object>) ttm.get(tablename);
//				auto generate index script
				textSearchHelper.adjustTextSearchOneTable(table);
			}
			
//			generate alter index script
			ArrayList altcmd = util.db2textAlterIndexes();
			if (!altcmd.isEmpty()) {
				for (int i=0;i<altcmd.size();i++){
					String cmd = (String) altcmd.get(i);
					db2TextOut.println(cmd);
					db2TextOut2.println(cmd);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			db2TextOut.flush();
			db2TextOut.close();
			db2TextOut2.flush();
			db2TextOut2.close();
		}
	}
	/**
	 * 999 means not yet detected, and the result is cached in util.dbIn. An unrecognised product,
	 * or a metadata failure, leaves 999 in place.
	 */
	public int getDBType(Connection con) {
		if (util.dbIn == 999) { // not yet set, try to retrieve DBType from con
			try{
				DatabaseMetaData meta = con.getMetaData();
		        String dbname = meta.getDatabaseProductName();
		        dbname = dbname.toUpperCase();
		        if ((dbname != null) && (dbname.toUpperCase().indexOf("ORACLE") >= 0)) {
		        	// Oracle
		        	util.dbIn = 1;
		        } else if ((dbname != null) && (dbname.indexOf("MICROSOFT") >= 0)) {
			        // sql server
		        	util.dbIn = 2;
		        } else if ((dbname != null) && (dbname.indexOf("DB2") >= 0)) {
		        	// DB2
		        	util.dbIn = 3;
		        }		
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return util.dbIn;
	}
	
	/**
	 * Any type other than 2 or 3, including an undetected 999, gets the Oracle form. getDateSql
	 * follows the same rule.
	 */
	public String getNVL(Connection con){
		int dbtype = getDBType(con);
		if (dbtype == 2) {
			return "ISNULL";
		} else if (dbtype == 3) {
			return "COALESCE";
		} else {
			return "NVL";
		}
	}
	public String getDateSql(Connection con){
		int dbtype = getDBType(con);
		if (dbtype == 2) {
			return "getdate()";
		} else if (dbtype == 3) {
			return "current timestamp";
		} else {
			return "sysdate";
		}
	}

	public void doWait(Integer itimeInMilliSeconds) throws Exception {
		Thread.sleep(itimeInMilliSeconds.intValue());
	}
	/**
	 * Runs only when a hotfix version is given. strRelease is the part of releaseVersion before
	 * the first "-". Without such a dash it stays null, the MAJOR comparison below fails, and
	 * nothing runs.
	 */
	private void runHotFixScripts(
		String inPath,
		Connection con,
		String releaseVersion,
		String hotfixVersion,
		String upgradeVarName,
		String tableVarName)
		throws Exception{
		
		// For hotfix, upgrade script for older release which has not run yet, 
		// set upgrade script number to 0.
		if ((hotfixVersion != null) && (hotfixVersion.trim().length() != 0)){
			String strRelease = null;

			// Take the part before the first "-" as release
			int index = releaseVersion.indexOf("-");
			if (index > 0) {
				strRelease = releaseVersion.substring(0, index);
			}
			// Get hotfix, db release build number and script number
			String[] arrCurrentRelease = parseDBBuildNumber(strRelease); 
			String[] arrHotfixRelease = parseDBBuildNumber(hotfixVersion);
			String oldVersion = getMAXUPGValue(con, upgradeVarName);			
			String[] arrDBRelease = parseDBBuildNumber(oldVersion);

			// Run hotfix script if it is new script
			int fromHotfixScriptNum = 0;
			int toHotfixScriptNum = 0;
			boolean runHotfixScript = false;
			if ((arrHotfixRelease[MAJOR] != null) 
				&& (arrHotfixRelease[MAJOR].equals(arrCurrentRelease[MAJOR]))) {
				// hotfix release build number match to database build number. We need to make sure  
				// the hotfix script number is greater than database script number to decide if there is 
				// any hotfix script to run
				if (arrHotfixRelease[SCRIPTNUM] != null) {
					// A script number such as "003" becomes 3. A non-numeric suffix throws here.
					toHotfixScriptNum = new Integer(arrHotfixRelease[SCRIPTNUM]).intValue();
				}

				if (arrDBRelease[SCRIPTNUM] != null) {
					fromHotfixScriptNum = new Integer(arrDBRelease[SCRIPTNUM]).intValue();
				}
				
				// Compare build number to determine if there is any hotfix script to run
				if (arrHotfixRelease[MAJOR].equals(arrDBRelease[MAJOR])){
					if (toHotfixScriptNum > fromHotfixScriptNum){
						runHotfixScript = true;
					}
				} else {
					// arbitrarily puts the build number for database to zero, to set current release script from 0 
					fromHotfixScriptNum = 0; 
					runHotfixScript = true;
				}

				// Run hotfix script, and updated the database hotfix version and script number
				if (runHotfixScript) {
					
					// Set MAXVARS for upg values if there is none with db release value
					if ((oldVersion == null) || (oldVersion.equals(""))) {
						// substring(1) drops the "V", so "V7116" seeds the value "HF7116-000".
						insertMaxupg(con, "HF" + strRelease.substring(1) + "-000", upgradeVarName);
					}
					
					// update MAXUPG variable in table before SQL statement
					out.println(commentFlag + "Hotfix varname : " + upgradeVarName + " ,From Hotfix script number: "
						+ fromHotfixScriptNum +
						" ,To Hotfix script number: " + toHotfixScriptNum);
					if (oldVersion != null) {
						String ostrRelease = null;
						int hindex = oldVersion.indexOf("-");
						if (hindex > 0) {
							ostrRelease = oldVersion.substring(0, hindex);
						}
						if ((ostrRelease != null) && (strRelease != null)) {
							// Both release codes are compared as strings, after dropping "HF" from
							// the stored value and "V" from the current one. This orders correctly
							// only while both are four digits.
							ostrRelease = ostrRelease.substring(2);
							String nstrRelease = strRelease.substring(1);
							if ((ostrRelease != null) && (nstrRelease != null)) {
								// An older stored release is reset to script 000 and committed
								// before any script runs. A newer stored release stops the method
								// with nothing run.
								if (ostrRelease.compareTo(nstrRelease) < 0) {
									updateMaxvarUpg(con, "HF" + nstrRelease + "-000", upgradeVarName);
									con.commit();	
								} else if (ostrRelease.compareTo(nstrRelease) > 0){
									out.println(commentFlag + 
										"Hotfix current release version is older than database version." +
										"Returning without running any hotfix script.");
									
									// do not run any hotfix script
									return;
								}
							}							
						}
					}

					// run hotfix scripts
					System.out.println("Running hotfix scripts. ");
					out.println(commentFlag+"Running hotfix scripts. ");
					runScripts(inPath,
						fromHotfixScriptNum,
						toHotfixScriptNum,
						"HF" + strRelease.substring(1),
						con,
						upgradeVarName,
						tableVarName);					
				}
			}
		} 
	}

	/**
	 * A leading "V" is a one-character prefix; anything else is treated as two characters. The
	 * next four characters are MAJOR and everything after one more separator is SCRIPTNUM. For
	 * example, "V7116-45" gives "7116" and "45", and "HF7116-003" gives "7116" and "003". Strings
	 * too short for a part leave that part null.
	 */
	private String[] parseDBBuildNumber(String dbBuild){
		String[] arrDBRelease = new String[2];
		if ((dbBuild != null) && !(dbBuild.trim().equals(""))) {
			// Extract the four characters after the prefix as release
			int relindex = dbBuild.startsWith("V") ? 1 : 2;
			if (dbBuild.length() >= relindex + 4) {
				arrDBRelease[MAJOR] = dbBuild.substring(relindex, relindex + 4);  
			}
			// Extract the script number
			if (dbBuild.length() >= relindex + 5) {
				arrDBRelease[SCRIPTNUM] = dbBuild.substring(relindex + 5);
			}
		} 
		return arrDBRelease;
	}
	/**
	 * Compares class names from the file with the data dictionary and queues updates for both the
	 * cfg and non-cfg tables. An empty class name in the file becomes SQL null. All statements run
	 * in one batch at the end.
	 */
	private void resetMaxObjAttrClass(Connection con, String pathName, String file) throws Exception {
		ArrayList<String> sqls = new ArrayList<String>();

		showMsg("Resetting maxobject/cfg and maxattribute/cfg,file " + file);
		TreeMap<String, HashMap<String, Object>> classnames = loadClassNames(pathName, file);
		Iterator iter = classnames.keySet().iterator();
		while (iter.hasNext()) {
			ArrayList<String> attsqls = new ArrayList<String>();
			// get table name
			String tablename = (String) iter.next();
			HashMap<String, Object> table = (HashMap<String, Object>) classnames.get(tablename);
			// get class name from file for table
			String xmlcname = (String) table.get("CLASSNAME");
			// get table class from database
			HashMap<String, Object> dbtable = getTableMeta(tablename);
			// Tables and columns in the file that the database lacks are skipped, not created.
			if (dbtable == null) { // okay, table may not be there
				continue;
			}
			// get columns from file 
			TreeMap<String ,HashMap<String,String>> alltatts = (TreeMap<String, HashMap<String, String>>) table.get("$COLUMNS");
			Iterator iterat = alltatts.keySet().iterator();
			// loop through columns from file 
			while (iterat.hasNext()) {
				//get the column from file for db comparison
				String columnname = (String) iterat.next();
				// get the file classname
				String xmaxca = (String)((HashMap<String, String>) alltatts.get(columnname)).get("CLASSNAME");
				// get dd classname for column
				HashMap<String, String> dbcolumn = getColumnMeta(columnname, dbtable);
				if (dbcolumn == null) { // okay, column may not be there
					continue;
				}
				String dbcaname = (String) dbcolumn.get("CLASSNAME");
				String mcolfg = "";
				String mcol = "";
				// An empty file class never equals a null dictionary value, so that pair always
				// yields a set-to-null update.
				if (!xmaxca.equals(dbcaname)) { // reset class name for maxattribute and maxattributecfg if there is difference
					if (xmaxca.length() < 1) { // null
						mcolfg += "classname = null";
					} else {
						mcolfg += "classname = '" + xmaxca + "'";
					}
				}
				if (mcolfg.length() > 0) {  // update maxattributecfg
					mcol = "update maxattributecfg set " + mcolfg +  " where objectname = '" + tablename + "' and attributename = '" + columnname + "'";
					attsqls.add(mcol);

					String mcolupdate = "update maxattribute set " + mcolfg +  " where objectname = '" + tablename + "' and attributename = '" + columnname + "'";
					attsqls.add(mcolupdate);
				}
			}
			String dbtablename = (String) dbtable.get("CLASSNAME");
			String mbjupd = "";
			String mboupdt = "";
			if (!xmlcname.equals(dbtablename)) {  // reset classname for maxobject and maxobjectcfg if there is difference
				if (xmlcname.length() < 1) { // null
					mboupdt += "classname = null";
				} else {
					mboupdt += "classname = '" + xmlcname + "'";
				}
			}
			if (!attsqls.isEmpty() || (mboupdt.length() > 0)) { // add/append column update statement to sql list
				// Column updates of a table are queued ahead of its object updates.
				sqls.addAll(attsqls);
			}
			if (mboupdt.length() > 0) {  // update maxobjectcfg
				mbjupd = "update maxobjectcfg set " + mboupdt;
				mbjupd += " where objectname = '" + tablename + "'";
				sqls.add(mbjupd);

				mbjupd = "update maxobject set " + mboupdt;
				mbjupd += " where objectname = '" + tablename + "'";
				sqls.add(mbjupd);
			}
		}
		
		if (!sqls.isEmpty()) {
			doSql(con, sqls);
		} else {
			showMsg("No update to maxobject/maxattribute for reset class name");
		}
	}

	/**
	 * Lines under [TABLES] are "TABLE;CLASS" and lines under [COLUMNS] are "TABLE;COLUMN;CLASS".
	 * Lines before any section header are ignored. A missing file gives an empty map.
	 */
	public TreeMap<String, HashMap<String, Object>> loadClassNames(String pathName, String file) throws Exception {
		TreeMap<String, HashMap<String, Object>> m = new TreeMap<String, HashMap<String, Object>>();
		BufferedReader	reader = null;
		String aline = null;
		boolean intable = false;
		boolean incolumn = false;
	    String rootDir = getRootDirectory();
		String finDir = rootDir + File.separator + inDir + File.separator + pathName;

		File f = null;
		f = new File(finDir, file);

		try {
			reader = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException ffe) {
			showMsg("No ClassNames file " + f.getPath() + " for reset class name.");			
			return m;
		}

		while ((aline = reader.readLine()) != null) {			
			String thisline = aline.trim();
			if (thisline.length() <= 0) {
				continue;
			}
			if (thisline.equals("[TABLES]")) {
				intable = true;
				incolumn = false;
				continue;
			}
			if (thisline.equals("[COLUMNS]")){
				intable = false;
				incolumn = true;
				continue;
			}
			if (intable) {
				HashMap<String, Object> hm = parseTable(thisline);
				// A repeated table line replaces the earlier entry, along with any columns already
				// attached to it.
				m.put((String)hm.get("TABLENAME"), hm);
			} else if (incolumn) {
				HashMap<String, String> hm = parseColumn(thisline);
				// A column must name a table listed earlier under [TABLES]; otherwise the lookup
				// returns null.
				addColumnToTable(hm, m);
			}
		}
		reader.close();
		
		return m;
	}

	public HashMap<String, Object> getTableMeta(String tablename) throws Exception {
		HashMap<String, Object> result = null;
		TreeMap cmap = util.getObjectMeta(tablename, true, false, false, true, true, false, false);
		if (!cmap.isEmpty()) {
			result = (HashMap<String, Object>) cmap.get(tablename);
		}
		return result;
	}
	public HashMap<String, String> getColumnMeta(String columnName, HashMap<String, Object> table) throws Exception {
		HashMap<String, String> result = null;
		TreeMap columns = getColumnsFromTable(table);
		if (!columns.isEmpty()) {
			result = (HashMap<String, String>) columns.get(columnName);
		}
		return result;
	}
	public TreeMap<String, HashMap<String, String>> getColumnsFromTable (HashMap<String, Object> table) throws Exception {
		TreeMap<String, HashMap<String, String>> result = new TreeMap<String, HashMap<String, String>>();
		TreeMap matts = (TreeMap) table.get("$ATTRIBUTES");
		if ((matts != null) && (matts.containsKey("$MAXATTRIBUTES"))){
			result = (TreeMap<String, HashMap<String, String>>) matts.get("$MAXATTRIBUTES");
		}
		return result;
	}
	public HashMap<String, Object> parseTable(String tablestring) {
		HashMap<String, Object> $table = new HashMap<String, Object>();
		// split drops trailing empty tokens, so "TABLE;" yields one token and an empty class name.
		String tokens[] = tablestring.split(";"); // split string using ";" as delimiter
		
		$table.put("TABLENAME", tokens[0]);
		String classname = tokens.length > 1 ? tokens[1] : "";
		$table.put("CLASSNAME", classname);
		$table.put("$COLUMNS", new TreeMap());
		return $table;
	}
	public HashMap<String, String> parseColumn(String columnstring) {
		HashMap<String, String> $column = new HashMap<String, String>();
		String tokens[] = columnstring.split(";"); // split string using ";" as delimiter
		
		$column.put("TABLENAME", tokens[0]); 
		// Column lines need at least two fields.
		$column.put("COLUMNNAME", tokens[1]);
		String classname = tokens.length > 2 ? tokens[2] : "";
		$column.put("CLASSNAME", classname);
		return $column;
	}
	public void addColumnToTable(HashMap<String, String> column, TreeMap<String, HashMap<String, Object>> tables) throws Exception {
		String tablename = (String) column.get("TABLENAME");
		HashMap<String, Object> tbobj = tables.get(tablename);
		TreeMap<String ,HashMap<String,String>> clmns = (TreeMap<String, HashMap<String, String>>) tbobj.get("$COLUMNS");
		clmns.put((String) column.get("COLUMNNAME"), (HashMap<String, String>) column);
	}
	
	/**
	 * Only services present in both the file and maxservice are updated. Unlike the object reset,
	 * an empty file class is written as '' rather than null.
	 */
	private void resetServices(Connection con, String pathName, String file) throws Exception {
		ArrayList<String> sqls = new ArrayList<String>();		
		showMsg("Resetting Services,file " + file);
		TreeMap<String, HashMap<String, String>> services = loadServices(pathName, file);
		if (services.isEmpty()) {
			return;
		}
		// get services from table
		Statement selserv = util.createStatement();
		ResultSet rset = selserv.executeQuery("select servicename, classname from maxservice");
		while (rset.next()) {
			String servicename = rset.getString(1);
			// A null class in the table compares as "", so an empty class in the file causes no
			// update.
			String classname = rset.getString(2) == null ? "" : rset.getString(2);
			if (services.containsKey(servicename)) {  // compare classname
				HashMap<String, String> service = services.get(servicename);
				String xmlcname = (String) service.get("CLASSNAME");
				if (!xmlcname.equals(classname)) { // reset classname if there is a difference
					String sql = "update maxservice set classname = '" + xmlcname + "' where servicename = '" + servicename + "'";
					sqls.add(sql);
				}
			}
		}
		if (!sqls.isEmpty()) {
			doSql(con, sqls);
		} else {
			showMsg("No update to maxservice for reset class name");
		}
	}
	
	public TreeMap<String, HashMap<String, String>> loadServices(String pathName, String file) throws Exception {
		TreeMap<String, HashMap<String, String>> services = new TreeMap<String, HashMap<String, String>>();
		BufferedReader	reader = null;
		String aline = null;
	    String rootDir = getRootDirectory();
		String finDir = rootDir + File.separator + inDir + File.separator + pathName;
		File f = null;
		f = new File(finDir, file);

		try {
			reader = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException ffe) {
			showMsg("No Services file " + f.getPath() + " for reset class name.");	
			return services;
		}
		while ((aline = reader.readLine()) != null) {
			String thisline = aline.trim();
			if (thisline.length() <= 0) {
				continue;
			}
			if (thisline.equals("[SERVICES]")) {
				continue;
			}
			HashMap<String, String> service = new HashMap<String, String>();
			String tokens[] = thisline.split(";"); // split string using ";" as delimiter
			service.put("SERVICENAME", tokens[0]);
			String classname = tokens.length > 1 ? tokens[1] : "";
			service.put("CLASSNAME", classname);
			// A repeated service name keeps the last line.
			services.put(tokens[0], service);
		}
		reader.close();
		return services;
	}
	/**
	 * The .dbc form is preferred over the .xml form. The .dbc name is passed without its extension
	 * and the .xml name with it.
	 */
	private void loadProperty(Connection con, String pathName, String file) throws Exception {

		String rootDir = getRootDirectory();
		String finDir = rootDir + File.separator + inDir + File.separator + pathName;
		String fprop = file + "_props";
		File f = null;
		f = new File(finDir, fprop + ".dbc");
		if (f.exists()){
			runDbcFileInfo(con, fprop, pathName);	
		} else {
			f = new File(finDir, fprop + ".xml");
			if (f.exists()){
				runDbcXMLFileInfo(con, fprop + ".xml", pathName);
			} else {
				out.println(commentFlag + "WARNING: Property file " + fprop + " does not exist. Continuing.......");
			}
		}
	}
	/**
	 * The file argument is ignored; the fixed names classnames.dat and services.dat are used
	 * instead. Each missing file only logs a warning, and resetClassOff skips both resets.
	 */
	private void resetClasses(Connection con, String file, String pathName)
			throws Exception {
		if (resetClassOff) {
			out.println(commentFlag + "Resetting of maxobject/maxattribute/services turned off. Continuing.......");
			return;
		}
		// resetting class names for maxobject/maxobjectcfg/maxattribute/attributecfg
 		String rootDir = getRootDirectory();
		String finDir = rootDir + File.separator + inDir + File.separator + pathName;
		file = "classnames.dat";  
		File f = new File(finDir, file);
		if (f.exists()) {
			resetMaxObjAttrClass(con, pathName, file);
		} else {
			out.println(commentFlag + "WARNING: File " + file + " for resetting maxobject/maxattribute table does not exist. Continuing.......");
		} 
		// resetting class names for maxservice
		file = "services.dat";
		f = new File(finDir, file);
		if (f.exists()) {
			resetServices(con, pathName, file);
		} else {
			out.println(commentFlag + "WARNING: File " + file + " for resetting maxservice table does not exist. Continuing.......");
		}		
	}
}
