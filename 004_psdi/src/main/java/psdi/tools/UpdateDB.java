/*
 * Drives a command-line database upgrade: main parses two-letter flags into the static params map,
 * setup resolves paths and connection settings, setupLogfile opens the shared out stream and
 * logger, and loadScriptInfo runs the base scripts, then each product found under propdir/product
 * in dependency order, then the system-table, sequence, search-type, rmic, text-search and
 * XML-extension steps. Numbered scripts run between the build recorded in a maxvars row and the
 * target build, and that row is advanced and committed after each script. Product extension
 * classes are rewritten on disk with BCEL so each product's class extends the one installed before
 * it, and the final class names are written into maxobject, maxattribute, maxservice and the
 * presentation XML. The util field must be set before loadScriptInfo(Connection), and setupLogfile
 * must run before any step that writes to out or logger.
 */
package psdi.tools;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import com.ibm.db2.jcc.am.SqlException;
import com.ibm.tivoli.maximo.report.birt.tool.ReportLabelLoader;
import psdi.configure.CommonShell;
import psdi.configure.TextSearch;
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
import psdi.server.VersionXML;
import psdi.util.DBConnect;
import psdi.util.MXFormat;
import psdi.util.MXProperties;
import psdi.util.Version;
import psdi.webclient.upgrade.MXApplyTransactions;
import sun.rmi.rmic.Main;

/**
 * Runs the database update in a fixed order. The base scripts run first. Then each product
 * described by an xml file under the product directory runs, in dependency order. Last come the
 * system tables, sequences, text search and class extensions, once all products are done.
 * <p>
 * Reverts class extensions recorded per product and keeps MAXSEQUENCE and the presentation tables
 * in step. When out is null, most steps skip their log lines.
 * <p>
 * Applies product update data to the database: menu entries, product update and test fix rows,
 * search type settings and extension maps. Statements are echoed to out.
 * <p>
 * Command-line tool that applies numbered upgrade scripts (classes or
 * .sql/.ora/.sqs/.db2/.dbc/.mxs/.msg files). Each script's progress is tracked as "<preface>-<n>"
 * in a maxvars row.
 */
public class UpdateDB 
	implements UpgConstants
{
	/**
	 * The output stream used to log all that occurs during the upgrade
	 */
	PrintStream out = null;	
	/**
	 * Collect DB2 text search statements in db2text_updatedb.bat and db2text_updatedb.sh.
	 */
    boolean db2TextScript = false;
    /**
     * Windows batch file for the DB2 text search commands, created in outdir by
     * loadScriptInfo(Connection) only when -z was given and the database is DB2.
     */
    protected File db2TextFile = null;
    /**
     * UTF8 autoflush stream over db2TextFile; handed to TextSearch and, as the "-z1" entry of a
     * cloned params map, to script classes; closed by generateDB2TextSearchScript and again in the
     * final cleanup.
     */
    protected PrintStream db2TextOut = null;
    /**
     * Shell script twin of db2TextFile; it gets the same commands, after a "#!/bin/sh" header.
     */
    protected File db2TextFile2 = null;
    /**
     * Stream over db2TextFile2, passed to script classes as "-z2"; the cleanup closes it whenever
     * db2TextOut is non-null, so the two streams are opened and closed as a pair.
     */
    protected PrintStream db2TextOut2 = null;
    
	/**
	 * Subdirectory under the root directory that holds every script folder; it is also a segment
	 * of script class names (psdi.<folder>.<inDir>.<script>); setup defaults it to "en" when -n is
	 * absent or blank.
	 */
	String inDir = null;
	/**
	 * Loaded by setup from propdir/propfile; supplies the JDBC driver, URL, user, password and
	 * schema owner when the command line leaves them out.
	 */
	Properties properties = null;
	/**
	 * Text of the most recent failure built by startProcess or RunExtension; the same text becomes
	 * the message of the exception they throw.
	 */
	String errorTxt = "";
	/**
	 * Properties file name from -f; also the class path resource that getMaximoRootDirectory
	 * searches for, so it must be reachable on the class path when -k is not given.
	 */
	String propfile = null;
	/**
	 * Directory holding the properties file; its "product" and "testfix" subfolders supply the
	 * product and test fix XML files read by loadScriptInfo.
	 */
	String propdir = null;
	/**
	 * Log file name; setupLogfile also writes warnings to a file named "Warnings" followed by this
	 * name in the same directory.
	 */
	String outfile = null;
	/**
	 * Directory for the log, the warnings file and the DB2 text scripts; defaults to "<root>/log".
	 */
	String outdir = null;
	/**
	 * Database user from -u, else from the properties file.
	 */
	String user = null;
	String password = null;
	/**
	 * JDBC URL from -a or the properties file; generateDB2TextSearchScript takes the text after
	 * its last "/" as the database name.
	 */
	String dbUrl = null;
	/**
	 * Destination directory (-w) for the stubs that rmicClasses generates.
	 */
	String classDir = null;
	
	String scriptRootDir = null;
	
	/**
	 * Set by -v1; suppresses the console question asked when the first product has extensions but
	 * a_customer.xml is missing.
	 */
	boolean silentCustXML = false;
	/**
	 * Set by -r1; passed to every ScriptRun as its install flag.
	 */
	boolean installMode = false;
	/**
	 * Set by -j; makes resetClasses log a message and return without touching maxobject,
	 * maxattribute or maxservice.
	 */
	boolean resetClassOff = false;
	
	/**
	 * File type codes returned by getFileType (0 means nothing found); runScripts dispatches on
	 * them and also uses them to name the failing file's extension in the error log.
	 */
	public static final int SQLFILE = 1;
	public static final int ORAFILE = 2;
	public static final int SQSFILE = 3;
	public static final int MXSFILE = 4;
	public static final int CLASSFILE = 5;
	public static final int MSGFILE = 6;
	public static final int DB2FILE = 7;
	public static final int DBCFILE = 8;
	
	/**
	 * Built in loadScriptInfo(Connection) with util, the connection and this instance; it stops
	 * text search jobs before the scripts and restarts them in the final steps.
	 */
	TextSearch textSearchHelper = null;
	/**
	 * Shared helper for metadata queries and statement building; dbIn holds the database type (1
	 * Oracle, 2 SQL Server, 3 DB2, 999 not yet known, per getDBType); main creates it before
	 * loadScriptInfo.
	 */
	Util util = null;
	/**
	 * Reset to null by updatePresentation before each application so buildAppIndex starts a fresh
	 * table; ids of one application never leak into the next.
	 */
	Hashtable<String,Element> appIndex; // control id -> element of the current application
	/**
	 * Filled by main with lowercased two-character flag keys and their values; setup reads it, and
	 * runScriptClass passes it (or a clone) to each script class constructor.
	 */
	private static HashMap<String,String> params = new HashMap<String,String>();

	/**
	 * For build testing, replace the build number of the new db version with 999.
	 */
	// this field is for the build test only.
	public boolean forBuildTest = false; // set by -b for the internal db build test
	
	/**
	 * SQL statement terminator used for all scripts.
	 * Written on its own line after each logged statement.
	 */
	public String sqlTerm = ";";

	/**
	 * SQL line comment marker used for all scripts.
	 * Prefixes log lines that are not SQL statements.
	 * Prefix for progress lines written to out; "-- " is the SQL line-comment marker.
	 */
	public String commentFlag = "-- ";

	/**
	 * Index of the four-character release in the array returned by parseDBBuildNumber.
	 */
	int MAJOR = 0;
	/**
	 * Index of the script number in the same array.
	 */
	int SCRIPTNUM = 1;

	/**
	 * Created in setupLogfile over out plus the warnings file; ScriptRun, updateMaxvarUpg and
	 * insertMaxupg log through it, so setupLogfile must have run first; closed at the end of
	 * loadScriptInfo(Connection).
	 */
	private TaggedLogger logger = null;
    
	// Remember old version numbers, keyed by maxvar name
    HashMap<String,String> versionValues = new HashMap<String,String>();

    /**
     * Last DB2 text search call that finished without throwing; doDB2TextSearchCall checks it for
     * a prior SYSTS_DROP before retrying one error state.
     */
    private String lastGoodDB2TSCommand = "";

    /**
     * Convenience entry that opens its own connection and builds util if missing; when the
     * connection cannot be made it prints the error and returns without throwing, and the
     * connection it opens is not closed here.
     */
    public void loadScriptInfo() throws Exception
    {
    	Connection c = null;
		try {
			c = getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error getting connection from the database.");
			return;
		}
		
		if (util == null){
			util = new Util(c,null, null);
		}
		loadScriptInfo(c);
    }

    /**
     * Runs the whole upgrade on the given connection. Base product scripts and hotfixes run first,
     * then product XML files are read, ordered by their "depends" lists and processed one by one,
     * and finally the system steps run in the finally block only if nothing failed. Exceptions
     * from the base or product phase are logged and rethrown after cleanup; failures in the final
     * steps are logged and not rethrown.
     */
    public void loadScriptInfo(Connection c) throws Exception {
    	// Requires util to be set already, since TextSearch is built from it.
    	textSearchHelper = new TextSearch(util, c, this);
        
        // The -z request is honored only on DB2 (dbIn 3); on any other database the flag is
        // cleared so runScriptClass passes plain params and generateDB2TextSearchScript does
        // nothing.
        if (db2TextScript) {
            // database type 3 is DB2
            if (util.dbIn == 3) {
                db2TextFile = new File(outdir, "db2text_updatedb.bat");
                FileOutputStream fos1 = new FileOutputStream(db2TextFile);
                // Autoflush with UTF8 encoding, so each command is on disk as soon as it is
                // printed.
                db2TextOut = new PrintStream(fos1, true, "UTF8");
                
                db2TextFile2  = new File(outdir, "db2text_updatedb.sh");
                FileOutputStream fos2 = new FileOutputStream(db2TextFile2);
                db2TextOut2 = new PrintStream(fos2, true, "UTF8");
                
                // Only the shell file gets this header; both files then receive the same commands.
                db2TextOut2.println("#!/bin/sh");
                db2TextOut2.println("#");
                db2TextOut2.println("");

                textSearchHelper.setDB2PrintStream(db2TextOut, db2TextOut2);
            }
            else {                                     
            	db2TextScript = false;
            }
        }

        // Accumulates the final class name per type ("mboset", "mbo", "field", "service", "bean",
        // "class") across products; the first product seeds it and RunExtension merges each later
        // one; updateSystemTables consumes it at the end.
        HashMap sysTable = new HashMap();
		// Class names for rmic, gathered from each product's mboset, mbo and service extensions
		// and from its "rmicclass" list; compiled only after every product has run.
		Vector setClasses = new Vector();
		Vector mboClasses = new Vector();
		Vector serviceClasses = new Vector();
		Vector rmicClasses = new Vector();
	
		// Product base name to that product's "xmlextend" map; updateXMLExtension applies these
		// screen extensions at the very end.
		HashMap xmlExtendClassesMap = new HashMap();
		// Product base name to its "xmlextendb" map; passed to updateXMLExtension as the source of
		// sigoption and maxmenu entries.
		HashMap<String, Object> xmlbeansClassesMap = new HashMap();
		
		// Product base name to its "dbscripts" folder, used later to find that product's .mxs
		// files.
		HashMap productCustomObjs = new HashMap();
		
		// Set by any failure; the finally block runs the system-table steps only while it is still
		// false.
		boolean error = false;
		try
		{
			// The target build, of the form "<release>-<number>"; every later version comparison
			// splits on the first "-".
			String newVersion = Version.getDBBuildString();
			
			// Builds of earlier releases that an upgrade may need to pass through; startProcess
			// walks them in order.
			String[] lastVersion = Version.getRelDBBuildStrings(Version.lastReleaseDBbuilds);
			String prodName = Version.getBaseProductName();
			if (newVersion == null || newVersion.equals("")) 
			{
				System.out.println("Updatedb process - unable to get new db version. - " + newVersion);
				System.out.println("Check Version.class file for its existence or the correct value.");
				throw new Exception();
			}
			
			// A placeholder value means a development build, so the build is derived from the
			// script files under inDir instead.
			if( newVersion.equalsIgnoreCase("$DBBuild$"))
			{
				newVersion = FindDBNum.determineDBBuild(new File(getRootDirectory()),inDir,"7504");
				System.out.println("Development build, automatically determined DBBuild to be: " + newVersion);
			}
	
			if (lastVersion == null) 
			{
				System.out.println("Updatedb process - unable to get last releses db version. - ");
				System.out.println("Check Version.class file for its existence or the correct value.");
				throw new Exception();
			}		
			
			System.out.println("Updatedb process starts...");
			System.out.println("Connecting to: " + dbUrl);
			// The log is opened only here, so messages printed before this line reach the console
			// only.
			setupLogfile();
	
			System.out.println("Log File: " + outfile);
	        
			out.println(commentFlag + "Connecting to: " + dbUrl);
			System.out.println("Product " + prodName + " updatedb process starts...");
			
			// The build test runs every script of the release by replacing the script number, for
			// example "R1-45" becomes "R1-999"; the value must contain a "-".
			if (forBuildTest) {
				int pos = newVersion.indexOf('-');
				newVersion = newVersion.substring(0, pos) + "-999";
			}

			// Both values are read only for the log line below; startProcess and runHotFixScripts
			// read them again themselves.
			String dbVersionFromDB = getMAXUPGValue(c,"MAXUPG");	
			String hfDbVersionFromDB = getMAXUPGValue(c,"MAXHFDB");
			StringBuffer buffer = new StringBuffer();
			buffer.append("Product: ").append(prodName).append(", Next release dabatabase version:").append(newVersion).
				append(", maxupg:").append(dbVersionFromDB).append(" , maxhfdb: ").append(hfDbVersionFromDB);
			String hfNewVersion = Version.getHFDBBuildString();
            if(hfNewVersion!= null && hfNewVersion.trim().length()>0){
            	buffer.append(",Current release Hotfix DB build: ").append(hfNewVersion);
            }
			out.println(commentFlag + buffer.toString());
	
			// Text search jobs are stopped before any script changes the schema and restarted by
			// restartTextJobs in the final steps.
			textSearchHelper.stopTextSearchJobs(false, true);

			// The base product is the only caller that passes a compatibility map; product calls
			// pass null, which makes checkVersionCompatible skip its check.
			startProcess(c, prodName, "MAXUPG", newVersion, lastVersion,Version.getversionCompatibleMap(), "script", "MAXHFDB", hfNewVersion);
			System.out.println("Product " + prodName + " updatedb process ends...");

			// Class names are reset from the "script" folder's classnames.dat and services.dat
			// before hotfix scripts run, matching the order used for each product below.
			resetClasses(c, prodName, "script");
			runHotFixScripts(prodName,c,newVersion,hfNewVersion,"MAXHFDB","script");
			        
	        // Product description files live in propdir/product; if that folder is missing, only
	        // the base product is upgraded.
	        String tempDir = propdir + File.separator + "product";
	        String basefilename = null;
	        File dirf = new File(tempDir);
	        if(dirf.isDirectory())
	        {
		        File[] files = dirf.listFiles();
		        File tempFile = null;
		        File[] xmlFiles = null;
		        
		        Vector<File> vFiles = new Vector();
		        // listFiles returns null on an I/O error, which is treated as an empty folder.
		        if(files != null){
		            for(int i = 0; i<files.length; i++){
		            	tempFile = files[i];
		            	if(tempFile != null && tempFile.getName().toLowerCase().endsWith(".xml"))
		            		vFiles.add(tempFile);
		            }
		        }
		        
		        File fi = null;
		        if(vFiles.size() > 0){
		        	//Sort
		        	xmlFiles = vFiles.toArray(new File[vFiles.size()]);
		        	if(xmlFiles != null){
		        		List sortList = Arrays.asList(xmlFiles);
		        		if(sortList != null){
		        			Collections.sort(sortList);
		        			xmlFiles = (File[])sortList.toArray(new File[0]);
		        		}
		                
		        		//a_customer is expected to be first so reput.
		        		Vector<File> vvFiles = new Vector<File>();
		        		for(int i = 0; i < xmlFiles.length; i++){
		        			fi = xmlFiles[i];	        		
		        			if(fi != null && fi.getName().equalsIgnoreCase("a_customer.xml")){
		        				vvFiles.add(0,fi);
		        			} else {
		        				vvFiles.add(fi);
		        			}        		
		        		}
		        		
		        		HashMap fileDataMap = new HashMap();
		        		List pnamelist = new ArrayList();
		        		List deptxtList = new ArrayList();
		        		
		        		// Each file is parsed by VersionXML.isOKToGo into a description map; the
		        		// key is the lowercased name without ".xml", for example "Abc.XML" gives
		        		// "abc".
		        		for(int i = 0; i<vvFiles.size(); i++){
				        	tempFile = vvFiles.elementAt(i);
			        		
			        		String filename = tempFile.getName().toLowerCase(); 
			        		String suffix = ".xml";
			        		if(filename.endsWith(suffix)){		        		
			        			// A file named just ".xml" leaves a zero-length base name and is
			        			// skipped.
			        			int len = filename.length() - suffix.length();
			        			if(len > 0){
			        				FileInputStream xmlFileStream = new FileInputStream(tempFile);
							        try {						
										HashMap map = VersionXML.isOKToGo(xmlFileStream);
										basefilename = filename.substring(0,len);
										pnamelist.add(basefilename);
										
										// "depends" is a comma list; tokens are sorted before
										// lowercasing, so "b,a" is stored as "a,b" and equal lists
										// always compare equal as text; tokens are not trimmed.
										String dep = (String)map.get("depends");
										
										if(dep != null && dep.trim().length() > 0){
											List insList = new ArrayList();
											StringTokenizer st = new StringTokenizer(dep,",");
											while(st.hasMoreTokens()){
												insList.add(st.nextToken());
											}
											
											Collections.sort(insList);
											
											StringBuffer sb = new StringBuffer();
											for(int j = 0; j < insList.size(); j++){
												if(j > 0)
													sb.append(",");
												sb.append((String)insList.get(j));			
											}
																			
											// deptxtList stays index-aligned with pnamelist;
											// DependencyCheck relies on that pairing.
											deptxtList.add(sb.toString().toLowerCase());
											
										} else {
							            	// An empty entry keeps the two lists aligned for
							            	// products without dependencies.
							            	deptxtList.add("");
							            }
										
										fileDataMap.put(basefilename, map);
										
									} catch (Exception e) {
										System.out.println("Error reading product description file " + tempFile.getName());
										// A parse failure is rethrown and aborts the whole run
										// after the stream is closed.
										throw e;
									} finally {
										xmlFileStream.close();
									}
			        			}
			        		}
		        		}

		        		// LA test fix descriptions, keyed by product file base name
		        		HashMap testFixMap = new HashMap();
		    			// Test fix handling catches Throwable and only logs, so a bad test fix
		    			// file never stops the upgrade.
		    			try{
		    				// Test fix files sit in propdir/testfix and are matched to products by
		    				// base name.
		    				String testfixDir = propdir + File.separator + "testfix";
		        			File testfixFolder = new File(testfixDir);
		        			
		        			if(testfixFolder.isDirectory()){
		        				File[] testfixFiles = testfixFolder.listFiles();
		        				File testfixFile = null;
		                        if (testfixFiles != null) {
		                            for (int m = 0; m < testfixFiles.length; m++) {
		                            	testfixFile = testfixFiles[m];
		                				if (testfixFile != null) {
		                					String filename = testfixFile.getName().toLowerCase(); 
		            		        		String suffix = ".xml";
		            		        		if(filename.endsWith(suffix)){		        		
		            		        			int len = filename.length() - suffix.length();
		            		        			if(len > 0){
		            		        				FileInputStream xmlFileStream = new FileInputStream(testfixFile);
		            		        				try {
		            		        					List testFixVector = TestFixXML.getTestFixList(xmlFileStream);
		            		        					basefilename = filename.substring(0,len);
		            		        					// A test fix file is kept only if a product file of
		            		        					// the same base name exists or it is "tpae";
		            		        					// otherwise a warning is logged and it is ignored.
		            		        					if(!pnamelist.contains(basefilename) && !basefilename.equalsIgnoreCase("tpae")){
		            		        						out.println(commentFlag +"WARNING: LA Test Fix xml file " + filename + " found with no matching product xml. Continuing.......");
		            		        					} else {
		            		        						testFixMap.put(basefilename,testFixVector);
		            		        					}
		            		        				} catch (Exception e) {
		            		        					out.println("Error reading LA Test Fix description file " + testfixFile.getName());
		            		        					throw e;
		            		        				} finally {
		            		        					xmlFileStream.close();
		            		        				}
		            		        			}
		            		        		}
		                				}
		                            }
		                        }		        				
		        			} else {
		        				out.println(commentFlag +"LA Test Fix xml directory "+testfixDir+" not found. Continuing.......");
		        			}
		        			
		                	// The "tpae" list is applied before any product, using fixed product
		                	// name, version and hotfix level values rather than a product
		                	// description.
		                	List tpaeNumsFix = (List)testFixMap.get("tpae");
		                	if(tpaeNumsFix != null){
		                		out.println(commentFlag +"Start processing LA Test Fix xml file tpae.xml.");
		                		int cnt  = tpaeNumsFix.size();
		                		for(int ty = 0; ty <  cnt; ty++){
		                			HashMap fixValues = (HashMap)tpaeNumsFix.get(ty);
		                			String aparnum =  (String)fixValues.get("apar");
		                			// Entries without an "apar" value are skipped with a warning;
		                			// the others become one maxtestfix row each.
		                			if(aparnum != null && !aparnum.trim().equals("")){
		                				String tpaeName = "Tivoli's process automation engine";
		                				String major = "7";
		                				String minor = "5";
		                				String modlevel = "0";
		                				String patch = "4";
		                				
		                				String relVersion = major+"."+minor+"."+modlevel+"."+patch;

		                		    	String hhfLevel = "20131023-1200";
		                		    	
		                		    	// TestFixUpdate carries product, version and hotfix level;
		                		    	// processTestFixUpdate inserts it or updates an existing
		                		    	// row whose details differ.
		                		    	TestFixUpdate testFixUpdate = new TestFixUpdate(tpaeName,relVersion,hhfLevel);
		                		    	testFixUpdate.setAparNum(aparnum);
		                		    	testFixUpdate.setFileNames((String)fixValues.get("filenames"));		                		    	
		                		    	testFixUpdate.setRemarks((String)fixValues.get("remarks"));
		                		    	testFixUpdate.setFixedDate((String)fixValues.get("mm-dd-yyyy"));
		                		    	
		                		    	processTestFixUpdate(c, testFixUpdate);
		                			} else {
		                				out.println(commentFlag +"WARNING: Required value apar missing from LA Test Fix xml file tpae.xml. Continuing.......");
		                			}
		                		}
		                		out.println(commentFlag +"Done processing LA Test Fix xml file tpae.xml.");
		                	}
		    			} catch(Throwable e) {
		    					ByteArrayOutputStream bo = new ByteArrayOutputStream();
		    			        String msg = "Error processing LA Test Fixes.";		    			        
		    			        out.println(msg);
		                		e.printStackTrace(new PrintWriter(bo,true));
		                		out.println(bo.toString());
		    			}
		      			
		      			// Dependencies are logged for every product that declares any, before the
		      			// order is computed.
		      			DependencyCheck depCheck = new DependencyCheck();
		    	        for(int i = 0; i<pnamelist.size(); i++){
		    	        	String deps = (String)deptxtList.get(i);
		    	        	if(deps != null && deps.trim().length() > 0){
		    	        		out.println(commentFlag + "Product \"" + (String)pnamelist.get(i) + "\" depends on \"" + deps +"\"");
		    	        	}
		    	        }
		    	        
		    	        // The install order is a list of product base names, each a key of
		    	        // fileDataMap.
		    	        List installOrder = depCheck.computeInstallOrder(pnamelist, deptxtList);
		    	        	      			
		    	        System.out.println( "Product install order: " + installOrder);
		    	        out.println(commentFlag + "Product install order: " + installOrder);

		                // Dependency errors are only printed; products still run in the order
		                // returned.
		                if (depCheck.hasErrors()){
		                	depCheck.printErrors(System.out);
		                	depCheck.printErrors(out);
		                }
		                
		      			// Generate all product extension classes first, keyed by product name
		                HashMap psdiClasses = populateAllExtensionClasses(installOrder, fileDataMap);

		                // Undo extensions before any product is processed
		                undoClassExtensionForFirstClass(psdiClasses);

		                // Install each product in dependency order
		                for(int k = 0; k<installOrder.size(); k++){ 
			    	        // Products run strictly in installOrder, so a product's classes are
			    	        // rewired onto those of products installed before it.
			    	        String pfile = (String)installOrder.get(k);
			    	        HashMap productDesc = (HashMap)fileDataMap.get(pfile);		    	        
			    	        
			    	        String propName = (String) productDesc.get("name");
			    	        String dbVersionVar = (String) productDesc.get("dbmaxvarname");
			    	        String prodNewVersion = (String) productDesc.get("dbversion");
			    	        String hfdbMaxVar = (String) productDesc.get("hfdbmaxvarname");
			    	        String hfProdNewVersion = (String) productDesc.get("hfdbversion");
			    	        
			    	        // "lastdbversion" is a list of earlier release builds, split the same
			    	        // way as for the base product.
			    	        String[] prodLastVersion = Version.getRelDBBuildStrings((String)productDesc.get("lastdbversion"));
			    	        
			    	        String dbScriptDir = (String) productDesc.get("dbscripts");
			    	        // Recorded for every product, so updateXMLExtension can find the .mxs
			    	        // files of any source product.
			    	        productCustomObjs.put(pfile, dbScriptDir);
			    	        
			    	        // "rmicclass" holds a comma list of extra classes to run rmic on after
			    	        // all products finish.
			    	        String rmicClass = (String) productDesc.get("rmicclass");
			    	    	if(rmicClass != null) {
			    	    		StringTokenizer st = new StringTokenizer(rmicClass,",");
			    	    		while(st.hasMoreTokens()) {
			    	    			rmicClasses.add(st.nextToken());
			    	    		}
			    	    	}
			    	    	
			    	        // Maps each type to its extension entries; keys may carry a "/&&1/"
			    	        // suffix that is stripped later.
			    	        HashMap extObjs = (HashMap) productDesc.get("extensions");		    	    
		                	
		                	// check if a_customer.xml is missing or not.
		                	if(k == 0 && extObjs != null && !extObjs.isEmpty() && 
		                			!pfile.equalsIgnoreCase("a_customer") &&
		                			!(new File(tempDir+ File.separator + "a_customer.xml").exists())){
			                	if(!silentCustXML)
			                	{
			                		System.out.println("Product " + propName + " has extensions but a_customer.xml file does not exist."+
			                		"Do you want to continue(Y/N)?");
				                	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				                	// "N" or any unrecognized answer exits with status 1; "Y" or
				                	// end of input continues.
				                	String str = in.readLine();
				                	if(str != null){
				            			if (str.equalsIgnoreCase("N")){
				                			System.exit(1);
				            			} else if (str.equalsIgnoreCase("Y")){
				                			//do nothing
				            			} else {
				                			System.out.println("Not a valid value");
				                			System.exit(1);
				            			}
					                }
			                	}
		                	}	                	
		                	
			    	        System.out.println("Product: " + propName + " updatedb process starts...");		    	        
			    	        // Runs this product's numbered scripts from its own maxvars row to its
			    	        // dbversion.
			    	        startProcess(c, propName, dbVersionVar, prodNewVersion, prodLastVersion, null, dbScriptDir, hfdbMaxVar, hfProdNewVersion);
			    	         
			    			// Class reset and hotfix scripts run from this product's own script
			    			// folder.
			    			resetClasses(c, propName, dbScriptDir);
			    			runHotFixScripts(propName, c, prodNewVersion, hfProdNewVersion, hfdbMaxVar, dbScriptDir);

			    			try{
			    				List prodNumsFix = (List)testFixMap.get(pfile);
			    				if(prodNumsFix != null){
			    					out.println(commentFlag +"Start processing LA Test Fix xml file " + pfile + ".xml.");
			    					int cnt = prodNumsFix.size();
			    					for(int ty = 0; ty < cnt; ty++){
			    						HashMap fixValues = (HashMap)prodNumsFix.get(ty);
			    						String aparnum = (String)fixValues.get("apar");
			    						if(aparnum != null && !aparnum.equals("")){
			    							String major = (String)productDesc.get("major");
			    							String minor = (String)productDesc.get("minor");
			    							String modlevel = (String)productDesc.get("modlevel");
			    							String patch = (String)productDesc.get("patch");
			    							
			    							String relVersion = major+"."+minor+"."+modlevel+"."+patch;
			    							
			    							String hhfLevel = (String)productDesc.get("hotfixlevel");
			    							
			    							TestFixUpdate testFixUpdate = new TestFixUpdate(propName,relVersion,hhfLevel);
			    							testFixUpdate.setAparNum(aparnum);
			    							testFixUpdate.setFileNames((String)fixValues.get("filenames"));
			    							testFixUpdate.setRemarks((String)fixValues.get("remarks"));
			    							testFixUpdate.setFixedDate((String)fixValues.get("mm-dd-yyyy"));
			    							
			    							processTestFixUpdate(c, testFixUpdate);
			    						} else {
			    							out.println(commentFlag +"WARNING: Required value aparnum missing from LA Test Fix xml file " + pfile + ".xml. Continuing.......");
			    						}
			    					}
			    					out.println(commentFlag +"Done processing LA Test Fix xml file " + pfile + ".xml.");
			    				}
			    			} catch(Throwable e) {
			    					ByteArrayOutputStream bo = new ByteArrayOutputStream();
			    			        String msg = "Error processing LA Test Fixes.";		    			        
			    			        out.println(msg);
			                		e.printStackTrace(new PrintWriter(bo,true));
			                		out.println(bo.toString());
			    			}
			    			
			    			// setupLogfile opens a log only when out is null, so this has no
			    			// effect while the log stream exists.
			    			if(extObjs != null){
			    				setupLogfile();
			    			}

			    			// Filled with the product's extension maps whose keys have the "/&&1/"
			    			// suffix stripped; an empty map when the product has no extensions.
			    			HashMap attrmap = new HashMap();
		                    if(extObjs != null && !extObjs.isEmpty()){
		                    	removeExtendsFromAttrbuteValues(extObjs, attrmap);

		                    	HashMap setValues = (HashMap)attrmap.get("mboset");
		                    	if(setValues != null){
		                    		// The values are the product's new class names, which are
		                    		// later compiled by rmic.
		                    		setClasses.addAll(setValues.values());
		                    	}
		                    	HashMap mboValues = (HashMap)attrmap.get("mbo");
		                    	if(mboValues != null){
		                    		mboClasses.addAll(mboValues.values());
		                    	}
		                    	HashMap serviceValues = (HashMap)attrmap.get("service");
		                    	if(serviceValues != null){
		                    		serviceClasses.addAll(serviceValues.values());
		                    	}
		                    	HashMap xmlExtendValues = (HashMap)attrmap.get("xmlextend");
		                    	if(xmlExtendValues != null){
		                    		xmlExtendClassesMap.put(pfile, xmlExtendValues);
		                    	}
		                    	HashMap xmlBeanValues = (HashMap)attrmap.get("xmlextendb");
		                    	if(xmlBeanValues != null){
		                    		xmlbeansClassesMap.put(pfile, xmlBeanValues);
		                    	}
		                    }

	                	    // attrmap is never null, so the first product always seeds sysTable
	                	    // directly; each later product goes through RunExtension, which
	                	    // rewrites its class files and returns the merged map.
	                	    if(k == 0 && attrmap != null){
			    	        	sysTable.putAll(attrmap);
	                	    } else if(k > 0){
		    	        		sysTable = RunExtension(propName, attrmap, sysTable, psdiClasses);
	                	    }
		
	                	    System.out.println("Product: " + propName + " updatedb process ends...");
		    	        }//for k
		        	}
		        }
	        }
		} catch (Exception e) {
			// error stops the final system steps from running; the finally block runs before the
			// rethrown exception leaves the method.
			error  = true;
			setupLogfile();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(bo,true));
    		out.println(bo.toString());
    		
            throw e;
		} finally {
                // The final steps run in a fixed order: views, system tables, sequences, search
                // type, text jobs, rmic, DB2 script, then XML extensions; each uses data gathered
                // by the loop above.
                if(!error && c != null) {
    				try {
    				adjustViews(c, util);
    				
    				System.out.println("Updating system tables..");
    				updateSystemTables(c, sysTable);
    				updateAllSequences(c);
    				updateSearchType(c);
    				// Restarts the text search jobs stopped before the scripts ran.
    				textSearchHelper.restartTextJobs();
    		    	rmicClasses(setClasses);
    		    	rmicClasses(mboClasses);
    		    	rmicClasses(serviceClasses);
    				rmicClasses(rmicClasses);
    				// Returns at once unless -z survived on DB2; it closes the DB2 text streams
    				// itself.
    				generateDB2TextSearchScript();
    				
    				// XML screen extensions run last, after all class and table updates.
    				updateXMLExtension(c, xmlExtendClassesMap,xmlbeansClassesMap,productCustomObjs);
    				
    				System.out.println("System tables update complete: successful");
    				} catch(Exception ex) {
    					error = true;
    					setupLogfile();
        	            ByteArrayOutputStream bo = new ByteArrayOutputStream();
        				ex.printStackTrace(new PrintWriter(bo,true));
        	    		out.println(bo.toString());
    				}
                }
            									
			// out is closed but left non-null, so setupLogfile will not open a new log after this
			// point.
			if ((out != null))
			{
				out.flush();
				out.close();
			}
	        // db2TextOut2 is created together with db2TextOut, so checking one covers both.
	        if (db2TextOut != null)
	        {
	            db2TextOut.flush();
	            db2TextOut.close();
	            db2TextOut2.flush();
	            db2TextOut2.close();	            
	        }

			if(error){
				System.out.println("Updatedb process ends: ERROR");
		        System.out.println("Please check the log file.");
			} else {
				System.out.println("Updatedb process ends : successful");
			}
			logger.close();
		}
	}//end loadScriptInfo()
    
    
    /**
     * Copies each of the six class types from a product's extension map into filterObjs with keys
     * stripped of their "/&&1/" suffix; "xmlextend" and "xmlextendb" are copied unchanged; types
     * that are missing or empty get no entry.
     */
    public void removeExtendsFromAttrbuteValues(HashMap<String, HashMap<String, String>> fileObjs,
    		HashMap<String, HashMap<String, String>> filterObjs) throws Exception{

    	HashMap vv = fileObjs.get("mboset");

    		if(vv != null && !vv.isEmpty()){
    			HashMap t =  new HashMap();
    			removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("mboset", t);    			
    		}//if
    	
    		vv =fileObjs.get("mbo");
    		if(vv != null && !vv.isEmpty()){
    			HashMap t = new HashMap();
    			removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("mbo", t);    			    			
    		}//if
    	
    		vv =fileObjs.get("service");
			if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("service", t);    			    			
			}//if

    		vv =fileObjs.get("field");
    		if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("field", t);    			    			
    		}//if
        
    		vv =fileObjs.get("bean");
    		if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("bean", t);    			    			
    		}//if
    	
    		vv =fileObjs.get("class");
    		if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("class", t);    			    			
    		}//if
    	
    		// xml extensions are copied unchanged
			vv =fileObjs.get("xmlextend");
    		if(vv != null && !vv.isEmpty()){
    			filterObjs.put("xmlextend", vv);    			    			
    		}//if

    		vv =fileObjs.get("xmlextendb");
    		if(vv != null && !vv.isEmpty()){
    			filterObjs.put("xmlextendb", vv);    			    			
    		}//if
    }
    
    /**
     * Copies every entry, cutting each key at its first "/&&1/": "ASSET/&&1/x" becomes "ASSET".
     * Keys that differ only after the separator collapse to one entry, and whichever the iteration
     * visits last wins.
     */
    public void removeExtendsFromAttrbuteForType(HashMap<String, String> fileObjs,HashMap<String, String> filterObjs) throws Exception{

    	Iterator it = fileObjs.keySet().iterator();
    	while(it != null && it.hasNext()){
    		String key= (String)it.next();
    		String value = fileObjs.get(key);
    		
    		// strip the "/&&1/" suffix from the key
    		int sepIndex  = key.indexOf("/&&1/");

    		 if(sepIndex >= 0){
    			 key = key.substring(0, sepIndex);
    		 }//if   		 
    		
    		 filterObjs.put(key, value);
    	}
    }
    
    /**
     * Undo the class extensions of every class type before the products are processed.
     */
	public void undoClassExtensionForFirstClass(HashMap<String, HashMap<String, LinkedHashMap<String, String>>> psdiClasses) throws Exception{
		
			out.println(commentFlag + "************************Start undo extension.... ");
	        	
        	// Types are handled in a fixed order: mboset, mbo, field, service, bean, then class.
        	undoClassExtensionForType("mboset", psdiClasses);
        	undoClassExtensionForType("mbo", psdiClasses);
        	undoClassExtensionForType("field", psdiClasses);
        	undoClassExtensionForType("service", psdiClasses);
        	undoClassExtensionForType("bean", psdiClasses);
        	undoClassExtensionForType("class", psdiClasses);

        	if(out != null){
        		out.println(commentFlag + "***************************End undo extension....");
        	}//if          		    	        		    	        	
	}    

 /**
  *
  * This method uses Apache Byte Code Engineering Library to reverse from Newclass to Superclass
  */
  public void undoClassExtensionForType(String type, HashMap<String, HashMap<String, LinkedHashMap<String,String>>> entArray) throws Exception
  {
     // Type map from populateAllExtensionClasses: object key to an ordered map of product class to
     // its "extend from" value.
     HashMap<String, LinkedHashMap<String, String>> mboHashMap = entArray.get(type);
     if (mboHashMap != null && !mboHashMap.isEmpty())
     {
	     Iterator mboExtendNames = mboHashMap.keySet().iterator();
	     while (mboExtendNames != null && mboExtendNames.hasNext())
	     {
	       String objectName = (String)mboExtendNames.next();
	       LinkedHashMap superclassmap = mboHashMap.get(objectName);
	       if (superclassmap != null)
	       {
	    	 //populates Extend from from the XML
	         String superClassFromXml = getSuperClassFromXmlExtendFrom(type, objectName, superclassmap);

	         if (superClassFromXml == null || superClassFromXml.trim().length() == 0)
	         {
	            //Apache Byte Code Engineering Library if no Extend From in the XML
	            superClassFromXml = getSuperClassUndoTo(type, objectName, superclassmap);
	         }

	         //Go over the list of the extend attributes
	         Iterator superclassmapIterator = superclassmap.keySet().iterator();
	         // Only the first class of each chain, the earliest product's, is rewired onto the
	         // base class here; later classes are chained in RunExtension as each product runs.
	         if (superclassmapIterator != null && superclassmapIterator.hasNext())
	         {
	            String className = (String)superclassmapIterator.next();
	            if (out != null)
	              out.println(commentFlag + "Start processing first class: "+className);
	            UpdateClassFile(className, superClassFromXml, superclassmap);
	         }
	       }
	     }
     }
  }

  /**
   * Returns the "extend from" value that names a class outside the chain, so it is the true base.
   * For {A -> "Base", B -> "A"} the result is "Base", because "A" is itself in the chain; if
   * several qualify the last one iterated wins, and null means none given.
   */
  public String getSuperClassFromXmlExtendFrom(String type, String objectName, LinkedHashMap<String,String> superclassmap) throws Exception
  {
     String superClassNeeded = null;

     //Go over the list of the extend attributes
     Iterator superclassmapIterator = superclassmap.keySet().iterator();
     String objectNameToPrint = objectName;
     // "/X1/" inside an object key is shown as a comma, but only in the log line.
     if (objectNameToPrint.indexOf("/X1/") > -1)
       objectNameToPrint = objectNameToPrint.replace("/X1/", ",");
     while (superclassmapIterator.hasNext())
     {
       String newClassName = (String)superclassmapIterator.next();
       String extendedfrom = superclassmap.get(newClassName);
       if (out != null)
       {
          String lineToPrint = commentFlag + "Type: " + type
                        + " For object: " + objectNameToPrint
                        + " Product class : " + newClassName
                        + " Extend from: " + extendedfrom;
          out.println(lineToPrint);
       }
       if (extendedfrom != null && extendedfrom.trim().length() != 0 &&
           !superclassmap.containsKey(extendedfrom))
       {
         superClassNeeded = extendedfrom;
       }
     }

     return superClassNeeded;
  }


  /**
   * Reads each chain class's superclass from its class file through the BCEL Repository and
   * returns the last one outside the chain: with A extends Base and B extends A the result is
   * Base. Throws when none is found, naming the last class examined.
   */
  public String getSuperClassUndoTo(String type, String objectName, LinkedHashMap<String, String> superclassmap) throws Exception
  {
    String superClassNeeded = null;

    //Go over the list of the extend attributes
    Iterator superclassmapIterator = superclassmap.keySet().iterator();
    String objectNameToPrint = objectName;
    if (objectNameToPrint.indexOf("/X1/") > -1)
      objectNameToPrint = objectNameToPrint.replace("/X1/", ",");
    String newClassName = null;
    while (superclassmapIterator.hasNext())
    {
       newClassName = (String)superclassmapIterator.next();
       // lookupClass throws when the class is not on the class path, which aborts the run.
       JavaClass javaClass = Repository.lookupClass(newClassName);
       String superClassFromClass = javaClass.getSuperclassName();
       if (out != null)
       {
          String lineToPrint = commentFlag + "Type: " + type
                        + " For object: " + objectNameToPrint
                        + " Product class : " + newClassName
                        + " Super class: " + superClassFromClass;
          out.println(lineToPrint);
       }
       if (!superclassmap.containsKey(superClassFromClass))
       {
         superClassNeeded = superClassFromClass;
       }
    }
    if (superClassNeeded == null || superClassNeeded.trim().length() == 0)
    {
          String message = "Updatedb doesn't find super class of class : " + newClassName + ", stops";
          if (out != null)
            out.println(commentFlag + message);
          throw new Exception(message);
    }

    return superClassNeeded;
  }

  /**
   * Merges the extension maps of all products, in the order given, into one map per type; because
   * the lists are LinkedHashMaps, each object's classes stay in install order. Products without
   * extensions are skipped.
   */
  public HashMap<String, HashMap<String, LinkedHashMap<String, String>>> populateAllExtensionClasses(List<String> sourceProductList, HashMap<String, HashMap<String, Object>> allproducts) throws Exception
  {
      HashMap<String, HashMap<String, LinkedHashMap<String, String>>> masterExtentionClasses = new HashMap<String, HashMap<String, LinkedHashMap<String, String>>>();
      for (int i =0; i < sourceProductList.size(); i++)
      {
           String sourceProduct = sourceProductList.get(i);

           HashMap<String, Object> entArray = allproducts.get(sourceProduct);
           HashMap extensionsArray = (HashMap) entArray.get("extensions");
           if (extensionsArray == null || extensionsArray.isEmpty())
             continue;
           HashMap<String, String> mboExtends = (HashMap)extensionsArray.get("mboset");
           if (mboExtends != null)
           {
              HashMap<String, LinkedHashMap<String, String>> mastermboExtents = masterExtentionClasses.get("mboset");
              if (mastermboExtents == null)
                mastermboExtents = new HashMap<String, LinkedHashMap<String, String>>();
              addExtensionClasses(mboExtends, mastermboExtents);
              // The put is needed only when the type map was just created, but it is harmless
              // otherwise.
              masterExtentionClasses.put("mboset", mastermboExtents);
           }
           HashMap<String, String> mbo = (HashMap)extensionsArray.get("mbo");
           if (mbo != null)
           {
             HashMap<String, LinkedHashMap<String, String>> masterMboExtents = masterExtentionClasses.get("mbo");
             if (masterMboExtents == null)
               masterMboExtents = new HashMap<String, LinkedHashMap<String, String>>();
             addExtensionClasses(mbo, masterMboExtents);
             masterExtentionClasses.put("mbo", masterMboExtents);
           }
           HashMap<String, String> service = (HashMap)extensionsArray.get("service");
           if (service != null)
           {
             HashMap<String, LinkedHashMap<String, String>> masterServiceExtents = masterExtentionClasses.get("service");
             if (masterServiceExtents == null)
               masterServiceExtents = new HashMap<String, LinkedHashMap<String, String>>();
             addExtensionClasses(service, masterServiceExtents);
             masterExtentionClasses.put("service", masterServiceExtents);
           }
           HashMap<String, String> field = (HashMap)extensionsArray.get("field");
           if (field != null)
           {
             HashMap<String, LinkedHashMap<String, String>> masterFieldExtents = masterExtentionClasses.get("field");
             if (masterFieldExtents == null)
               masterFieldExtents = new HashMap<String, LinkedHashMap<String, String>>();
             addExtensionClasses(field, masterFieldExtents);
             masterExtentionClasses.put("field", masterFieldExtents);
           }
           HashMap<String, String> bean = (HashMap)extensionsArray.get("bean");
           if (bean != null)
           {
             HashMap<String, LinkedHashMap<String, String>> masterBeanExtents = masterExtentionClasses.get("bean");
             if (masterBeanExtents == null)
               masterBeanExtents = new HashMap<String, LinkedHashMap<String, String>>();
             addExtensionClasses(bean, masterBeanExtents);
             masterExtentionClasses.put("bean", masterBeanExtents);
           }
           HashMap<String, String> classExtents = (HashMap)extensionsArray.get("class");
           if (classExtents != null)
           {
             HashMap<String, LinkedHashMap<String, String>> masterClassExtents = masterExtentionClasses.get("class");
             if (masterClassExtents == null)
               masterClassExtents = new HashMap<String, LinkedHashMap<String, String>>();
             addExtensionClasses(classExtents, masterClassExtents);
             masterExtentionClasses.put("class", masterClassExtents);
           }
      }
      return masterExtentionClasses;
  }

  /**
   * Splits each key at "/&&1/": "ASSET/&&1/x" files class newName under object "ASSET" with value
   * "x"; a key without the separator is used whole with a null value. A class already listed for
   * the object keeps its position and takes the new value.
   */
  public void addExtensionClasses(HashMap<String, String> extensions, HashMap<String, LinkedHashMap<String, String>> masterModuleExtensions) throws Exception
  {
      Iterator extensionClasses = extensions.keySet().iterator();
      while (extensionClasses != null && extensionClasses.hasNext())
      {
        String extendName = (String)extensionClasses.next();
        String newName = extensions.get(extendName);
        String extentionSep = "/&&1/";
	    int iExt = extendName.indexOf(extentionSep);
	    //A key without the separator is used whole
	    String objectKey = extendName;
	    String extGenericKey = null;
	    if (iExt >= 0)
	    {
	      objectKey = extendName.substring(0, iExt);
	      extGenericKey = extendName.substring(iExt + extentionSep.length());
	    }
        if (masterModuleExtensions.containsKey(objectKey))
        {
           LinkedHashMap objectExtensions = masterModuleExtensions.get(objectKey);
           if (objectExtensions != null)
            objectExtensions.put(newName, extGenericKey);
           masterModuleExtensions.put(objectKey, objectExtensions);
        }
        else
        {
          LinkedHashMap<String, String> classesMap = new LinkedHashMap<String, String>();
          classesMap.put(newName, extGenericKey);
          masterModuleExtensions.put(objectKey, classesMap);
        }
      }
  }

  /**
   * Brings every listed sequence up to date from its table, then commits once. A failure is logged,
   * rolled back and rethrown.
   */
  public void updateAllSequences (Connection con) throws Exception
  {
      Statement stmt = null;

     try
     {
       // Each entry is an array: sequence name, table, id column.
       // metadata sequences plus the fixed list below
       HashSet uniqueStrings = util.getMetadataSequenceNames();
       uniqueStrings.add(new String[]{"ALNDOMAINSEQ", "ALNDOMAIN", "ALNDOMAINID"});
       uniqueStrings.add(new String[]{"APPLICATIONAUTHSEQ", "APPLICATIONAUTH", "APPLICATIONAUTHID"});
       uniqueStrings.add(new String[]{"MAXAPPSSEQ", "MAXAPPS", "MAXAPPSID"});
       uniqueStrings.add(new String[]{"MAXDOMAINSEQ", "MAXDOMAIN", "MAXDOMAINID"});
       uniqueStrings.add(new String[]{"MAXMENUSEQ", "MAXMENU", "MAXMENUID"});
       uniqueStrings.add(new String[]{"MAXRELATIONSHIPSEQ", "MAXRELATIONSHIP", "MAXRELATIONSHIPID"});
       uniqueStrings.add(new String[]{"MXCOLLABSEQ", "MXCOLLAB", "MXCOLLABID"});
       uniqueStrings.add(new String[]{"MXCOLLABREFSEQ", "MXCOLLABREF", "MXCOLLABREFID"});
       uniqueStrings.add(new String[]{"NUMERICDOMAINSEQ", "NUMERICDOMAIN", "NUMERICDOMAINID"});
       uniqueStrings.add(new String[]{"SIGOPTIONSEQ", "SIGOPTION", "SIGOPTIONID"});
       uniqueStrings.add(new String[]{"SYNONYMDOMAINSEQ", "SYNONYMDOMAIN", "SYNONYMDOMAINID"});
       uniqueStrings.add(new String[]{"L_ALNDOMAINUSEQ", "L_ALNDOMAIN", "L_ALNDOMAINID"});
       uniqueStrings.add(new String[]{"L_MAXAPPSUSEQ", "L_MAXAPPS", "L_MAXAPPSID"});
       uniqueStrings.add(new String[]{"L_MAXDOMAINUSEQ", "L_MAXDOMAIN", "L_MAXDOMAINID"});
       uniqueStrings.add(new String[]{"L_MAXMENUUSEQ", "L_MAXMENU", "L_MAXMENUID"});
       uniqueStrings.add(new String[]{"L_SIGOPTIONUSEQ", "L_SIGOPTION", "L_SIGOPTIONID"});
       uniqueStrings.add(new String[]{"L_SYNONYMDOMAINUSEQ", "L_SYNONYMDOMAIN", "L_SYNONYMDOMAINID"});

       stmt = con.createStatement();
       // Util turns each triple into the statements that set the sequence from its table's id
       // column.
       ArrayList stmts = util.updateMaxSequence(uniqueStrings);
       for (int i=0; i<stmts.size(); i++)
       {
          if (out != null)
          {
            out.println(commentFlag + "UPDATEALLSEQUENCES: ");
            out.println((String)stmts.get(i));
            out.println(sqlTerm);
          }
          stmt.execute((String)stmts.get(i));
       }
       // One commit covers all sequences, and a failure rolls all of them back.
       con.commit();
     }
     catch(Exception e)
     {
        setupLogfile();
        System.out.println("ERROR updating sequence in maxsequence ");
        if (out != null)
          out.println(commentFlag + "ERROR updating sequence in maxsequence " );

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, true);
        e.printStackTrace(printWriter);
        if (out != null)
          out.println(byteArrayOutputStream.toString());
        try {
          con.rollback();
        } catch (Exception ignore) {}
        throw e;
     }
     finally
     {
       try {
         if (stmt != null)
           stmt.close();
       } catch (Exception ignore) {}
     }
  } // updateAllSequences

  /**
   * For each target product and each "extend/X1/base" pair, applies every .mxs file of each listed
   * source product unless a productupdate row already records it, then records it and adds the
   * sigoption and maxmenu entries stored under the matching key in allproducts. Any failure is
   * logged with the target product name and rethrown.
   */
  public void updateXMLExtension(Connection con, HashMap<String, HashMap<String, String>> sourceTargetProductExtensions, HashMap<String, Object> allproducts, HashMap<String, String> productRootDirMap) throws Exception
  {
     String targetProduct = null;
     try
     {
        Iterator productTargetExtensionIt = sourceTargetProductExtensions.keySet().iterator();
        // Caches each source product's sorted .mxs list so a folder is read only once per run.
        HashMap<String, String[]> mxsFileHash = new HashMap<String, String[]>();
        while (productTargetExtensionIt != null && productTargetExtensionIt.hasNext())
        {
	       targetProduct = (String)productTargetExtensionIt.next();
	       HashMap<String, String> targetSourceExtension = sourceTargetProductExtensions.get(targetProduct);

		   Iterator extensionIt = targetSourceExtension.keySet().iterator();
		   while (extensionIt != null && extensionIt.hasNext())
		   {
		      boolean filefound = false;
		      String sourceProducts = null;
		      String extendappname = null;
			  String baseappname = null;

	          String appPair = (String) extensionIt.next();
	          String extendSep = "/X1/";
	          int idxBase = appPair.indexOf(extendSep);
	          // A pair without "/X1/" leaves both application names null.
	          if (idxBase >= 0)
	          {
	            extendappname = appPair.substring(0, idxBase);
	            baseappname = appPair.substring(idxBase + extendSep.length());
	          }
		      sourceProducts = targetSourceExtension.get(appPair);
		      if (sourceProducts == null || sourceProducts.trim().length() <= 0)
		        continue;
		      // The value is a comma list of source products; each is handled in turn.
		      StringTokenizer xtnExtended = new StringTokenizer(sourceProducts,",");
		      while (xtnExtended.hasMoreTokens())
		      {
		        String sourceProduct = xtnExtended.nextToken();
		        // Skip those extensions which have already been applied
		        String sourceScriptDir = productRootDirMap.get(sourceProduct);
		        if (!mxsFileHash.containsKey(sourceProduct))
		        {
		          mxsFileHash.put(sourceProduct, getMXSListForProduct(sourceScriptDir));
		        }
		        String[] mxsArray = mxsFileHash.get(sourceProduct);
		        for(int mxsi=0;mxsi<mxsArray.length;mxsi++)
		        {

		           // A productupdate row with these five values marks a file as applied, which
		           // keeps reruns from applying it twice; values are quote-escaped for the literal
		           // SQL.
		           String check = "select 1 from productupdate where sourceproduct = '" + escapeString(sourceProduct) + "' and targetproduct = '" + escapeString(targetProduct) + "' and extendattr = '" + escapeString(extendappname) +
		    		        "' and baseattr = '" + escapeString(baseappname) + "'  and installvalue = '" + escapeString(mxsArray[mxsi]) + "'";
		           if (!util.rowFound(check))
		           {
			          out.println(commentFlag + "Calling XML Extension from "+targetProduct+".xml for Target:" + targetProduct +
			    				" Source:" + sourceProduct + " App:" + extendappname + " Base App:"+ baseappname + " File:" + mxsArray[mxsi]);
			          FileInputStream fis = null;
		               try
		               {
		                  String root = getRootDirectory();
		                  String inDirectory = root + File.separator + inDir + File.separator;
		                  // Files are read from root/inDir/<source product's script folder>.
		                  String filePath = inDirectory + sourceScriptDir;
		                  fis = new FileInputStream(filePath + File.separator + mxsArray[mxsi]);
		                        filefound = true;
		                  MXApplyTransactions.applyScreenUpdates(con, extendappname, baseappname, fis, out, mxsArray[mxsi]);
		               }
		               finally
		               {
		    		        if (fis != null)
		    		          fis.close();
		               }
		               // The file is recorded only after it applied; insertProductUpdate commits
		               // that row.
		               insertProductUpdate(con, sourceProduct, targetProduct, extendappname, baseappname, mxsArray[mxsi]);
		           }
		        }
		      }
	          // Sig Option Update
		      if (filefound)
		      {
			      HashMap<String, List> sigAndMenuMap = (HashMap<String, List>)allproducts.get(targetProduct);
			      if (sigAndMenuMap != null && !sigAndMenuMap.isEmpty())
			      {
			        // The lookup key uses the whole comma list of source products, not one token.
			        List sigOptionList = sigAndMenuMap.get(extendappname + "/X1/" + baseappname + "/X1/" + sourceProducts + "/X1/" + "sig");
			        if (sigOptionList != null && !sigOptionList.isEmpty())
			        {
			          for (int i=0; i < sigOptionList.size(); i++)
			          {
			            HashMap<String, String> sigOptionKey = (HashMap)sigOptionList.get(i);
			            insertSigOption(con, sigOptionKey, baseappname);
			          }
			        }
			        // Menu Update
			        List maxMenuList = sigAndMenuMap.get(extendappname + "/X1/" + baseappname + "/X1/" + sourceProducts + "/X1/" + "menu");
			        if (maxMenuList != null && !maxMenuList.isEmpty())
			        {
			          for (int i=0; i < maxMenuList.size(); i++)
			          {
			            HashMap<String, String> menuKey = (HashMap)maxMenuList.get(i);
			            insertMaxmenu(con, menuKey, baseappname);
			          }
			        }
		      	} // if data exists
		      }    // filefound
		   }       // extensionIt
        }    // target product Extension
     } // try
     catch (Exception e)
     {
       setupLogfile();
       System.out.println("ERROR updating XML extension for product xml:"+targetProduct+".xml");
       out.println(commentFlag + "ERROR updating XML extension for product xml:"+targetProduct+".xml");
       ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
       PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, true);
       e.printStackTrace(printWriter);
       out.println(byteArrayOutputStream.toString());
       throw e;
     }
  } // updateXMLExtension

  /**
   * Adds one sigoption row for the extending app unless (app, optionname) already exists. Values
   * come from the base app's row with the same option name, else from the XML; "true"/"false"
   * become 1/0 and null becomes 0. The new key comes from MaxSequence, the SQL is adapted for SQL
   * Server or DB2, translations are copied when a base row was used, and the whole insert is
   * committed or rolled back as one.
   */
  private void insertSigOption(Connection con, HashMap<String, String> sigOptionKey, String baseappname) throws Exception
  {
  	  Statement  stmt = null;
  	  PreparedStatement ps = null;
  	  String uniqueKeyapp = null;
  	  String uniqueKeyoptionname = null;
  	  try
  	  {
  	     if (con != null)
  	     {
  	          uniqueKeyapp = sigOptionKey.get("app");
  	          if (uniqueKeyapp != null)
  	    		        uniqueKeyapp = uniqueKeyapp.toUpperCase();
  	          uniqueKeyoptionname = sigOptionKey.get("optionname");
  	          if (uniqueKeyoptionname != null)
  	    		        uniqueKeyoptionname = uniqueKeyoptionname.toUpperCase();

  	    		  String sigOptionCheck = "select 1 from sigoption where app = '" + escapeString(uniqueKeyapp) + "' and optionname = '" + escapeString(uniqueKeyoptionname) + "'";

          if (!util.rowFound(sigOptionCheck))
          {
           // get sigoption input values if (parent) baseappname exists
             String selectSql = "select description, esigenabled, visible, alsogrants, alsorevokes, prerequisite, langcode, hasld, sigoptionid from sigoption where app = ? and optionname = ?";
             ps = con.prepareStatement(selectSql);
             ps.setString(1, baseappname);
             ps.setString(2, uniqueKeyoptionname);
             ps.execute();
             ResultSet rs = ps.getResultSet();

             String description=null, esigenabled=null, visible=null, alsogrants=null, alsorevokes=null,
                    prerequisite=null, langcode=null, hasld=null;
             Long existingSigOptionId = null;
             // Only the first matching row is read.
             if (rs.next())
             {
                 // Only the description is escaped here; the other copied text is escaped when
                 // quoted below.
                 description   = escapeString(rs.getString(1));
                 esigenabled   = rs.getString(2);
                 visible       = rs.getString(3);
                 alsogrants    = rs.getString(4);
                 alsorevokes   = rs.getString(5);
                 prerequisite  = rs.getString(6);
                 langcode      = rs.getString(7);
                 hasld       = rs.getString(8);
                 existingSigOptionId = rs.getLong(9);
             }
             else
             {
             // get data from user xml
                 description   = escapeString(sigOptionKey.get("description"));
                 esigenabled   = sigOptionKey.get("esigenabled");
                 visible       = sigOptionKey.get("visible");
                 alsogrants    = sigOptionKey.get("alsogrants");
                 alsorevokes   = sigOptionKey.get("alsorevokes");
                 prerequisite  = sigOptionKey.get("prerequisite");
                 langcode      = sigOptionKey.get("langcode");
                 hasld       = sigOptionKey.get("hasld");
             }

          String quote = "'";
          // Empty or null text becomes the SQL keyword null; anything else is quoted.
          String sdescription = description;
          if (sdescription == null || sdescription.equals(""))
            sdescription = "null";
          else
            sdescription = quote + sdescription + quote;
          // For example "TRUE" becomes "1", "false" becomes "0" and null becomes "0"; any other
          // text is inserted as given.
          if (esigenabled != null && esigenabled.equalsIgnoreCase("true"))
            esigenabled = "1";
          else if (esigenabled != null && esigenabled.equalsIgnoreCase("false"))
            esigenabled = "0";
          else if (esigenabled == null)
            esigenabled = "0";
          if (visible != null && visible.equalsIgnoreCase("true"))
            visible = "1";
          else if (visible != null && visible.equalsIgnoreCase("false"))
            visible = "0";
          else if (visible == null)
            visible = "0";

          String salsogrants = alsogrants;
          if (salsogrants == null || salsogrants.equals(""))
            salsogrants = "null";
          else
            salsogrants = quote + escapeString(salsogrants.toUpperCase()) + quote;
          String salsorevokes = alsorevokes;
          if (salsorevokes == null || salsorevokes.equals(""))
            salsorevokes = "null";
          else
            salsorevokes = quote + escapeString(salsorevokes.toUpperCase()) + quote;
          String sprerequisite = prerequisite;
          if (sprerequisite == null || sprerequisite.equals(""))
            sprerequisite = "null";
          else
            sprerequisite = quote + escapeString(sprerequisite.toUpperCase()) + quote;
          if (langcode != null)
            langcode = langcode.toUpperCase();

          if (hasld != null && hasld.equalsIgnoreCase("true"))
            hasld = "1";
             else if (hasld != null && hasld.equalsIgnoreCase("false"))
               hasld = "0";
             else if (hasld == null)
               hasld = "0";

          // ready for insert
          DatabaseMetaData dbmd = con.getMetaData();
          String dbProduct = dbmd.getDatabaseProductName();

             // The id is taken before the insert runs so translations can point at the new row.
             Long nextSigOptionId = MaxSequence.generateKey(con, "SIGOPTION", "SIGOPTIONID");

          String statement = "insert into sigoption(sigoptionid,app,optionname,description,esigenabled,visible,alsogrants,alsorevokes,prerequisite,langcode,hasld)" +
                        " values " +
                        "(" + nextSigOptionId + "," +quote + escapeString(uniqueKeyapp) + quote + "," + quote + escapeString(uniqueKeyoptionname) + quote + "," + sdescription + "," + esigenabled + "," + visible + "," + salsogrants + "," + salsorevokes + "," + sprerequisite + ","
                        + quote + escapeString(langcode) + quote + "," + hasld + ")";

                 // The statement is written in one dialect and rewritten by CommonShell for SQL
                 // Server or DB2.
                 if (dbProduct.equalsIgnoreCase("Microsoft SQL Server"))
                   statement = CommonShell.reformatForSqlsvr(con, statement);
                 else if (dbProduct.indexOf("DB2") >= 0)
                   statement = CommonShell.reformatForDB2(con, statement);
                 if (out != null)
                 {
                   out.println(commentFlag + "extendpresentation add sigoption: " );
                   out.println(statement);
                   out.println(sqlTerm);
                 }
              stmt = con.createStatement();
                 stmt.execute(statement);
                 // Translations are copied only when values came from an existing base row.
                 if (existingSigOptionId != null)
                   copyLSioptionRecords(con, dbProduct, existingSigOptionId, nextSigOptionId);
              // One commit covers the sigoption row and its translations.
              con.commit();
          }
	     }
       }
       catch (Exception e)
       {
           out.println(commentFlag + "Error in adding sigoption record for presentation extension for "+
                                            "Sigoption keys App:" + uniqueKeyapp + " Option name:" + uniqueKeyoptionname);
           e.printStackTrace();
           try
           {
        	     if (con != null)
        	       con.rollback();
           }
           catch (Exception ignore) {}
           throw e;
      }
      finally
      {
        try {
          if (stmt != null)
            stmt.close();
          if (ps != null)
            ps.close();
        } catch (Exception ignore) {}
      }
  }

  /**
   * Doubles single quotes for SQL literals: "O'Brien" becomes "O''Brien"; null is returned as is.
   */
  private String escapeString(String oldString)
  {
      return (oldString==null) ? oldString: oldString.replaceAll("'", "''");
  }

  /**
   * Copies each l_sigoption translation of the old option to the new one with a fresh id from
   * l_sigoptionuseq; the statement is rewritten for SQL Server or DB2. It does not commit; the
   * caller does.
   */
  private void copyLSioptionRecords(Connection con, String dbProduct, Long existingLSigOptionId, Long nextSigOptionId) throws Exception
  {
      Statement stmt = null;
      Statement insertstmt = null;
      try {
          stmt = con.createStatement();
          stmt.execute("select description, langcode from l_sigoption where ownerid = '" + existingLSigOptionId + "'");
          ResultSet rs = stmt.getResultSet();
          String description = null; String langcode=null;
          while (rs.next())
          {
              description = escapeString(rs.getString(1));
              langcode        = escapeString(rs.getString(2));
              String istmt = "insert into l_sigoption(description, ownerid, langcode, l_sigoptionid) values ('" + description + "', " + nextSigOptionId + ", '" + langcode + "', l_sigoptionuseq.nextval)";
              if (dbProduct.equalsIgnoreCase("Microsoft SQL Server"))
                istmt = CommonShell.reformatForSqlsvr(con, istmt);
              else if (dbProduct.indexOf("DB2") >= 0)
                istmt = CommonShell.reformatForDB2(con, istmt);
              if (out != null)
              {
                out.println(commentFlag + " extendpresentation add l_sigoption: " );
                out.println(istmt);
                out.println(sqlTerm);
              }
              // The insert statement is created once, on the first row, and reused.
              if (insertstmt == null)
                insertstmt = con.createStatement();
              insertstmt.execute(istmt);
          }
     }
     finally {
           // The nested finally closes the insert statement even if closing the query statement
           // throws.
           try {
           if (stmt != null)
             stmt.close();
          }
          finally {
             if (insertstmt != null)
               insertstmt.close();
          }
     }
  }

	
	/**
	 * inserts the maxmenu entry passed in.  There should be just one entry with
	 * a given menu and keyvalue. The other fields are treated as its data.
	 */
	private void insertMaxmenu(Connection c, HashMap<String,String> menuKey, String baseappname) throws Exception { 
		// Adds one maxmenu row for the extending app unless the same
		// app/menutype/elementtype/keyvalue row exists, copying values from the base app's
		// matching row or the XML, moving the row to a free position when its slot is taken,
		// copying translations, and committing once.
		Statement st = null;
		PreparedStatement bind_st = null;
		try {
			if (c != null) {
				// All four key values are uppercased before use in both the check and the insert.
				String maxAPP = menuKey.get("moduleapp");
				if (maxAPP != null) maxAPP = maxAPP.toUpperCase();
				String maxMenuType = menuKey.get("menutype");
				if (maxMenuType != null) maxMenuType = maxMenuType.toUpperCase();
				String maxEleType = menuKey.get("elementtype");
				if (maxEleType != null) maxEleType = maxEleType.toUpperCase();
				String keyValue = menuKey.get("keyvalue");
				if (keyValue != null) keyValue = keyValue.toUpperCase();
				String sqlApp = escapeString(maxAPP);
				String sqlMenuType = escapeString(maxMenuType);
				String sqlEleType = escapeString(maxEleType);
				String sqlKeyValue = escapeString(keyValue);
				// if the menu exists for MODULEAPP/MENUTYPE/ELEMENTTYPE/KEYVALUE skip step
				String check = "select 1 from maxmenu where moduleapp = '" + sqlApp + "' and menutype = '" + sqlMenuType
					+ "' and elementtype = '" + sqlEleType + "' and keyvalue='"+ sqlKeyValue + "'";
				if (!util.rowFound(check)) {
					// The base app's row with the same menu type, element type and key value
					// supplies the values.
					bind_st = c.prepareStatement("select tabdisplay, position, subposition, headerdescription, url, accesskey, image, visible, maxmenuid from maxmenu "
															 + "where moduleapp = ? and menutype = ? and elementtype = ? and keyvalue = ?");
					bind_st.setString(1,baseappname);
					bind_st.setString(2,maxMenuType);
					bind_st.setString(3,maxEleType);
					bind_st.setString(4,keyValue);
					bind_st.execute();
					ResultSet rs = bind_st.getResultSet();
					String tabdisplay = null, position = null, subposition = null, headerdescription = null, url = null, accesskey = null, image = null, visible = null;
					Long existingMaxMenuId = null;
					if (rs.next()) {  // take the values of the existing row
						tabdisplay = escapeString(rs.getString(1));
						position = rs.getString(2);
						subposition = rs.getString(3);
						headerdescription = escapeString(rs.getString(4));
						url = escapeString(rs.getString(5));
						accesskey = escapeString(rs.getString(6));
						image = escapeString(rs.getString(7));
						visible = rs.getString(8);
						existingMaxMenuId = rs.getLong(9);
					} else {
						tabdisplay = escapeString(menuKey.get("tabdisplay"));
						position = menuKey.get("position");
						subposition = menuKey.get("subposition");
						headerdescription = escapeString(menuKey.get("headerdescription"));
						url = escapeString(menuKey.get("url"));
						accesskey = escapeString(menuKey.get("accesskey"));
						image = escapeString(menuKey.get("image"));
						visible = menuKey.get("visible");
					}
					// Positions are normalized to plain numbers, for example " 5 " gives "5" and
					// "1E+1" gives "10"; non-numeric text throws and the insert is rolled back.
					position = toNumericLiteral(position);
					subposition = toNumericLiteral(subposition);
					// format non-numeric values
					if (tabdisplay == null || tabdisplay.equals("")) tabdisplay = "null"; else tabdisplay = "'" + tabdisplay.toUpperCase() + "'";
					if (headerdescription == null || headerdescription.equals("")) headerdescription = "null"; else headerdescription = "'" + headerdescription + "'";
					if (url == null || url.equals("")) url = "null"; else url = "'" + url + "'";
					if (accesskey == null || accesskey.equals("")) accesskey = "null"; else accesskey = "'" + accesskey + "'";
					if (image == null || image.equals("")) image = "null"; else image = "'" + image + "'";
					if (visible != null && visible.equalsIgnoreCase("true")) visible = "1"; else if (visible != null && visible.equalsIgnoreCase("false")) visible = "0"; else if (visible == null) visible = "0";
					// visible must end up numeric after the true/false mapping, or the conversion
					// throws.
					visible = toNumericLiteral(visible);
					// if two entries have the same position/subposition for a menutype/appname combination, move to the next free position with subposition 0
					String duplicateQuery = "select 1 from maxmenu where menutype = '" + sqlMenuType + "' and moduleapp = '" + sqlApp + "' and position = " + position + " and subposition = " + subposition;
					// When the position/subposition is taken, the row gets a new position with
					// subposition 0: the next free position after the row's own one if it exists
					// in the app, else max(position)+1, so positions 1, 2 and 3 give 4.
					if (util.rowFound(duplicateQuery)) {  // duplicate position/subposition query
						String[] positionResults = menuGetPositionAndSub(c, maxMenuType, maxAPP, maxEleType, keyValue);
						String positionNext = null;
						if (positionResults[0] != null && !positionResults[0].equals("")) { // found it by searching eletype(s)
							positionNext = menuGetNextPosition(maxMenuType, maxAPP, positionResults[0]); // next available position
						} else {  // use the max to be certain its unique
							positionNext = util.selectString("select max(position) + 1 from maxmenu where menutype = '" + escapeString(maxMenuType.toUpperCase()) + "' and moduleapp = '" + escapeString(maxAPP.toUpperCase()) + "'");
						}
						position = positionNext;
						subposition = "0"; // match position with new subposition of 0
					}
					// Insert the maxmenu row
					String dbName = c.getMetaData().getDatabaseProductName();
					// Key taken before the insert so translations can reference it.
					Long nextMaxMenuId = MaxSequence.generateKey(c, "MAXMENU", "MAXMENUID");
					String sql = "insert into maxmenu(maxmenuid,menutype,moduleapp, elementtype, keyvalue, position, subposition,  tabdisplay,visible,headerdescription,url,accesskey,image) values (" + 
						nextMaxMenuId + ",'" + sqlMenuType 
						+ "','" + sqlApp + "','" + sqlEleType 
						+ "','" + sqlKeyValue  
						+ "'," + position + "," + subposition 
						+ "," + tabdisplay + "," + visible 
						+ "," + headerdescription + "," + url
						+"," + accesskey + "," + image + ")"; 

					if (dbName.equalsIgnoreCase("Microsoft SQL Server")) sql = CommonShell.reformatForSqlsvr(c,sql); 
					else if (dbName.indexOf("DB2") >= 0) sql = CommonShell.reformatForDB2(c,sql); 	      

					if (out != null) {
						out.println(commentFlag + "extendpresentation add maxmenu: ");
						out.println(sql);
						out.println(sqlTerm);
					}		  
					st = c.createStatement(); 
					st.execute(sql);
					// existingMaxMenuId is set only when an existing row supplied the values, so
					// translations are copied only in that case.
					if (existingMaxMenuId != null) { // copy linked records
						copyLMaxMenuRecords(c,dbName,existingMaxMenuId,nextMaxMenuId);
					}
					// One commit covers the menu row and its translations.
					c.commit();			
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try{
				if (c != null) c.rollback();
			} catch(Exception e1) {}
			throw e;
		}
		finally {
			try {
				if (st != null) st.close();
				if (bind_st != null) bind_st.close();
			} catch(Exception e2) {}
		}
	}

	/**
	 * Returns null or blank input unchanged; otherwise the plain decimal form, so "2.50" stays
	 * "2.50" and "1E+2" becomes "100".
	 */
	private static String toNumericLiteral(String value) {
		if (value == null || value.trim().equals("")) return value;
		return new BigDecimal(value.trim()).toPlainString();
	}
 
 /**
  * Copies each l_maxmenu translation of the parent row to the child row with a fresh id from
  * l_maxmenuuseq, rewritten for SQL Server or DB2; the caller commits.
  */
 private void copyLMaxMenuRecords(Connection c,String dbName, Long parent, Long child) throws Exception {
 	Statement stmt = null, insertstmt = null;
 	try {
 		stmt = c.createStatement();		 
 		stmt.execute("select headerdescription, langcode from l_maxmenu where ownerid = '" + parent + "'");
 		ResultSet rs = stmt.getResultSet();
 		while (rs.next()) {
 			String headerdescription = escapeString(rs.getString(1));
 			String langcode = escapeString(rs.getString(2));
 			String sql = "insert into l_maxmenu(headerdescription, ownerid, langcode, l_maxmenuid) values (" 
 				+ "'" + headerdescription + "', " + child + ", '" + langcode + "', l_maxmenuuseq.nextval)";
 			if (dbName.equalsIgnoreCase("Microsoft SQL Server")) sql = CommonShell.reformatForSqlsvr(c,sql); 
 			else if (dbName.indexOf("DB2") >= 0) sql = CommonShell.reformatForDB2(c,sql); 	
 			if (out != null) {
 				out.println(commentFlag + " extendpresentation add l_maxmenu: ");
 				out.println(sql);
 				out.println(sqlTerm);
 			}
 			if (insertstmt == null)
 				insertstmt = c.createStatement();
 			insertstmt.execute(sql);
 		}
 	} finally {
 		try {
 			if (stmt != null) stmt.close();
 		} finally {
 			if (insertstmt != null) insertstmt.close();
 		}	
 	}
 }
 
  /**
   * Returns the position and subposition of the uppercased menu row, or two empty strings when
   * there is none; values may be null if the columns are null.
   */
  public String[] menuGetPositionAndSub(Connection c, String menu, String maxapp, String eletype, String keyvalue) throws Exception {
    PreparedStatement s = null;
    String[] posAndSub = new String[] {"", ""};
    String sql = "select position, subposition from maxmenu where menutype = ? and moduleapp = ? and elementtype = ? and keyvalue = ?";
    String menuType = menu.toUpperCase();
    String moduleApp = maxapp.toUpperCase();
    String elementType = eletype.toUpperCase();
    String keyValue = keyvalue.toUpperCase();
    try { 
      s = c.prepareStatement(sql);
      s.setString(1, menuType);
      s.setString(2, moduleApp);
      s.setString(3, elementType);
      s.setString(4, keyValue);
      ResultSet rs = s.executeQuery();
      if (rs.next()) {
        posAndSub[0] = rs.getString(1);
        posAndSub[1] = rs.getString(2);
      } 
    } finally { // finally for s
      if (s != null) s.close(); 
    }  
    return posAndSub;
  }
  
  /**
   * Returns the given position if it is free, else the first free one after it: with rows at 3 and
   * 4, "3" gives "5". The position must parse as an integer.
   */
  public String menuGetNextPosition(String menu, String maxapp, String position) throws Exception {
    int posnext = new Integer(position).intValue();
    String prefix = "select 1 from maxmenu where menutype = '" + escapeString(menu.toUpperCase()) + "' and moduleapp = '" + escapeString(maxapp.toUpperCase()) + "' and position = ";
    if (!util.rowFound(prefix + posnext))
      return position;
    posnext++;
    while (util.rowFound(prefix + posnext)) posnext++;
    return new Integer(posnext).toString();
  }
  
  /**
   * Inserts a productupdate row with bound values and a new id, echoing an equivalent literal
   * statement to out, then commits; on failure it rolls back and rethrows.
   */
  private void insertProductUpdate(Connection c, String sourceProduct, String targetProduct, String extendAttr, String baseAttr, String newValue) throws Exception {
    PreparedStatement st = null; 
    long m_maxprodupid;
    try {
      if (c != null) {
        StringBuffer sql = new StringBuffer(); 
        sql.append("insert into productupdate(sourceproduct,targetproduct,extendattr,baseattr,installvalue,productupdateid) values (");
        sql.append("?,?, ?,?,?,?");
        sql.append(" ) ");
        st = c.prepareStatement(sql.toString());
        st.setString(1,sourceProduct);
        st.setString(2,targetProduct);
        st.setString(3,extendAttr);
        st.setString(4,baseAttr);
        st.setString(5,newValue);
        m_maxprodupid = MaxSequence.generateKey(c, "PRODUCTUPDATE", "PRODUCTUPDATEID");
        st.setLong(6,m_maxprodupid);
        
        StringBuffer debugText = new StringBuffer(); 
        debugText.append("insert into productupdate(sourceproduct,targetproduct,extendattr,baseattr,installvalue,productupdateid) values ('");
        debugText.append(sourceProduct + "'" + "," + "'");
        debugText.append(targetProduct + "'" + "," + "'");
        debugText.append(extendAttr + "'" + "," + "'");
        debugText.append(baseAttr + "'" + "," + "'");
        debugText.append(newValue + "'" + ",");
        debugText.append(m_maxprodupid);
        debugText.append(" ) ");
        if (out != null) {
          out.println(commentFlag + "insertProductUpdate: ");
          // The echoed text is for the log only; the statement that runs uses bound parameters.
          out.println(debugText);
          out.println(sqlTerm);
        }  
        
        st.executeUpdate(); 
        c.commit();
      }
    } catch(Exception e) {
      e.printStackTrace();
      try{
        if (c != null) c.rollback();
      }catch(Exception e1) {}
      throw e;
    }finally {
      try {
        if (st != null) st.close();    
      } catch(Exception e2){}
    }     
  }
  
  
	// Do test fix update: 
	// if entry not found insert a new record
	// if entry found and flagged remarks, fileNames, or fixedDate as being different, then update the entry,
	// else no update
	private void processTestFixUpdate(Connection c,TestFixUpdate newValue) throws Exception {
		// Looks up maxtestfix rows by product, version, APAR number and hotfix level; when any row
		// differs in remarks, fixed date or file names all matching rows are updated, when none
		// exists a row is inserted, and otherwise only a message is logged. Each write commits.
		PreparedStatement st = null, writeSt = null;
		try {		  
			if (c == null) return;	  
			boolean rowDiffers = false;
			boolean isInsert = true;
			ResultSet rs = null;		  
			String product = newValue.getProduct();
			String version = newValue.getVersion();
			String hfLevel = newValue.getHfLevel();
			String aparNum = newValue.getAparNum();
			String newRemarks = newValue.getRemarks();
			String newFixedDate = newValue.getFixedDate();
			String newFileNames = newValue.getFileNames();		  
			StringBuffer whereClause = new StringBuffer();		  
			whereClause.append("product=?");
			whereClause.append(" and version=?");
			whereClause.append(" and aparnum=?");
			// A null hotfix level needs "is null", because "= null" matches nothing in SQL; it
			// also removes the fourth bind parameter.
			whereClause.append(" and hflevel");
			if (hfLevel==null) whereClause.append(" is null");
			else whereClause.append("=?");
			// Literal copy of the where clause used only for log lines.
			StringBuffer debugWhere = new StringBuffer();
			debugWhere.append("product='"+product+"'");
			debugWhere.append(" and version='"+version+"'");
			debugWhere.append(" and aparnum='"+aparNum+"'");
			debugWhere.append(" and hflevel");
			if (hfLevel==null) debugWhere.append(" is null"); 
			else debugWhere.append("='"+hfLevel+"'");      
			// look for an existing entry
			StringBuffer sql = new StringBuffer();
			sql.append("select remarks, fixeddate, filenames from maxtestfix where ");
			sql.append(whereClause.toString());
                        st = c.prepareStatement(sql.toString()); 			    
			st.setString(1,product); 
			st.setString(2,version);
			st.setString(3,aparNum);
			if (hfLevel != null) st.setString(4,hfLevel); 		    
		        StringBuffer debugText = new StringBuffer();
                        debugText.append("select remarks, fixeddate, filenames from maxtestfix where ").append(debugWhere);
                        out.println(commentFlag + "processTestFixUpdate: ");
                        out.println(commentFlag + debugText.toString());
                        out.println(commentFlag + sqlTerm);
                        rs = st.executeQuery();
		  	// Every matching row is checked. rowDiffers becomes true if any row differs, and isInsert
		  	// becomes false once any row exists.
		  	while (rs.next()) {
		  	    isInsert = false;  // entry found
		  	    String fixedDate = rs.getString("fixeddate");
		  	    String remarks = rs.getString("remarks");
		  	    String fileNames = rs.getString("filenames"); 
		  	    // Null-safe comparisons: two nulls count as equal, while a null against text
		  	    // counts as different.
		  	    boolean fixedDateDifferent = fixedDate != newFixedDate && (fixedDate == null || !fixedDate.equals(newFixedDate));
		  	    boolean remarksDifferent = remarks != newRemarks && (remarks == null || !remarks.equals(newRemarks));
		  	    boolean fileNamesDifferent = fileNames != newFileNames && (fileNames == null || !fileNames.equals(newFileNames));
		  	    if (remarksDifferent || fixedDateDifferent || fileNamesDifferent) rowDiffers = true;
		    	}
			// update entry if it differs
				 String dateSql = this.getDateSql(c);             
			if (rowDiffers) {
			    // The three new values bind first, so the where clause parameters start at index
			    // 4.
			    writeSt = c.prepareStatement("update maxtestfix set fixeddate=?, remarks=?, filenames=?, applydate="+dateSql+" where "+whereClause.toString());
			    writeSt.setString(1,newFixedDate);
			    writeSt.setString(2,newRemarks);
			    writeSt.setString(3,newFileNames);
			    writeSt.setString(4,product);
			    writeSt.setString(5,version);
			    writeSt.setString(6,aparNum);
			    if (hfLevel != null) writeSt.setString(7,hfLevel);
			          StringBuffer logText = new StringBuffer();
				  logText.append("update maxtestfix set fixeddate='" + newFixedDate + "', remarks='" + newRemarks + "', filenames='" + newFileNames + "', ");
                                  logText.append("applydate=" + dateSql + " where ").append(debugWhere);
                                  out.println(commentFlag + "processTestFixUpdate:");
				  out.println(commentFlag + logText.toString());  
				  out.println(commentFlag + sqlTerm);
				  writeSt.executeUpdate();
				  c.commit();
			}
			else if (isInsert) {
				// insert entry if not found at all	
				StringBuffer insertSql = new StringBuffer();
				// applydate is the first column and is filled by the SQL expression; the other
				// eight columns are bound, and a null hotfix level is bound as SQL null.
				insertSql.append("insert into maxtestfix(applydate, product, version, hflevel, aparnum, remarks, fixeddate, filenames, maxtestfixid) values (");
				insertSql.append(dateSql+",?,?,?,?,?,?,?,?");
				insertSql.append(" ) ");
				writeSt = c.prepareStatement(insertSql.toString());	
				writeSt.setString(1, product);    
				writeSt.setString(2, version);    
				writeSt.setString(3, hfLevel);    
				writeSt.setString(4, aparNum);    
				writeSt.setString(5, newRemarks);    
				writeSt.setString(6, newFixedDate);    
				writeSt.setString(7, newFileNames);    
				Long m_maxtestfixid = MaxSequence.generateKey(c, "MAXTESTFIX", "MAXTESTFIXID");
				writeSt.setLong(8, m_maxtestfixid);    
				StringBuffer logText = new StringBuffer(); 
				logText.append("insert into maxtestfix(applydate, product, version, hflevel, aparnum, remarks, fixeddate, applydate, filenames, maxtestfixid) values (");
				logText.append(dateSql+",'"+product+"','"+version+"','"+hfLevel+"','"+aparNum+"','"+newRemarks+"','"+newFixedDate+"','"+"','"+newFileNames+"','"+"'," + m_maxtestfixid);
				logText.append(" ) ");		  	    
				out.println(commentFlag + "processTestFixUpdate:");
				out.println(commentFlag + logText.toString());			  	    
				out.println(commentFlag + sqlTerm);         
				writeSt.executeUpdate();
				c.commit();
			}
			else {
				out.println(commentFlag + "processTestFixUpdate: maxtestfix entry exists. No update required.");
			}
		  }
		  catch(Exception e) {
			  try {
				  if (c != null) c.rollback();
			  }
			  catch(Exception e2) {}
			  throw e;
		  }
		  finally {
			  try {
				  if (st != null) st.close();
                   		  if (writeSt != null) writeSt.close();
			  } catch(Exception e3) {}
		  }
	  }
	
	/**
	 * Returns the names of the .mxs files in root/inDir/<folder>, sorted by name so "X_01.mxs"
	 * runs before "X_02.mxs"; returns null when the folder does not exist.
	 */
	public String[] getMXSListForProduct(String product) throws Exception {
		String[] mxsArray = null;
		try {
			String dirValue = getRootDirectory();
			String directory = dirValue + File.separator + inDir + File.separator + product;
			File dir = new File(directory);
			if (dir.isDirectory()) {		
				mxsArray = dir.list(new MxsFileNameFilter(this,".mxs"));
				if (mxsArray != null && mxsArray.length >0) {
					List mxsList = Arrays.asList(mxsArray);
					if (mxsList != null) {
						Collections.sort(mxsList);
						mxsArray = (String[])mxsList.toArray(new String[0]);
					}
				}							
			}		
			return mxsArray;
		} catch(Exception e) {throw e;}	
	}

	/**
	 * If TEXT is not a valid search type, sets searchtype 'TEXT' to 'WILDCARD' in maxattribute/maxattributecfg
	 * and turns off text search in maxtable/maxtablecfg
	 */
	 public void updateSearchType(Connection c) throws Exception {
	 	// Only DB2 checks whether TEXT is an allowed search type; on other databases the flag
	 	// stays true and nothing changes.
	 	boolean searchTypeValid = true;
	 	Statement st = null;
	 	try {
	 		if (util.dbIn == 3) {
	 			searchTypeValid = util.rowFound("select 1 from alndomain where domainid = 'SEARCHTYPE' and value = 'TEXT'");
	 		}
	 		if (!searchTypeValid) {
	 			// The four updates run on one statement and are committed together at the end.
	 			st = c.createStatement();
	 			String sql = "update maxattribute set searchtype = 'WILDCARD' where searchtype = 'TEXT'";
	 			st.execute(sql);
	 			if (out != null) {
	 				out.println(commentFlag + "updateSearchType:");
	 				out.println(sql);
	 				out.println(sqlTerm);
	 			}
	 			sql = "update maxattributecfg set searchtype = 'WILDCARD' where searchtype = 'TEXT'";
	 			st.execute(sql);
	 			if (out != null) {
	 				out.println(commentFlag + "updateSearchType:");
	 				out.println(sql);
	 				out.println(sqlTerm);
	 			}				
	 			sql = "update maxtable set textsearchenabled = 0 where textsearchenabled = 1";
	 			st.execute(sql);
	 			if (out != null) {
	 				out.println(commentFlag + "updateSearchType:");
	 				out.println(sql);
	 				out.println(sqlTerm);
	 			}				
	 			sql = "update maxtablecfg set textsearchenabled = 0 where textsearchenabled = 1";
	 			st.execute(sql);
	 			if (out != null) {
	 				out.println(commentFlag + "updateSearchType:");
	 				out.println(sql);
	 				out.println(sqlTerm);
	 			}				

	 			c.commit();
	 		}
	 	} catch (Exception e) {
	 		// The error is logged, rolled back and rethrown.
	 		setupLogfile();
	 		// The failure is written to the console and log, the work is rolled back and the
	 		// exception rethrown.
	 		System.out.println("ERROR updating searchtype in maxattribute ");
	 		out.println(commentFlag + "ERROR updating searchtype in maxattribute ");
	 		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	 		e.printStackTrace(new PrintWriter(bos,true));
	 		out.println(bos.toString());
	 		try {
	 			c.rollback();
	 		} catch(Exception e1) {}
	 		throw e;
	 	}
	 	finally {
	 		try {
	 			if (st != null) st.close();
	 		} catch(Exception e) {}
	 	}
	 }
	 
	 /**
	 * extension update for given product 
	 *
	 */
	public HashMap<String,HashMap<String,String>> RunExtension(String prodname, HashMap<String,HashMap<String,String>> in,
			HashMap<String,HashMap<String,String>> edited, 
			HashMap<String,HashMap<String,LinkedHashMap<String,String>>> linkedOut) throws Exception {
		// Merges one product's extension maps into the accumulated ones; for each type, classes
		// that replace an existing entry are rewritten on disk to extend it. Returns the
		// accumulated map, which is also changed in place.
		System.out.println("Product: " + prodname + " extension update  starts...");
		out.println(commentFlag+"Product: " + prodname + " extension update  starts...");
		
		// Placeholders only; each is replaced by the accumulated map for its type below.
		HashMap<String,String> editMBOSET = new HashMap<String,String>();
		HashMap<String,String> editMBO = new HashMap<String,String>();
		HashMap<String,String> editField = new HashMap<String,String>();
		HashMap<String,String> editService = new HashMap<String,String>();
		HashMap<String,String> editBean = new HashMap<String,String>();
		HashMap<String,String> editClass = new HashMap<String,String>();
			  
		// nothing to extend: return the edited maps unchanged
		if (in == null || in.isEmpty()) return edited;
				
		try {			
			// "in" holds this product's entries and "edited" the accumulated entries of earlier
			// products; each type is processed the same way.
			HashMap<String,String> userMBOSETChange = in.get("mboset");
			editMBOSET = edited.get("mboset");
			HashMap<String,String> userFieldChange = in.get("field");
			editField = edited.get("field");
			HashMap<String,String> userMBOChange = in.get("mbo");
			editMBO = edited.get("mbo");
			HashMap<String,String> userServiceChange = in.get("service");
			editService = edited.get("service");
			HashMap<String,String> userBeanChange = in.get("bean");
			editBean = edited.get("bean");
			HashMap<String,String> userClassChange = in.get("class");
			editClass = edited.get("class");

			if (userMBOSETChange != null) {
				if (editMBOSET == null) {
					editMBOSET = new HashMap<String,String>();
				}
				// PutLastMapEntryToNewMap marks a failure by adding an "error" key; it is removed
				// before throwing so it never reaches the system tables.
				editMBOSET = PutLastMapEntryToNewMap(userMBOSETChange,editMBOSET,null);  
				if (editMBOSET.containsKey("error")) {
					editMBOSET.remove("error");
					// The bare exception is caught below and replaced by one naming the product.
					throw new Exception();
				}
			}
			if (userMBOChange != null) {
				if (editMBO == null) {
					editMBO = new HashMap<String,String>();
				}
				editMBO = PutLastMapEntryToNewMap(userMBOChange,editMBO,null);  
				if (editMBO.containsKey("error")) {
					editMBO.remove("error");
					throw new Exception();
				}
			}
			if (userFieldChange != null) {
				if (editField == null) editField = new HashMap<String,String>();
				editField = PutLastMapEntryToNewMap(userFieldChange,editField,null);  
				if (editField.containsKey("error")) {
					editField.remove("error");
					throw new Exception();
				}
			}
			if (userServiceChange != null) {
				if (editService == null) editService = new HashMap<String,String>();
				editService = PutLastMapEntryToNewMap(userServiceChange,editService,null);  
				if (editService.containsKey("error")) {
					editService.remove("error");
					throw new Exception();
				}
			}
			if (userBeanChange != null) {
				if (editBean == null) editBean = new HashMap<String,String>();
				editBean = PutLastMapEntryToNewMap(userBeanChange,editBean,null);  
				if (editBean.containsKey("error")) {
					editBean.remove("error");
					throw new Exception();
				}
			}
			if (userClassChange != null) {
				if (editClass == null) editClass = new HashMap<String,String>();
				// Only the "class" type passes the undo chain, which lets interface extensions
				// drop interfaces of later products.
				HashMap<String,LinkedHashMap<String,String>> classLinked = null;
				if (linkedOut != null) {
					classLinked = linkedOut.get("class");
				}
				editClass = PutLastMapEntryToNewMap(userClassChange,editClass,classLinked);  
				if (editClass.containsKey("error")) {
					editClass.remove("error");
					throw new Exception();
				}
			}
			out.println(commentFlag+"Product: " + prodname + " extension update complete: SUCCESSFUL");
                        System.out.println("Product: " + prodname + " extension update complete: SUCCESSFUL");
		}
		
		catch(Exception e) {						
                       // The original cause is dropped; the message names only the product, and
                       // details are in the log from the inner method.
                       System.out.println("Product: " + prodname + " extension update complete: ERROR");
		       errorTxt = "Error running Extensions for product: "+prodname;
		       out.println(commentFlag+errorTxt);
		       throw new Exception(errorTxt);
		}
		
		finally {		
			// The accumulated map is updated even when a type failed, so later steps see the state
			// reached before the failure.
			edited.put("mboset", editMBOSET);
			edited.put("mbo", editMBO);
			edited.put("field", editField);
			edited.put("service", editService);
			edited.put("bean", editBean);
			edited.put("class", editClass);
		}
		return edited;
	}


	/**
	 * For each key in both maps, rewrites the new class to extend the accumulated one, then copies
	 * accumulated entries whose keys the new map lacks into it and returns it. Example: input
	 * {A:p2.A}, accumulated {A:p1.A, C:p1.C} makes p2.A extend p1.A and returns {A:p2.A, C:p1.C}.
	 * On failure it returns a separate map with an "error" key.
	 */
	public HashMap<String, String> PutLastMapEntryToNewMap(HashMap<String, String> inputClassMap, HashMap<String, String> extendingClassMap,
			HashMap<String, LinkedHashMap<String, String>> undoExtendingClassMap) throws Exception
	{
		// Fallback result, returned only when an exception occurs.
		HashMap<String, String> allNewClassMap = new HashMap();
		allNewClassMap.putAll(extendingClassMap);
		try
		{
			Iterator iter = inputClassMap.keySet().iterator();
			while ((iter != null) && (iter.hasNext()))
			{
				String className = (String) iter.next();
				String inputClassName = inputClassMap.get(className);
				if (extendingClassMap.containsKey(className))
				{
					String superClassName = extendingClassMap.get(className);
					LinkedHashMap undoEntry = null;
					if (undoExtendingClassMap != null) {
						undoEntry = undoExtendingClassMap.get(className);
					}
					// The undo chain for this key lets an interface drop interfaces that belong to
					// later products.
					UpdateClassFile(inputClassName, superClassName, undoEntry);
					allNewClassMap.put(className, inputClassName);
				}
			}
			Iterator iter1 = extendingClassMap.keySet().iterator();
			while ((iter1 != null) && (iter1.hasNext()))
			{
				String className = (String) iter1.next();
				String superClassName = extendingClassMap.get(className);
				if (!inputClassMap.containsKey(className)) {
					// The input map is changed in place; callers get the same object back.
					inputClassMap.put(className, superClassName);
				}
			}
			return inputClassMap;
		}
		catch (Exception e)
		{
			ByteArrayOutputStream trace = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(trace, true));
			out.println(trace.toString());
			// On failure a different map is returned: the extending entries, plus the classes
			// rewritten before the failure, plus an "error" key holding the exception message.
			allNewClassMap.put("error", e.getMessage());
		}
		return allNewClassMap;
	}

	/**
	 * Rewrites a compiled class so it extends superClassName, or for an interface adds it as a
	 * superinterface, and writes the class file back where the BCEL class path found it. When the
	 * undo chain is given, interfaces listed after the input class in the chain are removed first.
	 * The stack trace is written to out before rethrowing.
	 */
	public void UpdateClassFile(String inputFileName, String superClassName, LinkedHashMap<String, String> undoExtendingClassMap) throws Exception
	{
		try
		{
			String intf = null;

			// A class cannot extend itself, so equal names return without change.
			if (inputFileName.equalsIgnoreCase(superClassName))
			{
				out.println(commentFlag + "Extension updating class file: InputFile " + inputFileName + " extending from " + superClassName + " , same name , returning.");
				return;
			}
			JavaClass inputJavaClass = Repository.lookupClass(inputFileName);
			ClassGen inputClassGen = new ClassGen(inputJavaClass);
			// hasSameInterface means the class already implements superClassName, and then no
			// rewiring happens.
			String[] interfaceNames = inputJavaClass.getInterfaceNames();
			boolean hasSameInterface = false;
			Vector interfaceVector = new Vector();

			for (int k = 0; k < interfaceNames.length; k++)
			{
				intf = interfaceNames[k];
				interfaceVector.add(intf);
				out.println(commentFlag + "Extension updating class file : InputFile " + inputFileName + " interface " + intf);
				if (intf.equals(superClassName)) {
					hasSameInterface = true;
				}
			}
			boolean removed = false;
			// The chain lists classes in install order; every entry after the input class that it
			// implements, other than the new super, is removed: for chain [p1.I, p2.I, p3.I] and
			// input p2.I, p3.I is removed if listed.
			if ((undoExtendingClassMap != null) && (inputJavaClass.isInterface()))
			{
				String theClassName = null;
				boolean startRemove = false;
				Iterator iter1 = undoExtendingClassMap.keySet().iterator();
				while ((iter1 != null) && (iter1.hasNext()))
				{
					theClassName = (String) iter1.next();
					if (theClassName.equalsIgnoreCase(inputFileName))
					{
						startRemove = true;
					}
					else if ((!theClassName.equalsIgnoreCase(superClassName)) &&
							(startRemove) && (interfaceVector.contains(theClassName)))
					{
						out.println(commentFlag + "Extension updating class file undo interface part: InputFile " + inputFileName + " removing " + theClassName + " as super.");
						inputClassGen.removeInterface(theClassName);
						removed = true;
					}
				}
			}
			// When the superclass already matches, the file is saved only if interfaces were
			// removed; otherwise control falls through and the class is rewritten below with the
			// same superclass.
			if (inputJavaClass.getSuperclassName().equalsIgnoreCase(superClassName))
			{
				out.println(commentFlag + "Extension updating class file: InputFile " + inputFileName + " extending from " + superClassName + " , same super");
				if (removed)
				{
					inputClassGen.update();
					String className = inputJavaClass.getClassName();
					// The class file path comes from the repository's class path so the file
					// overwritten is the one that was loaded.
					String classFilePath = Repository.getRepository().getClassPath().getClassFile(className).getPath();
					File oldClassFile = new File(classFilePath);
					JavaClass changedJavaClass = inputClassGen.getJavaClass();
					changedJavaClass.dump(oldClassFile);
					// Updates the repository cache so later lookups in this run see the saved
					// version.
					Repository.addClass(changedJavaClass);
					out.println(commentFlag + "Extension updating class file undo interface part: saved class " + className + " after removing interface. ");
					return;
				}
			}
			out.println(commentFlag + "Extension updating class file: InputFile " + inputFileName + " extending from " + superClassName);
			// The new superclass must be on the class path; its constructors decide which calls
			// can be redirected.
			JavaClass superJavaClass = Repository.lookupClass(superClassName);
			ClassGen superClassGen = new ClassGen(superJavaClass);
			if (!hasSameInterface)
			{
				if (!inputJavaClass.isInterface())
				{
					// Changing the superclass name alone is not enough: constructors still call
					// the old super constructor, so their bytecode is patched below.
					inputClassGen.setSuperclassName(superJavaClass.getClassName());

					Method[] methods = inputClassGen.getJavaClass().getMethods();
					ConstantPoolGen constantPoolGen = inputClassGen.getConstantPool();

					for (int i = 0; i < methods.length; i++)
					{
						Method method = methods[i];
						String methodName = method.getName();
						// Only constructors are scanned, since each must call a super constructor.
						if (methodName.equalsIgnoreCase("<init>"))
						{
							String signature = method.getSignature();
							byte[] instructions = method.getCode().getCode();
							InstructionList instructionList = new InstructionList(instructions);
							InstructionHandle[] ihS = instructionList.getInstructionHandles();
							boolean isModified = false;
							// Each NEW is paired with its own constructor call; the unpaired
							// INVOKESPECIAL is the super constructor call that gets redirected.
							int newTag = 0;
							// Example: for NEW Foo, INVOKESPECIAL Foo.<init>, INVOKESPECIAL
							// Old.<init>, the count goes 1 then 0, so the third instruction is the
							// one redirected.
							for (int j = 0; j < ihS.length; j++)
							{
								InstructionHandle ih = ihS[j];
								Instruction inst = ih.getInstruction();
								if ((inst instanceof NEW))
								{
									newTag++;
								}
								else if ((inst instanceof INVOKESPECIAL))
								{
									if (newTag > 0)
									{
										newTag--;
									}
									else if (newTag == 0)
									{
										// The constant pool index identifies the target class and
										// signature of the constructor call.
										int methodRefIndex = ((CPInstruction) inst).getIndex();
										INVOKESPECIAL invokeInstruction = new INVOKESPECIAL(methodRefIndex);
										String selectedClassSignature = invokeInstruction.getSignature(constantPoolGen);
										String selectedClassName = invokeInstruction.getClassName(constantPoolGen);
										if (out != null) {
											out.println(commentFlag + " Instruction class name : " + selectedClassName + " Signature: " + selectedClassSignature + " Input class name: " + inputJavaClass.getClassName());
										}
										// The call is redirected only if it targets another class
										// and the new superclass has a constructor with the same
										// signature; otherwise it is left as is.
										if ((selectedClassName != null) && (!selectedClassName.equals(inputJavaClass.getClassName())) && (superClassGen.containsMethod(methodName, selectedClassSignature) != null))
										{
											// A new constant pool reference to the new
											// superclass's constructor replaces the old target.
											ih.setInstruction(new INVOKESPECIAL(constantPoolGen.addMethodref(superJavaClass.getClassName(), methodName, selectedClassSignature)));

											instructionList.update();
											isModified = true;
										}
									}
								}
							}
							if (isModified)
							{
								// The method is rebuilt from the patched instruction list and
								// swapped into the class.
								MethodGen aNewMethodGen = new MethodGen(method, inputJavaClass.getClassName(), constantPoolGen);
								aNewMethodGen.setInstructionList(instructionList);
								inputClassGen.replaceMethod(method, aNewMethodGen.getMethod());
							}
						}
					}
				}
				else
				{
					// An interface has no superclass to change, so the new parent is added as a
					// superinterface.
					inputClassGen.addInterface(superJavaClass.getClassName());
				}
				// Syncs the class generator before the class is produced and written.
				inputClassGen.update();
				// The class path is asked directly: Repository.lookupClassFile closes it after one search.
				String classFilePath = Repository.getRepository().getClassPath().getClassFile(inputJavaClass.getClassName()).getPath();
				File oldClassFile = new File(classFilePath);
				JavaClass changedJavaClass = inputClassGen.getJavaClass();
				// Overwrites the original class file in place; there is no backup.
				changedJavaClass.dump(oldClassFile);
				// Later lookups see the rewritten class, not the one cached before.
				Repository.addClass(changedJavaClass);
				out.println(commentFlag + "Extension update: successful");
			}
			else
			{
				// Already extended through this interface: only interface removals, if any, are
				// saved.
				if (removed)
				{
					inputClassGen.update();
					String className = inputJavaClass.getClassName();
					String classFilePath = Repository.getRepository().getClassPath().getClassFile(className).getPath();
					File oldClassFile = new File(classFilePath);
					JavaClass changedJavaClass = inputClassGen.getJavaClass();
					changedJavaClass.dump(oldClassFile);
					Repository.addClass(changedJavaClass);
					out.println(commentFlag + "Extension updating class file undo interface part: saved class " + className + " after removing interface. ");
				}
				out.println(commentFlag + "Extension update: ignore, already extended from this class/interface");
			}
		}
		catch (Exception e)
		{
			ByteArrayOutputStream trace = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(trace, true));
			out.println(trace.toString());
			// The stack trace goes to out, and the cause itself is rethrown.
			throw e;
		}
	}

	/**
	 * Brings one product's database from the build in its maxvars row to installedVersion, passing
	 * through the release builds in dependencyVersionArr. It scans that array from the end for the
	 * DB's release and upgrades pair by pair from there. Example: ["R1-10","R2-20","R3-30"] with
	 * the DB at "R2-15" runs R2-20 to R3-30, then R3-30 to the target. When the release is not
	 * found, the sorted fallback is used.
	 */
	public void startProcess(Connection con, String productName, String maxvarName, String installedVersion, String[] dependencyVersionArr, String compatibleVersion, String esDir, String maxvarName_branding, String hotfixBuild)
			throws Exception
	{
		String nextBuild = null;
		String maxupgVer = getMAXUPGValue(con, maxvarName);
		String lastBuild = null;
		// Runs only for the base product, which is the one caller passing a compatibility value.
		checkVersionCompatible(productName, maxupgVer, installedVersion, compatibleVersion);
		rememberOldVersion(maxvarName, maxupgVer);
		boolean bFound = false;
		int dependenceStartIndex = 0;
		String maxupgVerRelease = null;

		if ((maxupgVer != null) && (!maxupgVer.equals("")))
		{
			int pos = maxupgVer.indexOf("-");
			if (pos > 0) {
				maxupgVerRelease = maxupgVer.substring(0, pos);
			}
		}
		if ((maxupgVerRelease != null) && (maxupgVerRelease.trim().length() != 0))
		{
			if ((dependencyVersionArr != null) && (dependencyVersionArr.length > 0))
			{
				for (int j = dependencyVersionArr.length - 1; j >= 0; j--)
				{
					int pos = dependencyVersionArr[j].indexOf('-');
					// The prefix keeps its "-", so release "R2" matches "R2-20" but not "R20-5".
					String ini = dependencyVersionArr[j].substring(0, pos + 1);
					if (ini.startsWith(maxupgVerRelease + "-"))
					{
						bFound = true;
						dependenceStartIndex = j;
						break;
					}
				}
			}
		}
		else {
			// No recorded build means a fresh start, so the walk begins at the first entry.
			bFound = true;
		}
		if (bFound) {
			// With a single entry the upgrade goes straight from it to the target build.
			if (dependencyVersionArr.length <= 1)
			{
				startProcess(con, productName, maxvarName, installedVersion, dependencyVersionArr[(dependencyVersionArr.length - 1)], esDir, maxvarName_branding, hotfixBuild);
			}
			else
			{
				for (int j = dependenceStartIndex; (j < dependencyVersionArr.length - 1) && (dependencyVersionArr.length > 1); j++)
				{
					nextBuild = dependencyVersionArr[(j + 1)];
					lastBuild = dependencyVersionArr[j];
					startProcess(con, productName, maxvarName, nextBuild, lastBuild, esDir, maxvarName_branding, hotfixBuild);
				}
				// After the intermediate releases, the last one is upgraded to the target build.
				startProcess(con, productName, maxvarName, installedVersion, dependencyVersionArr[(dependencyVersionArr.length - 1)], esDir, maxvarName_branding, hotfixBuild);
			}
		}

		if (!bFound)
		{
			// The DB already sits on the target release, so only the last entry is used as the
			// starting build.
			if (installedVersion.startsWith(maxupgVerRelease + "-"))
			{
				bFound = true;
			}
			if (bFound) {
				startProcess(con, productName, maxvarName, installedVersion, dependencyVersionArr[(dependencyVersionArr.length - 1)], esDir, maxvarName_branding, hotfixBuild);
			}
		}
		if (!bFound) {
			// Falls back to sorting all known releases and walking upward from the DB's release.
			sortReleasesByVersionAndProcess(con, productName, maxvarName, maxupgVer, installedVersion, dependencyVersionArr, esDir, maxvarName_branding, hotfixBuild);
		}
	}

	/**
	 * Blocks an upgrade across a release gap the compatibility value forbids. Here
	 * installedVersionRelease holds the DB release and compatibleVersionRelease the target
	 * release. Example: "V1100,V1500*V1600" with DB "V1200-5" and target "V1600-10": the right
	 * bound matches the target and 1100 < 1200 < 1500, so it throws.
	 */
	public void checkVersionCompatible(String productName, String maxupgVer, String installedVersion, String compatibleVersion) throws Exception
	{
		if ((compatibleVersion != null) && (compatibleVersion.trim().length() > 0))
		{
			String installedVersionRelease = null;
			if ((maxupgVer != null) && (!maxupgVer.equals("")))
			{
				int pos = maxupgVer.indexOf("-");
				if (pos > 0) {
					installedVersionRelease = maxupgVer.substring(0, pos);
				}
			}
			String compatibleVersionRelease = null;
			if ((installedVersion != null) && (!installedVersion.equals("")))
			{
				int pos = installedVersion.indexOf("-");
				if (pos > 0) {
					compatibleVersionRelease = installedVersion.substring(0, pos);
				}
			}
			// An upgrade within one release is never checked.
			if (!compatibleVersionRelease.equalsIgnoreCase(installedVersionRelease))
			{
				// compatibleVersion has the form "<left>,<excluded>*<right>"
				int startBracket = compatibleVersion.indexOf("*");
				String allVersion = null;
				String rightBound = null;
				if (startBracket > -1)
				{
					allVersion = compatibleVersion.substring(0, startBracket);
					rightBound = compatibleVersion.substring(startBracket + 1);
				}
				String leftBound = null;
				String mustExcludeVersion = null;
				int endBracket = allVersion.indexOf(",");
				if (endBracket > -1)
				{
					leftBound = allVersion.substring(0, endBracket);
					mustExcludeVersion = allVersion.substring(endBracket + 1);
				}
				if ((leftBound != null) && (mustExcludeVersion != null) && (rightBound != null) && (installedVersionRelease != null) && (compatibleVersionRelease != null) && (rightBound.equalsIgnoreCase(compatibleVersionRelease)) && (!compatibleVersionRelease.equalsIgnoreCase(installedVersionRelease)) && (!rightBound.equalsIgnoreCase(installedVersionRelease)))
				{
					// The leading letter is dropped so the remaining digits can be compared one by
					// one.
					leftBound = leftBound.substring(1);
					mustExcludeVersion = mustExcludeVersion.substring(1);
					installedVersionRelease = installedVersionRelease.substring(1);
					rightBound = rightBound.substring(1);

					int[] varleftBound = getIndividualVersionChar(leftBound);
					int[] varMustExculdeVersion = getIndividualVersionChar(mustExcludeVersion);
					int[] varInstalledVersionRealease = getIndividualVersionChar(installedVersionRelease);

					boolean isLefter2Installed = compareVersionChar(varleftBound, varInstalledVersionRealease);
					boolean isMid2Inatalled = compareVersionChar(varInstalledVersionRealease, varMustExculdeVersion);
					// Throws only when the DB release lies strictly between the left bound and the
					// excluded release.
					if ((isLefter2Installed) && (isMid2Inatalled))
					{
						out.println(commentFlag + "Product:" + productName + " Updatedb stops for version incompatibility. Can't update database from " + maxupgVer + " to " + installedVersion);

						throw new Exception("Product:" + productName + " Updatedb stops for version incompatibility. Can't update database from " + maxupgVer + " to " + installedVersion);
					}
				}
			}
		}
	}

	/**
	 * Turns a digit string into four numbers: "1200" gives [1,2,0,0]; for five or more characters
	 * the last slot holds everything from index 3, so "12010" gives [1,2,0,10]. Letters give their
	 * Character.getNumericValue.
	 */
	private int[] getIndividualVersionChar(String version)
			throws Exception
	{
		int[] versionchar = new int[4];

		char[] vch = version.toCharArray();

		for (int i = 0; i < vch.length; i++)
		{
			char ch = vch[i];

			if (i > 3)
			{
				String data = version.substring(3);
				versionchar[3] = new Integer(data).intValue();
			}
			else
			{
				versionchar[i] = Character.getNumericValue(ch);
			}
		}
		return versionchar;
	}

	/**
	 * Sorts releases in ascending order by swapping whenever a later entry is not greater:
	 * ["3","1","2"] becomes ["1","2","3"].
	 */
	private List<String> sortReleases(List<String> unsorted)
			throws Exception
	{
		String[] versionStringArray = new String[unsorted.size()];
		for (int k = 0; k < unsorted.size(); k++) {
			versionStringArray[k] = unsorted.get(k);
		}
		for (int i = 0; i < versionStringArray.length; i++)
		{
			String tmp = "";
			for (int j = i + 1; j < versionStringArray.length; j++)
			{
				int[] compFirst = getIndividualVersionChar(versionStringArray[i]);
				int[] compTo = getIndividualVersionChar(versionStringArray[j]);
				boolean isBigger = compareVersionChar(compFirst, compTo);
				if (!isBigger)
				{
					tmp = versionStringArray[i];
					versionStringArray[i] = versionStringArray[j];
					versionStringArray[j] = tmp;
				}
			}
		}
		return Arrays.asList(versionStringArray);
	}

	/**
	 * True only when the second version is greater at the first position where they differ; equal
	 * versions give false, so [1,2,0,0] against [1,3,0,0] gives true.
	 */
	private boolean compareVersionChar(int[] versionFirst, int[] versionChar2)
			throws Exception
	{
		boolean isVersion2 = false;

		for (int n = 0; n < 4; n++)
		{
			int ch1 = versionFirst[n];
			int ch2 = versionChar2[n];
			if (ch2 > ch1)
			{
				isVersion2 = true;
				break;
			}
			if (ch2 < ch1)
			{
				isVersion2 = false;
				break;
			}
		}
		return isVersion2;
	}

	/**
	 * Collects the DB release, the target release and every dependency release, maps each to its
	 * full build, sorts them ascending and upgrades pairwise from the DB's release. Example: DB
	 * "R2-5", target "R4-9", dependencies "R1-1","R3-3" run R2-5 to R3-3, then R3-3 to R4-9.
	 */
	public void sortReleasesByVersionAndProcess(Connection con, String productName, String maxvarName, String maxupgVer, String installedVersion, String[] dependencyVersionArr, String esDir, String maxvarName_branding, String hotfixBuild)
			throws Exception
	{
		List<String> dbVersionList = new ArrayList();
		String maxupgVerRelease = null;
		HashMap<String, String> versionMap = new HashMap();
		if ((maxupgVer != null) && (!maxupgVer.equals("")))
		{
			int pos = maxupgVer.indexOf("-");
			if (pos > 0) {
				maxupgVerRelease = maxupgVer.substring(0, pos);
			}
		}
		dbVersionList.add(maxupgVerRelease.toUpperCase());
		versionMap.put(maxupgVerRelease.toUpperCase(), maxupgVer);
		String installedVersionRelease = null;
		int pos = installedVersion.indexOf("-");
		if (pos > 0)
		{
			installedVersionRelease = installedVersion.substring(0, pos);
			dbVersionList.add(installedVersionRelease.toUpperCase());
			versionMap.put(installedVersionRelease.toUpperCase(), installedVersion);
		}
		for (int i = 0; i < dependencyVersionArr.length; i++)
		{
			String curEntry = dependencyVersionArr[i];
			if ((curEntry != null) && (curEntry.trim().length() > 0))
			{
				int posCur = curEntry.indexOf("-");
				if (posCur > 0)
				{
					String curRelease = curEntry.substring(0, posCur);
					dbVersionList.add(curRelease.toUpperCase());
					// A release listed twice keeps the build put last.
					versionMap.put(curRelease.toUpperCase(), curEntry);
				}
			}
		}
		List<String> sortedDbVersionList = sortReleases(dbVersionList);
		if (sortedDbVersionList.size() > 0)
		{
			boolean bFound = false;
			int indexStart = 0;
			for (int i = sortedDbVersionList.size() - 1; i >= 0; i--)
			{
				// Scanning from the end picks the highest sorted release starting with the DB's
				// release.
				if (sortedDbVersionList.get(i).startsWith(maxupgVerRelease))
				{
					bFound = true;
					indexStart = i;
					break;
				}
			}
			if (bFound)
			{
				String nextRelease = null;
				String lastRelease = null;
				for (int j = indexStart; (j < sortedDbVersionList.size() - 1) && (sortedDbVersionList.size() > 1); j++)
				{
					nextRelease = sortedDbVersionList.get(j + 1);
					lastRelease = sortedDbVersionList.get(j);
					startProcess(con, productName, maxvarName, versionMap.get(nextRelease), versionMap.get(lastRelease), esDir, maxvarName_branding, hotfixBuild);
				}
			}
			else
			{
				out.println(commentFlag + "Product:" + productName + " Updatedb returns from sort release without updating database. ");
			}
		}
	}

	/**
	 * Upgrades one product across one step: from build maxupgVer (last release) to
	 * installedVersion. It seeds the maxvars row when missing and then runs scripts for the
	 * release the DB is on. Example: DB "R2-3", last "R2-8", target "R3-5" runs R2 scripts 4 to 8,
	 * sets the row to "R3-0", commits, then runs R3 scripts 1 to 5.
	 */
	public void startProcess(Connection con, String productName, String maxvarName, String installedVersion, String maxupgVer, String esDir, String maxvarName_branding, String hotfixBuild)
			throws Exception
	{
		String maxvarNameVer = getMAXUPGValue(con, maxvarName);
		String maxvarName_brandingVer = getMAXUPGValue(con, maxvarName_branding);
		String message = "Product: " + productName + ", Last release database version:" + maxupgVer + ", Next release dabatabase version:" + installedVersion + ", " + maxvarName + ":" + maxvarNameVer;

		if ((hotfixBuild != null) && (hotfixBuild.trim().length() > 0)) {
			message = message + "," + "Current release Hotfix DB build: " + hotfixBuild;
		}
		if ((maxvarName_brandingVer != null) && (maxvarName_brandingVer.trim().length() > 0)) {
			message = message + ", " + maxvarName_branding + ":" + maxvarName_brandingVer;
		}
		out.println(commentFlag + message);

		rememberOldVersion(maxvarName, maxvarNameVer);
		String dbBrandingRelease = null;
		int dbBrandingReleaseValue = 0;
		String installedRelease = null;
		int installedReleaseValue = 0;
		int pos = installedVersion.indexOf("-");
		if (pos > 0)
		{
			installedRelease = installedVersion.substring(0, pos);
			// The part after the "-" must be an integer, for example "R3-0045" gives 45.
			installedReleaseValue = new Integer(installedVersion.substring(pos + 1)).intValue();
		}
		String maxupgRelease = null;
		int maxupgReleaseValue = 0;
		int pos1 = maxupgVer.indexOf("-");
		if (pos1 > 0)
		{
			maxupgRelease = maxupgVer.substring(0, pos1);
			maxupgReleaseValue = new Integer(maxupgVer.substring(pos1 + 1)).intValue();
		}
		if ((installedRelease == null) || (installedRelease.trim().length() == 0) || (maxupgRelease == null) || (maxupgRelease.trim().length() == 0))
		{
			this.errorTxt = "Cannot run database script update.\r\nPlease check the values specified for Last release DB build and Current release DB build.";

			System.out.println(this.errorTxt);
			throw new Exception(this.errorTxt);
		}
		// No maxvars row yet: the starting build is derived from the scripts on disk and stored.
		if (maxvarNameVer == null)
		{
			String headScriptsDirPath = getRootDirectory() + File.separator + this.inDir + File.separator + esDir;

			File esDirObj = new File(headScriptsDirPath);
			if (!esDirObj.isDirectory())
			{
				this.errorTxt = ("Cannot run database script update.\r\nScript directory for product " + productName + " does not exist.");

				System.out.println(this.errorTxt);
				throw new Exception(this.errorTxt);
			}
			// Lists the files whose names the filter matches for the last release.
			String[] releaeScriptsFiles = esDirObj.list(new BasicFileNameFilter(this, maxupgRelease));
			if ((releaeScriptsFiles != null) && (releaeScriptsFiles.length > 0))
			{
				String fileName = null;
				String scriptNumber = null;
				int lowestScriptNumber = 0;

				// Find the lowest script number of the last release
				for (int i = 0; i < releaeScriptsFiles.length; i++)
				{
					int intValue = 0;
					fileName = releaeScriptsFiles[i];
					if (fileName == null) {
						continue;
					}
					int positionOfUnderScore = fileName.indexOf("_");
					int positionOfDot = fileName.indexOf(".");
					// The script number is the text between the first "_" and the first ".", so
					// "R2_05.sql" gives 5.
					scriptNumber = fileName.substring(positionOfUnderScore + 1, positionOfDot);
					if (scriptNumber != null)
					{
						intValue = new Integer(scriptNumber).intValue();
						// Zero marks "none yet"; with numbers 7, 3 and 9 the lowest is 3.
						if (intValue < lowestScriptNumber) {
							lowestScriptNumber = intValue;
						} else if (lowestScriptNumber == 0) {
							lowestScriptNumber = intValue;
						}
					}
				}
				if (lowestScriptNumber > 0)
				{
					// One below the lowest script, so runScripts (which starts at start+1) runs it
					// first: lowest 3 stores "R2-2".
					maxvarNameVer = maxupgRelease + "-" + (lowestScriptNumber - 1);

					insertMaxupg(con, maxvarNameVer, maxvarName);
				}
			}
			else
			{
				// With no last-release scripts the target release starts at script 0, stored only
				// if the folder has any entries.
				maxvarNameVer = installedRelease + "-" + 0;

				String[] dirEntries = esDirObj.list();
				if ((dirEntries != null) && (dirEntries.length > 0)) {
					insertMaxupg(con, maxvarNameVer, maxvarName);
				}
			}
		}
		int pos3 = maxvarNameVer.indexOf("-");
		if (pos3 > 0)
		{
			dbBrandingRelease = maxvarNameVer.substring(0, pos3);
			dbBrandingReleaseValue = new Integer(maxvarNameVer.substring(pos3 + 1)).intValue();
		}
		String message2 = maxvarName + ": " + maxvarNameVer + ", Current release DB build: " + installedVersion + ", Last release DB build: " + maxupgVer;

		if ((hotfixBuild != null) && (hotfixBuild.trim().length() > 0)) {
			message2 = message2 + "," + "Current release Hotfix DB build: " + hotfixBuild;
		}
		System.out.println(message2);
		if ((dbBrandingRelease != null) && (dbBrandingRelease.trim().length() != 0))
		{
			// The DB must be on the target release or the last release; any other release stops
			// the upgrade.
			if ((!installedRelease.equalsIgnoreCase(dbBrandingRelease)) && (!maxupgRelease.equalsIgnoreCase(dbBrandingRelease)))
			{
				this.errorTxt = "Cannot run database script update.\r\nDB version is not same as either Last release DB build or Current release DB build.";

				System.out.println(this.errorTxt);
				throw new Exception(this.errorTxt);
			}
			// Runs the release's "<release>_props" file, when present, before its scripts.
			loadProperty(con, esDir, installedRelease);
			if (installedRelease.equalsIgnoreCase(dbBrandingRelease))
			{
				// Scripts run only when the target number is higher; equal numbers mean nothing to
				// do.
				if (installedReleaseValue > dbBrandingReleaseValue)
				{
					System.out.println("Database script  update in progress, please wait..........");
					System.out.println("Current version :" + maxvarNameVer);
					System.out.println("Updating To     :" + installedVersion);
					int minorStartVersion = dbBrandingReleaseValue;

					int minorFinalVersion = installedReleaseValue;
					try
					{
						setupLogfile();
						out.println(this.commentFlag + "Product: " + productName + " script updatedb process starts...");

						runScripts(productName, minorStartVersion, minorFinalVersion, installedRelease, con, maxvarName, esDir);

						out.println(this.commentFlag + "Product: " + productName + " script updatedb process ends...");

						System.out.println("Script Update complete: Successful");
					}
					catch (Exception e)
					{
						System.out.println("Script Update complete: Error");
						this.errorTxt = ("DATABASE SCRIPT UPDATE COMPLETED WITH ERROR. " + e.getMessage());

						setupLogfile();
						ByteArrayOutputStream trace = new ByteArrayOutputStream();
						e.printStackTrace(new PrintWriter(trace, true));
						out.println(trace.toString());

						// The marker closes the error block opened with BEGINUPDATEDBERROR in
						// runScripts.
						out.println(this.commentFlag + "ENDUPDATEDBERROR");
						throw new Exception(this.errorTxt);
					}
				}
				else if (installedReleaseValue < dbBrandingReleaseValue)
				{
					this.errorTxt = "Cannot run database script update.\r\nInstalled database is newer than current release database.";

					System.out.println(this.errorTxt);
					throw new Exception(this.errorTxt);
				}
			}
			else if (maxupgRelease.equalsIgnoreCase(dbBrandingRelease))
			{
				// A DB ahead of the last release's final script cannot be matched to a script
				// range.
				if (dbBrandingReleaseValue > maxupgReleaseValue)
				{
					this.errorTxt = "Cannot run database script update.\r\nInstalled database is newer than last release database. Please contact system administrator.";

					System.out.println(this.errorTxt);
					throw new Exception(this.errorTxt);
				}
				System.out.println("Database update in progress, please wait..........");
				System.out.println("Current version :" + maxvarNameVer);
				System.out.println("Updating To     :" + installedVersion);
				int minorStartVersion = dbBrandingReleaseValue;

				int minorFinalVersion = maxupgReleaseValue;
				try
				{
					setupLogfile();
					out.println(this.commentFlag + "Product: " + productName + " script updatedb process starts...");

					runScripts(productName, minorStartVersion, minorFinalVersion, maxupgRelease, con, maxvarName, esDir);

					// After the last release's scripts, the row is moved to script 0 of the target
					// release so its scripts start at 1.
					String intermediaValue = installedRelease + "-" + 0;
					updateMaxvarUpg(con, intermediaValue, maxvarName);
					// Committed before the target release's scripts begin, so a later failure
					// keeps the release change.
					con.commit();

					runScripts(productName, 0, installedReleaseValue, installedRelease, con, maxvarName, esDir);

					System.out.println("Script Update complete: Successful");
					out.println(this.commentFlag + "Product: " + productName + " script updatedb process ends...");
				}
				catch (Exception e)
				{
					System.out.println("Script Update complete: Error");
					this.errorTxt = ("DATABASE Script UPDATE COMPLETED WITH ERROR. CHECK ERRORS IN UPDATE LOG FILE -" + this.outfile + "\r\n" + e.getMessage());

					setupLogfile();
					ByteArrayOutputStream trace = new ByteArrayOutputStream();
					e.printStackTrace(new PrintWriter(trace, true));
					out.println(trace.toString());
					throw new Exception(this.errorTxt);
				}
			}
			else
			{
				System.out.println("Script updates stops without any update to the database.");
			}
		}
		else
		{
			this.errorTxt = "Cannot run database script update.\r\nPlease check the values specified for DB version.";

			System.out.println(this.errorTxt);
			throw new Exception(this.errorTxt);
		}
	}



	/**
	 * Creates database connection, registers the Driver Class
	 * 
	 * @exception Exception
	 *                thrown for all errors encountered
	 */
	public Connection getConnection() throws Exception {
		// Registers the driver named in the properties, then opens the connection through
		// DBConnect with the URL, user, password and schema owner property.
		Connection connection = null;

		try {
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
	public void runScripts(String productName, int startNum, int endNum,
			String preface, Connection connection, String maxvarstr,
			String fileFolder) throws Exception {
		// Runs scripts startNum+1 through endNum named "<preface>_NN" (two digits below 10, so i=7
		// gives "R1_07" and i=12 "R1_12"). A class psdi.<folder>.<inDir>.<name> is preferred over
		// a file. Before each script the maxvars row is locked and read: scripts at or below its
		// number are skipped and reaching endNum stops. After each success the row is set to
		// "<preface>-<i>" and committed, so a failure leaves earlier scripts recorded.
		int versionN = 0;
		boolean refreshMXCONFIG = true;
		DatabaseConnection databaseConnection = DatabaseConnectionFactory
				.getDatabaseConnection(connection);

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
				fileType = CLASSFILE;
			} catch (ClassNotFoundException e) {
				try {
					// Missing files end in the branch below: the build test stops quietly,
					// otherwise it is an error.
					fileType = getFileType(databaseConnection, scriptName,
							fileFolder);
					is = getScriptFileStream(databaseConnection, scriptName,
							fileType, fileFolder);
				} catch (Exception e2) {
					if (forBuildTest) {
						System.out.println("Test ends at script " + (i - 1));
						return;
					} else {
						out.println(commentFlag + "BEGINUPDATEDBERROR");
						out.println(commentFlag + "Product: " + productName);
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
				String varValue = getMaxvarUpgForUpdate(databaseConnection,
						maxvarstr);
				// The stored value may carry text after a space, which is dropped before parsing.
				int n = varValue.indexOf(' ');
				if (n > 0) {
					varValue = varValue.substring(0, n);
				}

				// The number after the "-", for example "R1-5" gives 5.
				versionN = new Integer(varValue.substring(varValue.indexOf("-") + 1))
						.intValue();
				
				if ( versionN == endNum ){
					databaseConnection.commit();
					return;
				}
				
				// With the row at 5, script 5 is skipped and 6 runs; names starting with "HF"
				// always run.
				if ((versionN < i) || scriptName.startsWith("HF")){
					oldVer = preface + "-" + i;
				} else {
					databaseConnection.commit();
					continue;
				}

				// beginning to run the upgrade class or scipt file
				if (fileType == SQLFILE || fileType == ORAFILE || fileType == SQSFILE
						|| fileType == DB2FILE) {
					runScriptFileInfo(out, commentFlag, installMode,
							databaseConnection, is, scriptName);
				} else if (fileType == CLASSFILE) {
					runScriptClass(databaseConnection, dbchangeClass, out);
				} else if (fileType == MXSFILE) {
					runMxsFileInfo(databaseConnection, is, out, scriptName);
				} else if (fileType == MSGFILE) {
					runMsgFileInfo(databaseConnection, is, out, scriptName);
				} else if (fileType == DBCFILE) {
					runDbcFileInfo(databaseConnection, scriptName, fileFolder);
				} else {
					return;
				}

				// Runs once per call, after the first script that succeeds.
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
				out.println(commentFlag + "Product: " + productName);
				System.out.println("Error running file: " + scriptName);
				out.println(commentFlag + "Error running file: " + scriptName);
				String fileExt = "";
				switch (fileType) {
				case SQLFILE:
					fileExt = ".sql";
					break;
				case ORAFILE:
					fileExt = ".ora";
					break;
				case SQSFILE:
					fileExt = ".sqs";
					break;
				case MXSFILE:
					fileExt = ".mxs";
					break;
				case CLASSFILE:
					fileExt = ".class";
					break;
				case MSGFILE:
					fileExt = ".msg";
					break;
				case DB2FILE:
					fileExt = ".db2";
					break;
				case DBCFILE:
					fileExt = ".dbc";
					break;
				}
				out.println(commentFlag + "UPDATEDBFILE:" + scriptName + fileExt);
				out.println(commentFlag + "Script: Error");

				// try to roll back the most recent upgrade script
				try {
					// Only the current script is rolled back; earlier ones were already committed.
					if (databaseConnection != null)
						databaseConnection.rollback();
				} catch (Exception e2) {
				}

				// the build test logs the error and goes on with the next
				// script; otherwise the exception is thrown again.
				if (forBuildTest) {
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
			} finally {
				// The stream is closed after every script, whatever the outcome.
				if (is != null)
					is.close();
			}
		}
	}

	/**
	 * Reads the whole script text, returns on blank text, parses it into a Script and runs it
	 * through ScriptRun with the shared logger; the out parameter is used for the header lines.
	 */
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

	/**
	 * Looks in root/inDir/<folder> for the first existing file in this order: .sql, .dbc, the
	 * database-specific one (.ora, .sqs or .db2), .mxs, .msg; returns 0 when none exists. With
	 * both R1_03.sql and R1_03.ora present, the .sql wins.
	 */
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
			if (tmpFile.exists()) {
				return SQLFILE;
			} else
				tmpFile = null;

			testFileName = scriptName + ".dbc";
			tmpFile = new File(dbIndDir + File.separator + testFileName);
			if (tmpFile.exists()) {
				return DBCFILE;
			} else
				tmpFile = null;

			// not found.. look for db dependent file name, check db type
			int dbInd = 0;
			try {
				// The database type is read from the connection's product name.
				String dbName = connection.getMetaData()
						.getDatabaseProductName().toUpperCase();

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
					return ORAFILE;
				} else
					tmpFile = null;
			} else if (dbInd == 2) {
				testFileName = scriptName + ".sqs";
				tmpFile = new File(dbIndDir + File.separator + testFileName);
				if (tmpFile.exists()) {
					return SQSFILE;
				} else
					tmpFile = null;
			} else if (dbInd == 3) {
				testFileName = scriptName + ".db2";
				tmpFile = new File(dbIndDir + File.separator + testFileName);
				if (tmpFile.exists()) {
					return DB2FILE;
				} else
					tmpFile = null;
			}

			// not found, lastly check for .mxs file (screens changes)
			testFileName = scriptName + ".mxs";
			tmpFile = new File(dbIndDir + File.separator + testFileName);
			if (tmpFile.exists()) {
				return MXSFILE;
			} else
				tmpFile = null;

			// Finally, check for MessageLoader files
			testFileName = scriptName + ".msg";
			tmpFile = new File(dbIndDir + File.separator + testFileName);
			if (tmpFile.exists()) {
				return MSGFILE;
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
			// A script class is expected to do its work in a (Connection, HashMap, PrintStream)
			// constructor; classes with only a Connection constructor are accepted through the
			// fallback below.
			Class[] paramTypes = new Class[3]; 
			Object[] args = new Object[3];
			
			paramTypes[0] = Class.forName("java.sql.Connection");
			paramTypes[1] = Class.forName("java.util.HashMap");
			paramTypes[2] = Class.forName("java.io.PrintStream");
			
			args[0] = connection;
			
			if ( db2TextScript ){
				// The shared params map is cloned so "-z" can be swapped for the two DB2 streams
				// without changing it for later scripts.
				HashMap<String,Object> tmpParams = (HashMap<String, Object>) params.clone();
				
				tmpParams.remove("-z");
				tmpParams.put("-z1",db2TextOut);
				tmpParams.put("-z2",db2TextOut2);
				args[1] = tmpParams;
			}else{
				args[1] = params;
			}
			args[2] = scriptOut;
			
			try {
				// The constructor itself performs the change; no method is called afterwards.
				dbchangeClass.getConstructor(paramTypes).newInstance(args);
			} catch (NoSuchMethodException e) {
				dbchangeClass.getConstructor(Class.forName("java.sql.Connection")).newInstance(connection);
			}
			
		} catch (Exception e) {
			// Only the target's (or, when the class could not be made, the error's own) message
			// is rethrown, so the full trace is written to the log first.
			Throwable thrown = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;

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
		// Delegates to MXApplyTransactions, which writes its own output to outStream.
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
			// Turns on SQL logging in MessageLoader before the messages are written.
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

		// The .dbc file is read from root/inDir/<folder>/<name>.dbc.
		String rootDirName = getRootDirectory();
		String dbcFileName = rootDirName + File.separator + inDir
				+ File.separator + fileFolder + File.separator + testFileName
				+ ".dbc";

		runDbcScript(connection, installMode, dbcFileName);
	}

	public void runDbcScript(Connection connection, boolean install,
			String dbcFileName) throws Exception {
		
		// Runs a .dbc file through ScriptRun with the shared logger, resuming from its last good
		// line via Utility.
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

		// The name passed in already ends in ".xml".
		String rootDirName = getRootDirectory();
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
		// Starts from the class path root URL, drops the leading character, decodes only "%20",
		// then on paths with "/" adds a leading separator and removes a trailing one: on Unix
		// "/opt/app/classes/" gives "/opt/app/classes". Falls back to user.dir when there is no
		// class path root.
		String rootDirName = null;
		try {
			// first get the class path root
			URL url = getClass().getResource("/");
			if (url != null) {
				String urlFile = url.getFile().replaceAll("%20", " ");
				if (urlFile != null && urlFile.length() > 1) {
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
		// Finds propfile on the class path and returns its directory:
		// "/opt/app/props/x.properties" gives "/opt/app/props"; returns null when the file is not
		// on the class path.
		String rootDirName = null;
		try {
			// first locate the properties file
			URL url = getClass().getResource("/" + propfile);
			if (url != null) {
				rootDirName = url.getPath().replaceAll("%20", " ");
			}
			if (rootDirName != null) {
				int nameIndex = rootDirName.lastIndexOf(propfile);
				if (nameIndex > 0) {
					rootDirName = rootDirName.substring(0, (nameIndex - 1));
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return rootDirName;
	}

	/* Prepare the logfile */
	public void setupLogfile() throws FileNotFoundException {
		// Does nothing while out is set, so repeated calls reuse one log; the first call creates
		// the logger, writing script output to out and warnings to outdir/"Warnings"+outfile.
		if (out == null) {
			out = ScriptFileUtility.openLogFile(outdir, outfile);
			
			logger = new TaggedLogger();
			LoggerSetup.scriptOutput(logger, out);
			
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
	 * @param scriptName
	 *            is the script name without extension
	 * @param fileType
	 *            is the file type as returned by getFileType
	 * @param sFileFolder
	 *            is the folder of upgrade scripts
	 */
	private InputStream getScriptFileStream(Connection conn, String scriptName,
			int fileType, String sFileFolder) throws Exception {
		// Opens the script file for the given type; the caller owns the stream and closes it.
		String fileName = null;

		if (fileType == SQLFILE)
			fileName = scriptName + ".sql";
		else if (fileType == ORAFILE)
			fileName = scriptName + ".ora";
		else if (fileType == SQSFILE)
			fileName = scriptName + ".sqs";
		else if (fileType == DB2FILE)
			fileName = scriptName + ".db2";
		else if (fileType == MXSFILE)
			fileName = scriptName + ".mxs";
		else if (fileType == MSGFILE)
			fileName = scriptName + ".msg";
		else if (fileType == DBCFILE)
			fileName = scriptName + ".dbc";

		String rootDirName = getRootDirectory();

		// default is dir for db independent
		String dbIndDir = rootDirName + File.separator + inDir + File.separator
				+ sFileFolder;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dbIndDir + File.separator + fileName);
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
		// FOR UPDATE locks the maxvars row until the caller commits or rolls back; runScripts does
		// one of these for every script. Returns the last matching value or null.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String varValue = null;

		try {
			if (conn != null) {
				stmt = conn.prepareStatement(
						"select varvalue from maxvars where varname = ? FOR UPDATE",
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				stmt.setString(1, versionStr);
				rs = stmt.executeQuery();
				while (rs.next())
					varValue = rs.getString("varvalue");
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

		return varValue;
	}

	/**
	 * Private method to rebuild the autoselect views.
	 */
	private void adjustViews(Connection db, Util util) throws Exception {
		// Rebuilds each autoselect view whose metadata util reports as changed; failed DROP
		// statements are ignored because the view may be absent, any other failure is thrown, and
		// the final commit's failure is ignored.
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
				// An empty list means the view needs no change.
				if (!stmts.isEmpty()) {
					stmts = util.buildCreateViewStatement(util.getObjectMeta(
							viewName, true, true, false, true, false, false,
							true).get(viewName.toUpperCase()), false, true);
					for (int i = 0; i < stmts.size(); i++) {
						String sql = stmts.get(i);
						try {
							doSql(db, sql);
						} catch (Exception e) {
							if (!sql.toUpperCase().startsWith("DROP "))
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
	 * @param maxvarName
	 *            is the maxvar name to update
	 */
	private int updateMaxvarUpg(Connection conn, String newUpg,
			String maxvarName) throws Exception {
		// Writes a literal copy of the update to the logger, then runs the bound update; it does
		// not commit, and returns the number of rows changed, 0 when the row is missing.
		PreparedStatement ps = null;
		int count = 0;
		StringBuffer query = new StringBuffer();
		
		try {
			if (conn != null) {
				// statement text written to the script log
				query.append("update maxvars ");
				query.append(" set varvalue = '");
				query.append(newUpg);
				query.append("' where varname = '" + maxvarName + "'");
				
				ps = conn.prepareStatement("update maxvars  set varvalue = ? where varname = ?");
				ps.setString(1, newUpg);
				ps.setString(2, maxvarName);
				
				logger.log(COMMENT.tag(), new Object[] { "updateMaxvarUpg: " });
				logger.log(COMMENT.tag(), new Object[] { query.toString() });
				logger.log(COMMENT.tag(), new Object[] { this.sqlTerm });
				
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

	/**
	 * Keeps the first value read for each maxvars name only until a later call for the same name
	 * replaces it.
	 */
	private void rememberOldVersion(String maxvarName, String oldVer) {
		versionValues.put(maxvarName, oldVer);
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
		// Returns the maxvars value for the name with any text after the first space removed,
		// "R1-12 note" giving "R1-12", or null when no row exists; on error it rolls back and
		// rethrows.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String varValue = null;

		try {
			if (conn != null) {
				stmt = conn.prepareStatement("select varvalue from maxvars where varname = ?");
				stmt.setString(1, releaseNo);
				rs = stmt.executeQuery();
				while (rs.next()) {
					// the value may carry a description after a space
					varValue = rs.getString("varvalue");
					int n = varValue.indexOf(' ');
					if (n > 0) {
						varValue = varValue.substring(0, n);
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

		return varValue;
	}

	public void updateDM(Connection connection) throws Exception {
		// Runs the single statement util builds for this step.
		doSql(connection, util.updateDMSource());
	}

	/**
	 * The main method for running the UpdateDB script
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String args[]) {
		// Each argument is a two-character key followed by its value, so "-fmy.props" gives "-f"
		// and "my.props"; "-help" shows usage because its key is "-h". Steps run in a fixed order
		// and any exception exits with status 1.
		Connection dBConn = null;

		try {
			for (int i = 0; i < args.length; i++) {
				// An argument shorter than two characters throws here and ends the program with
				// status 1.
				String key = args[i].substring(0, 2);
				String value = args[i].substring(2);
				if (value == null || value.length() <= 0)
					value = "";

				if (key.equalsIgnoreCase("-h") || key.equalsIgnoreCase("-help")) {
					System.out
							.println("Usage : -f<properties filename> -d<output directory> -o<output filename> -a<db alias> -u<username> -p<password>  -h<help>  -n<input directory> -w<class directory> -z<db2text output> -v<customer xml check> -r<install properties run>\n");
					System.exit(0);
				}

				// A repeated flag keeps its last value.
				params.put(key.toLowerCase(), value);
			}

			UpdateDB updateDB = new UpdateDB();
			
			updateDB.setup(params);
			updateDB.setupLogfile();
			
			try {
				dBConn = updateDB.getConnection();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Error getting connection from the database.");
				System.exit(1);
			}

			updateDB.util = new Util(dBConn, null, null);
			if (updateDB.util.dbIn == 2) {
				// SQL Server logs use "go" as the statement terminator.
				updateDB.sqlTerm = "go";
			}

			// The upgrade refuses to run while the application server is up.
			if (updateDB.util.mxServerIsUp(null) == true) {
				System.out
						.println("MXServer is running.  It must be down to run UpdateDB.");
				System.exit(1);
			}

			updateDB.checkPendingConfiguration();
			
			if (updateDB.forBuildTest == false) {
				ReportLabelLoader loader = new ReportLabelLoader();
				// Report labels are loaded from three levels above the properties directory.
				loader.setMaximoRootFolderName(updateDB.getMaximoRootDirectory() + ""
						+ File.separator + ".." + File.separator + ".." + File.separator + "..");
				loader.load();
			}
			
			updateDB.loadScriptInfo(dBConn);
			
			updateDB.fixEAudit(dBConn);
			updateDB.updateDM(dBConn);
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
		// Reached only when no exception occurred.
		System.exit(0);
	}
	
	/**
	 * Runs EAuditFix with its own log file in outdir, closing that log even on failure, then
	 * prints how many columns it added.
	 */
	private void fixEAudit(Connection connection) throws Exception{
		System.out.println("Running EAuditFix to check for missing column in Audit tables.");
		EAuditFix eAuditFix = new EAuditFix();
		eAuditFix.setPropfile(this.propfile);
		eAuditFix.setPropDir(this.propdir);		
		eAuditFix.setOutdir(this.outdir);
		String logFileName = eAuditFix.generateOutputFileName();
		File logFile = new File(eAuditFix.getOutdir(), logFileName);
		FileOutputStream outStream  = new FileOutputStream(logFile);
		OutputStream outBufferedStream = new BufferedOutputStream(outStream);
		TaggedLogger outLogger = eAuditFix.getLogger();
		LoggerSetup.scriptOutput(outLogger,new PrintStream(outBufferedStream));
		eAuditFix.setConnection(connection);
		/*
		 * Make it do the work
		 */
		try {
			eAuditFix.checkAndRepair();
		} finally {
			/*
			 * Close the log and the output stream
			 */
			eAuditFix.getLogger().close();
			outBufferedStream.close();
		}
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


	/**
	 * during upgrade, prevent running if there are pending configuration changes (maxobjectcfg and/or maxsysindexes).
	 */
	private void checkPendingConfiguration() throws Exception {
		// Exits with status 1 rather than throwing, so callers never see this failure.
		if (util.rowFound("select * from maxobjectcfg where changed != 'N'") 
				|| util.rowFound("select * from maxsysindexes where changed != 'N'")) 
		{
			System.out.println("There are pending configuration changes that must first be applied or discarded using Database Configuration. Updatedb can be run only when there are no pending configuration changes.");
			System.exit(1);
		}
    
	}
	/**
	 * Check and set parameters
	 * @param params
	 * @throws Exception
	 */
	public void setup(HashMap<String, String> params) throws Exception
	{
		String paramName = null;
		String paramValue = null;

		// HashMap order is arbitrary, so flags do not depend on their order on the command line.
		for (Iterator<String> i = params.keySet().iterator() ;i.hasNext();)
		{
			paramName = i.next();
			paramValue = params.get(paramName);

			if (paramName.equalsIgnoreCase("-b"))
			{
				System.out.println("This is for internal db build test...");
				forBuildTest = true;
			}
			else if (paramName.equalsIgnoreCase("-f"))
			{
				// Flags that take a value reject an empty one; -b, -z and -j need none, and -v and
				// -r act only on "1".
				if (paramValue.equals("")) 
				{
					throw new Exception("-f parameter was specified but no properties filename was provided.");
				}
				propfile = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-n"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-n parameter was specified but no input subdirectory was specified.");
				}
				inDir = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-k"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-k parameter was specified but no properties directory was provided.");
				}
				propdir = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-o"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-o parameter was specified but no output filename was provided.");
				}
				outfile = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-d"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-d parameter was specified but no directory path was provided.");
				}
				outdir = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-u"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-u parameter was specified but no username was provided.");
				}
				user = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-p"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-p parameter was specified but no password was provided.");
				}
				password = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-a"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-a parameter was specified but no database alias was provided.");
				}
				dbUrl = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-w"))
			{
				if (paramValue.equals("")) 
				{
					throw new Exception("-w parameter was specified but no class directoy was provided.");
				}
				classDir = paramValue;
			}
			else if (paramName.equalsIgnoreCase("-z"))
			{
				db2TextScript = true;
			}
			else if (paramName.equalsIgnoreCase("-v"))
			{
				if(paramValue != null && paramValue.equals("1"))
					silentCustXML = true;
			}
			else if (paramName.equalsIgnoreCase("-r"))
			{
				if(paramValue != null && paramValue.equals("1"))
					installMode = true;
			}
			else if (paramName.equalsIgnoreCase("-j"))
			{
				System.out.println("This is for internal build only,reset class off ...");
				resetClassOff = true;
			}
		}
		if (inDir == null || inDir.trim().length()==0)
			inDir = "en";
		// Defaults are resolved in dependency order: the properties location first, then the file
		// load, then the connection values taken from it.
		if (propfile == null || propfile.trim().length()==0)
			propfile = "maximo.properties";
		if (propdir == null || propdir.trim().length()==0)
			propdir = getMaximoRootDirectory();
		properties = MXProperties.loadProperties( new FileInputStream(
				propdir + File.separator + propfile), false);
		if (outfile == null || outfile.trim().length()==0)
			outfile = ScriptFileUtility.getScriptErrorFileName("Updatedb");
		if (outdir == null || outdir.trim().length()==0)
		{
			String rootDir = getRootDirectory();
			outdir = rootDir + File.separator + "log";
		}
		if (dbUrl == null || dbUrl.trim().length()==0)
			dbUrl = properties.getProperty("mxe.db.url", "");
		if (user == null || user.trim().length()==0)
			user = properties.getProperty("mxe.db.user", "maximo");
		if (password == null || password.trim().length()==0)
			password = properties.getProperty("mxe.db.password", "maximo");
	}

	/**
	 * Insert a system variable into maxvars and maxvartype
	 * @param conn
	 * @throws Exception
	 */
	private void insertMaxupg(Connection conn, String varValue, String varName) throws Exception
	{
		// varValue goes into maxvars under varName. The same name is registered in
		// maxvartype as a SYSTEM variable, and both inserts are committed at once.
		StringBuffer maxvarsInsert = new StringBuffer();
		// Both inserts use literal values and sequence nextval syntax, run through ScriptRun with
		// the shared logger and commit together.
		maxvarsInsert.append("insert into maxvars (varname, varvalue, maxvarsid) values (").append('\'').append(varName).append('\'').append(", ").append('\'').append(varValue).append('\'').append(", maxvarsseq.nextval) ");
		StringBuffer maxvartypeInsert = new StringBuffer();
		maxvartypeInsert.append("insert into maxvartype (varname, vartype, maxvartypeid) values (").append('\'').append(varName).append('\'').append(", 'SYSTEM', maxvartypeseq.nextval) ");
		ScriptRun.executeSql(conn, logger, new String[] {maxvarsInsert.toString(), maxvartypeInsert.toString()});
		conn.commit();
	}

	/**
	 * Loads each class (it must be on the class path) and runs rmic on it into classDir; the first
	 * failure is logged and rethrown, so remaining classes are not compiled.
	 */
	private void rmicClasses(Vector<String> v) throws Exception {
		if(v== null)
			return;

		Iterator i = v.iterator();
		while(i != null && i.hasNext())
		{
			String clsName = (String) i.next();
			try {

				out.println(commentFlag + "rmic started for class " + clsName);
				
				Class c = Class.forName(clsName);

				//create a rmic instance
				Main compiler = new Main (out, "rmic");
			
				// do the call
				boolean rc = compiler.compile (new String[] {
					"-classpath", System.getProperty("java.class.path"),
					"-d", classDir, "-v1.2", c.getName()
				});	
			
				if(rc == true)
			        out.println(commentFlag + "Successful");
			
				else
				{
					out.println(commentFlag + "Error");
					throw new Exception();
				}
			}
			catch (Exception e)
			{
				setupLogfile();
				System.out.println("ERROR in rmic of  class " + clsName);
				out.println(commentFlag + "ERROR in rmic of class " + clsName);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				e.printStackTrace(new PrintWriter(bao, true));
				out.println(bao.toString());
	
				throw e;
			}
		}
	}

	/**
	 * Writes the merged class names: mboset to maxobject, field to maxattribute, service to
	 * maxservice and bean to the presentation XML; mbo and class entries are not written here.
	 */
	private void updateSystemTables(Connection conn,HashMap<String, HashMap<String, String>> allUpdates) throws Exception {
		if(allUpdates == null)
			return;

		HashMap<String, String> updates = allUpdates.get("mboset");
		updateMaxObject(conn,updates);

		updates = allUpdates.get("field");
		updateMaxAttribute(conn,updates);

		updates = allUpdates.get("service");
		updateMaxService(conn,updates);

		updates = allUpdates.get("bean");
		updatePresentation(conn,updates);
	}


	/**
	 * Update maxobject for a set of updates
	 * update both maxobject and maxobjectcfg
	 * @param conn
	 * @param updates
	 * @throws Exception
	 */
	private void updateMaxObject(Connection conn,HashMap<String, String> updates) throws Exception {
		// For every object, sets the class name in maxobject and maxobjectcfg; one commit after
		// all objects, and any failure rolls back all of them.
		if(updates == null)
			return;

		PreparedStatement stmtMaxObject = null;
		PreparedStatement stmtMaxObjectCfg = null;
		
		try {
			if(conn != null)
			{
				Iterator i = updates.keySet().iterator();
				while(i != null && i.hasNext())
				{
					try {
						StringBuffer sql = new StringBuffer();
						String objName = (String) i.next();
						String clsName = updates.get(objName);
						// The literal statement is built only for the log; execution uses bound
						// parameters.
						sql.append("update maxobject ");
						sql.append(" set classname = '");
						sql.append(clsName);
						sql.append("' where objectname = '" + objName.toUpperCase() + "'");
						
						stmtMaxObject = conn.prepareStatement("update maxobject  set classname = ? where objectname = ?");
						stmtMaxObject.setString(1, clsName);
						stmtMaxObject.setString(2, objName.toUpperCase());
						out.println(commentFlag + "Updating maxobject for object: " + objName.toUpperCase() + " classname: " + clsName);
						out.println(sql.toString());
						out.println(sqlTerm);
                        stmtMaxObject.executeUpdate();
					
						// update cfg stuff too - else will get pending changes in maxconfig...
						StringBuffer buf = new StringBuffer();
						buf.append("update maxobjectcfg ");
						buf.append(" set classname = '");
						buf.append(clsName);
						buf.append("' where objectname = '" + objName.toUpperCase() + "'");
						
						stmtMaxObjectCfg = conn.prepareStatement("update maxobjectcfg  set classname = ? where objectname = ?");
						stmtMaxObjectCfg.setString(1, clsName);
						stmtMaxObjectCfg.setString(2, objName.toUpperCase());
						out.println(commentFlag + "Updating maxobjectcfg for object: " + objName.toUpperCase() + " classname: " + clsName);
						out.println(buf.toString());
						out.println(sqlTerm);
						stmtMaxObjectCfg.executeUpdate();

						out.println(commentFlag + "Successful");
						
					}
					catch(Exception e) {
						throw e;
					}
					finally {
						try {
							if(stmtMaxObject != null)
								stmtMaxObject.close();
							if(stmtMaxObjectCfg != null)
								stmtMaxObjectCfg.close();

						}
						catch(Exception e1) {
						}
					}
				}
				conn.commit();
			}
		}
		catch (Exception e)
		{
			try {
				if(conn != null)
					conn.rollback();
			}
			catch(Exception e1) {
			}
			setupLogfile();
			System.out.println("ERROR updating classname in maxobject ");
			out.println(commentFlag + "ERROR updating classname in maxobject ");
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(bao, true));
			out.println(bao.toString());
			throw e;
		}
	}


	/**
	 * Update maxattribute for a set of updates
	 * update both maxattribute and maxattributecfg
	 * @param conn
	 * @param updates
	 * @throws Exception
	 */
	private void updateMaxAttribute(Connection conn,HashMap<String, String> updates) throws Exception {
		// Keys have the form "OBJECT/X1/ATTRIBUTE"; keys without the separator are skipped. Both
		// maxattribute and maxattributecfg are updated, with one commit for all.
		if(updates == null)
			return;

		PreparedStatement stmtMaxAttr = null;
		PreparedStatement stmtMaxAttrCfg = null;

		try {
			if(conn != null)
			{
				Iterator i = updates.keySet().iterator();
				while(i != null && i.hasNext())
				{
					try {
						String objName_Attr = (String) i.next();
						String spacer = "/X1/"; // separates object name and attribute name in the key
						int ix = objName_Attr.indexOf(spacer);
						if(ix >= 0)
						{
							StringBuffer sql = new StringBuffer();
							String objName = objName_Attr.substring(0,ix);
							String attrName = objName_Attr.substring(ix + spacer.length());
							String clsName = updates.get(objName_Attr);
							sql.append("update maxattribute ");
							sql.append(" set classname = '");
							sql.append(clsName);
							sql.append("' where objectname = '" + objName.toUpperCase() + "' and attributename='" + attrName.toUpperCase() + "'");
							
							stmtMaxAttr = conn.prepareStatement("update maxattribute  set classname = ? where objectname = ? and attributename=?");
							stmtMaxAttr.setString(1, clsName);
							stmtMaxAttr.setString(2, objName.toUpperCase());
							stmtMaxAttr.setString(3, attrName.toUpperCase());
							out.println(commentFlag + "Updating maxattribute for object: " + objName.toUpperCase() + " attribute: " + attrName.toUpperCase() + " classname: " + clsName);
							out.println(sql.toString());
							out.println(sqlTerm);
                            stmtMaxAttr.executeUpdate();
                        
                            // update cfg stuff too - else will get pending changes in maxconfig...
							StringBuffer buf = new StringBuffer();
							buf.append("update maxattributecfg ");
							buf.append(" set classname = '");
							buf.append(clsName);
							buf.append("' where objectname = '" + objName.toUpperCase() + "' and attributename='" + attrName.toUpperCase() + "'");
							
							stmtMaxAttrCfg = conn.prepareStatement("update maxattributecfg  set classname = ? where objectname = ? and attributename=?");
							stmtMaxAttrCfg.setString(1, clsName);
							stmtMaxAttrCfg.setString(2, objName.toUpperCase());
							stmtMaxAttrCfg.setString(3, attrName.toUpperCase());
							out.println(commentFlag + "Updating maxattributecfg for object: " + objName.toUpperCase() + " attribute: " + attrName.toUpperCase() + " classname: " + clsName);
							out.println(buf.toString());
							out.println(sqlTerm);
							stmtMaxAttrCfg.executeUpdate();
						
							out.println(commentFlag + "Successful");
						}
					}
					catch(Exception e) {
						throw e;
					}
					finally {
						try {
							if(stmtMaxAttr != null)
								stmtMaxAttr.close();
							if (stmtMaxAttrCfg != null)
								stmtMaxAttrCfg.close();
						}
						catch(Exception e1) {
						}
					}
				}
				conn.commit();
			}
		}
		catch (Exception e)
		{
			try {
				if(conn != null)
					conn.rollback();
			}
			catch(Exception e1) {
			}
			setupLogfile();
			System.out.println("ERROR updating classname in maxattribute ");
			out.println(commentFlag + "ERROR updating classname in maxattribute ");
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(bao, true));
			out.println(bao.toString());
			throw e;
		}
	}

	/**
	 * Update maxservice for a set of updates
	 * @param conn
	 * @param updates
	 * @throws Exception
	 */
	private void updateMaxService(Connection conn, HashMap<String, String> updates) throws Exception {
		// Sets the class name of each service in maxservice; one commit after all services, and a
		// failure rolls all back.
		if(updates == null)
			return;

		PreparedStatement stmtMaxService = null;
		try {
			if(conn != null)
			{
				Iterator i = updates.keySet().iterator();
				while(i != null && i.hasNext())
				{
					try {
						StringBuffer sql = new StringBuffer();
						String srvName = (String) i.next();
						String clsName = updates.get(srvName);
						sql.append("update maxservice ");
						sql.append(" set classname = '");
						sql.append(clsName);
						sql.append("' where servicename = '" + srvName.toUpperCase() + "'");
						
						stmtMaxService = conn.prepareStatement("update maxservice  set classname = ? where servicename = ?");
						stmtMaxService.setString(1, clsName);
						stmtMaxService.setString(2, srvName.toUpperCase());
						out.println(commentFlag + "Updating maxservice for object: " + srvName.toUpperCase() + " classname: " + clsName);
						out.println(sql.toString());
						out.println(sqlTerm);
						
						stmtMaxService.executeUpdate();
						
						out.println(commentFlag + "Successful");
					}
					catch(Exception e) {
						throw e;
					}
					finally {
						try {
							if(stmtMaxService != null)
								stmtMaxService.close();
						}
						catch(Exception e1) {
						}
					}
				}
				conn.commit();
			}
		}
		catch (Exception e)
		{
			try {
				if(conn != null)
					conn.rollback();
			}
			catch(Exception e1) {
			}
			setupLogfile();
			System.out.println("ERROR updating classname in maxservice ");
			out.println(commentFlag + "ERROR updating classname in maxservice ");
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(bao, true));
			out.println(bao.toString());
			throw e;
		}
	}

	/**
	 * Update maxpresentation for a set of updates
	 * @param conn
	 * @param updates
	 * @throws Exception
	 */
	private void updatePresentation(Connection conn,HashMap<String, String> updates) throws Exception {
		// Groups "APP/X1/CONTROL" keys by app, then for each app loads its presentation XML, sets
		// beanclass on each control found by id, and saves the document; each app is committed
		// separately. Controls not found are skipped without a message.
		if(updates == null)
			return;

		try {
			if(conn != null)
			{
				Iterator i = updates.keySet().iterator();
				HashMap appMap = new HashMap();// key = app, value = hashmap with key = control id, value = beanclass  
				while(i != null && i.hasNext())
				{
					String appId_ctrlId = (String) i.next();
					String spacer = "/X1/"; // separates app id and control id in the key
					int ix = appId_ctrlId.indexOf(spacer);
					if(ix >= 0)
					{
						String appId = appId_ctrlId.substring(0,ix);
						String ctrlId = appId_ctrlId.substring(ix + spacer.length());
						String beanClass = updates.get(appId_ctrlId);

						if(appMap.containsKey(appId))
						{
							HashMap ctrlMap = (HashMap) appMap.get(appId);
							ctrlMap.put(ctrlId, beanClass);
							appMap.put(appId,ctrlMap);
						}	
						else
						{
							HashMap ctrlMap = new HashMap();
							ctrlMap.put(ctrlId, beanClass);
							appMap.put(appId,ctrlMap);
						}
					}
				}
				Iterator j = appMap.keySet().iterator();
				while(j != null && j.hasNext())
				{
					String appId = (String) j.next();
					HashMap ctrlMap = (HashMap) appMap.get(appId);
					if(ctrlMap != null)
					{
						out.println(commentFlag + "Updating presentation in maxpresentation for app " + appId);
						Element elem = loadApplicationDocument(conn,appId);
						if(elem == null)
							throw new Exception("App " + appId + " not found in maxpresenation");

						// Cleared so buildAppIndex starts a fresh table for this app.
						appIndex = null;
						// Indexing also removes elements without ids and duplicate ids from the
						// document that is saved.
						buildAppIndex(appId,elem);

						Iterator k = ctrlMap.keySet().iterator();
						while(k != null && k.hasNext())
						{
							String ctrlId = (String) k.next();
							String beanClass = (String) ctrlMap.get(ctrlId);
							Element ctrlElem = appIndex.get(ctrlId);
							if(ctrlElem != null)
							{
								out.println(commentFlag + "Setting beanclass in maxpresentation for control: " + ctrlId + " old value: " +  
									 ctrlElem.getAttribute("beanclass") + " new value: " + beanClass);
								ctrlElem.setAttribute("beanclass",beanClass);
							}
						}
						saveApplicationDocument(conn,appId,elem);
						out.println(commentFlag + "Successful");
					}
				}
			}
		}
		catch (Exception e)
		{
			try {
				if(conn != null)
					conn.rollback();
			}
			catch(Exception e1) {
			}
			setupLogfile();
			System.out.println("ERROR updating presentation in maxpresentation ");
			out.println(commentFlag + "ERROR updating presentation in maxpresentation ");
			throw e;
		}
	}


	
	/**
	 * Writes the element tree to output with tab indenting; an element with any child node, even
	 * whitespace text, is written with a closing tag, others self-close. Text content itself is
	 * not written.
	 */
	protected void writeFormatedDocument(PrintStream output, int tabCount, Element el) {
		String nodeName = el.getNodeName();
		NodeList children = el.getChildNodes();
		boolean hasChildren = false;
		if (children.getLength() > 0)
			hasChildren = true;

		NamedNodeMap attributes = el.getAttributes();

		if (nodeName.equalsIgnoreCase("dialog") || nodeName.equalsIgnoreCase("presentation"))
			output.println();

		if (nodeName.equalsIgnoreCase("presentationset"))
			output.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		output.print(getTabString(tabCount) + "<" + nodeName);

		for (int i = 0; i < attributes.getLength(); i++) {
			Node attrNode = attributes.item(i);
			output.print(" " + attrNode.getNodeName() + "=\"" + handleSpecialChars(attrNode.getNodeValue()) + "\"");
		}

		if (hasChildren)
			output.println(">");
		else
			output.println("/>");

		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element)
				writeFormatedDocument(output, tabCount + 1,(Element) children.item(i));
		}
		if (hasChildren) {
			output.println(getTabString(tabCount) + "</" + nodeName + ">");
		}
	}

	/**
	 * Returns c tab characters, so 3 gives "\t\t\t".
	 */
	protected String getTabString(int c) {
		String tabs = "";

		for (int i = 0; i < c; i++) {
			tabs = tabs + "\t";
		}
		return tabs;
	}

	/**
	 * "&" is escaped first so the "&" inside entities added for the other characters is not
	 * escaped again.
	 */
	protected String handleSpecialChars(String stringValue) {
		stringValue = replaceSpecialCharsForXML(stringValue, "&", "&amp;");
		stringValue = replaceSpecialCharsForXML(stringValue, "<", "&lt;");
		stringValue = replaceSpecialCharsForXML(stringValue, ">", "&gt;");
		stringValue = replaceSpecialCharsForXML(stringValue, "\"", "&quot;");
		return stringValue;
	}

	private String replaceSpecialCharsForXML(String inString,String oldString, String newString) {
		int currentPos = -1;
		int endPos = 0;

		// Any null argument returns the input unchanged.
		if (inString == null || newString == null || oldString == null)
			return inString;

		while ((currentPos = inString.indexOf(oldString, endPos)) >= 0) {
			String prev = "";
			// Near the end of the string the whole string is the prefix: for "a&" and "&amp;" it
			// does not end with the entity, so "a&" becomes "a&amp;".
			if (currentPos + newString.length() > inString.length()) {
				prev = inString.substring(0);
			} else {
				// prev runs from the start to where newString would end if it began at currentPos.
				// If prev ends with newString, the match is the start of an existing entity. For
				// "a&amp;b" and "&", prev is "a&amp;", so nothing changes.
				prev = inString.substring(0, (currentPos + newString.length()));
			}
			if (!prev.endsWith(newString)) {
				inString = inString.substring(0, currentPos) + newString
						+ inString.substring(currentPos + oldString.length());
			}
			// Searching resumes past the width of newString, so inserted text is never matched
			// again and the loop ends. For "a&b", the match at 1 gives "a&amp;b" and the search
			// continues from 6.
			endPos = currentPos + newString.length();
		}
		return inString;
	}

	/**
	 * Recursively maps each element's id attribute to the element, starting a new table when
	 * appIndex is null. An element without an id, or (outside toolbox) with an id already indexed,
	 * is removed from the document and its subtree is not indexed.
	 */
	private void buildAppIndex(String appId, Element elem) throws Exception {
		// A root element without an id is removed from its document too.
		if(appIndex == null)
			appIndex = new Hashtable<String, Element>();

		if(elem == null)
			return;

		String id = elem.getAttribute("id");
		if (id.equals("")) {
			elem.getParentNode().removeChild(elem); // if the element does not have an ID, remove this element.
			return;
		}
		
		if(appIndex.containsKey(id) && !appId.equalsIgnoreCase("toolbox")) {
			//toolbox app has same ids(no guids).
			// if the element's ID is already indexed, remove this element; the kept one stays indexed.
			elem.getParentNode().removeChild(elem); 
			return;
		}
		
		// The first element with a given id stays indexed; in toolbox a later duplicate replaces
		// it in the table.
		appIndex.put(id, elem);

		// The children are taken first: an element removed below leaves the live list.
		NodeList childList = elem.getChildNodes();
		Node[] children = new Node[childList.getLength()];
		for(int i= 0;i<children.length;i++)
			children[i] = childList.item(i);

		for(int i= 0;i<children.length;i++)
		{
			if(children[i] instanceof Element)
				buildAppIndex(appId,(Element)children[i]);	
		}
	}

	/**
	 * Reads the app's presentation CLOB by uppercased name and parses it without validation;
	 * returns the root element, or null when the app has no row. Any error is wrapped with the app
	 * id.
	 */
	private Element loadApplicationDocument(Connection conn, String appId) throws Exception {
		String appname = appId.toUpperCase();
		Element appRoot = null;
		String qry = "select presentation from maxpresentation where app = ?";

		PreparedStatement stmtLoad = null;
		
		try {
			stmtLoad = conn.prepareStatement(qry);
			stmtLoad.setString(1, appname);

			ResultSet rs = stmtLoad.executeQuery();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);

			// Now use the factory to create a DOM parser, a.k.a.
			// DocumentBuilder
			javax.xml.parsers.DocumentBuilder parser = null;

			if (rs.next()) {
				// Only the first row is read.
				Clob cl = rs.getClob("PRESENTATION");
				String xml = MXFormat.clobToString(cl);

				InputSource tmpis = new InputSource(new StringReader(xml));
				parser = factory.newDocumentBuilder();
				Document appDoc = parser.parse(tmpis);
				appRoot = appDoc.getDocumentElement();
			}
			rs.close();
		}
		catch(Throwable e) {
			throw new Exception("Error:   Failed to load application: " + appId, e);
		}
		finally { 
			if (stmtLoad != null)
				stmtLoad.close();
		}
		return appRoot;
	}

	/**
	 * save one application document (a row in maxpresenation).
	 *
	 * @param appId - app name
	 * @param el - root element of the application document
	 * @throws Exception
	 */
	private void saveApplicationDocument(Connection conn, String appId,Element el) throws Exception {
		PreparedStatement stmtInsert = null;
		Statement stmtLoad = null;

		ResultSet rsClob = null;

		try {
			if(conn != null)
			{
				stmtInsert = conn.prepareStatement("update maxpresentation set presentation = ? where app = ?");
				StringBuffer sbuf = new StringBuffer();
				// The element is serialized with getFormattedElement and the XML declaration is
				// prepended here.
				this.getFormattedElement(sbuf, 0, el);
				String presentation = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sbuf;
				String dbProductName = conn.getMetaData().getDatabaseProductName().toUpperCase();
				// The presentation is bound differently for each database: SQL Server takes a
				// plain string, Oracle a CLOB locator, DB2 a character stream with its length, any
				// other database a string.
				if(dbProductName != null && dbProductName.indexOf("MICROSOFT") >= 0) {
					stmtInsert.setString(1, presentation);
				}
				else if(dbProductName != null && dbProductName.indexOf("ORACLE") >= 0) {
					// oracle: fill the clob locked from dummy_table and bind it.
					stmtLoad = conn.createStatement();
					// The Oracle path borrows a lockable CLOB from dummy_table, clears it and
					// fills it with the document before binding it; dummy_table must have a row.
					stmtLoad.execute("select dummy_clob from dummy_table for update");

					rsClob = stmtLoad.getResultSet();
					rsClob.next();
					Clob cl = rsClob.getClob(1);
					cl.truncate(0);
					cl.setString(1,presentation);
					stmtInsert.setClob(1,cl);
				}
				else if(dbProductName != null && dbProductName.indexOf("DB2") >= 0) {
					stmtInsert.setCharacterStream(1,new StringReader(presentation),presentation.length());
				}
				else {
					stmtInsert.setString(1, presentation);
				}

				stmtInsert.setString(2, appId.toUpperCase());
				
				// echo the update statement to the script output
				StringBuffer buf = new StringBuffer();
				buf.append("update maxpresentation set presentation = "); 
				// The logged copy escapes quotes so it reads as a SQL literal.
				buf.append("'" + escapeString(presentation) + "'");
				buf.append(" where app = '" + appId.toUpperCase());
				buf.append("'");
				if (out != null)
				{
					out.println(commentFlag + "insertProductUpdate: ");
					out.println(buf);
					out.println(sqlTerm);
				}
				stmtInsert.executeUpdate();
				// Each app's document is committed on its own.
				conn.commit();
			}
		}
		catch (Exception e)
		{
			try {
			if (conn != null)
				conn.rollback();
			}
			catch(Exception e1) {
			}
			throw e;
		} 
		finally {
			try {
			if (stmtInsert != null)
				stmtInsert.close();
			} catch(Exception e) {
			}
			try {
			if (stmtLoad != null)
				stmtLoad.close();
			} catch(Exception e) {
			}
		}
	}

	
	/**
	 * Builds the same text layout as writeFormatedDocument into a buffer: "dialog" and
	 * "presentation" get a blank line first, and attribute values are escaped with
	 * handleSpecialChars.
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
	 * Runs each statement in order and stops at the first failure.
	 */
	public void doSql(Connection con, ArrayList<String> slist) throws Exception {
		for (int i = 0; i < slist.size(); i++) {
			String sql = slist.get(i);
			doSql(con, sql);
		}
	}
	
	/**
	 * Echoes the statement to out when open, runs it, and on failure logs it with the stack trace
	 * before rethrowing; the statement is always closed.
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
			if (out != null) {
				out.println(commentFlag + "ERROR in executing statement " + sql);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				e.printStackTrace(new PrintWriter(bout, true));
				out.println(bout.toString());
			}
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	/**
	 * DB2 text search procedures go to doDB2TextSearchCall for its retry handling; every other
	 * call runs once through a CallableStatement.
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
			try (CallableStatement cstmtSTS = con.prepareCall(sqlcall)) {
				cstmtSTS.execute();
			}
		}
	}
	
	/**
	 * Binds parameter 1 both as an input null and as a VARCHAR output, runs the call, ignores
	 * errors whose message has one of three codes, and retries two DB2 error states. On success,
	 * including ignored errors, the call is stored as the last good command.
	 */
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
			cstmtSTS.setString(1, error);
			cstmtSTS.registerOutParameter(1, java.sql.Types.VARCHAR);
			cstmtSTS.execute();
		} catch (SQLException sqle) {
			String errmsg = sqle.getMessage();
			// check if text index doesn't exist or is in delete pending
			if ((errmsg.indexOf("CIE00001") >= 0) || (errmsg.indexOf("CIE00322") >= 0) || (errmsg.indexOf("CIE00323") >= 0)) {
				// ok - don't care
			} else {
				// The check targets the DB2 driver's own exception
				// class. Any other exception type, or a non-DB2 connection, is rethrown unchanged.
				if ((util.dbIn == 3) && (sqle instanceof SqlException)) {
					int errorcode = ((SqlException) sqle).getErrorCode();
					String sqlstate = ((SqlException) sqle).getSQLState();
					if ( ((errorcode == -20426) && (sqlstate.equals("38H13"))) || ((errorcode == -20427) && (sqlstate.equals("38H14"))) ){
						// Text Search background process is running, wait and retry
						// 38H14 is only retried for a create that follows a drop
						if ((sqlstate.equals("38H14") && ((sqlcall.indexOf("SYSTS_CREATE") < 0) || (this.lastGoodDB2TSCommand.indexOf("SYSTS_DROP") < 0)))) {
							throw sqle;
						} else {
							boolean ok = false;
							// At most 40 tries of 6 seconds each, about 240 seconds in all; if all
							// fail, the first exception is thrown.
							for (int i=0; i < 40; i++) { // retry at most 40 times
								doWait(6000); // wait 6 seconds
		
								ok = true;
								try{
									if (out != null) {
										out.println("   " + commentFlag + " retry " + i);
									}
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
		this.lastGoodDB2TSCommand = sqlcall;
	}
	
	/**
	 * Returns fixed text for "waitingForTS" and any other key unchanged.
	 */
	public String getDisplayMessage(String key) {
		if (key.equals("waitingForTS")) {
			return "Waiting for Oracle Text Search process to stop...";
		} else {
			return key;
		}
	}
	/**
	 * Writes msg to the log with the comment prefix.
	 */
	public void showMsg(String msg) {
		out.println(commentFlag + msg);
	}

	/**
	 * Returns the major version from NLS_RDBMS_VERSION, so "19.3.0.0.0" gives 19; returns 0 when
	 * no row is found.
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
	 * Appends to both DB2 text script files: connect and set the default database, restart text
	 * search and re-enable the database for text, then index commands per table from TextSearch
	 * and alter-index commands from util. Both files are closed in all cases.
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
			
			// Each table's metadata goes to TextSearch, which writes its index commands through
			// the streams given earlier.
			TreeMap objects = util.getObjectMeta(null, false, true, false, true, false, true, false); 
			Iterator objectNames = objects.keySet().iterator();

			while (objectNames.hasNext()) {
				String tablename = (String) objectNames.next();
				HashMap<String, Object> table = (HashMap<String, Object>) objects.get(tablename);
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
	 * Fills util.dbIn from the connection only while it still holds 999; an unrecognized product
	 * name leaves 999, and metadata errors are printed and ignored.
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
	 * Null-substitution function for the current database type; NVL is used for Oracle and any
	 * type not recognized.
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
	/**
	 * Current-date expression for the database type; sysdate is used for Oracle and any type not
	 * recognized.
	 */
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

	/**
	 * Sleeps the current thread for the given milliseconds.
	 */
	public void doWait(Integer itimeInMilliSeconds) throws Exception {
		Thread.sleep(itimeInMilliSeconds.intValue());
	}
	/**
	 * Runs hotfix scripts only when a hotfix build is given and its release matches the current
	 * release. Example: release "V1234-50", hotfix "HF1234-007", row "HF1234-003" runs HF1234_04
	 * through HF1234_07 under the hotfix maxvars row; a row from an older release is reset to
	 * "-000" first, one from a newer release skips the hotfix.
	 */
	private void runHotFixScripts(
		String productName,
		Connection con,
		String releaseVersion,
		String hotfixVersion,
		String upgradeVarName,
		String scriptDir)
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
					toHotfixScriptNum = new Integer(arrHotfixRelease[SCRIPTNUM]).intValue();
				}

				if (arrDBRelease[SCRIPTNUM] != null) {
					fromHotfixScriptNum = new Integer(arrDBRelease[SCRIPTNUM]).intValue();
				}
				
				// Compare build number to determine if there is any hotfix script to run
				if (arrHotfixRelease[MAJOR].equals(arrDBRelease[MAJOR])){
					// Same release in the database: run only if the hotfix has more scripts.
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
						// A missing row is created at script 000 for the current release.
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
							ostrRelease = ostrRelease.substring(2);
							String nstrRelease = strRelease.substring(1);
							if ((ostrRelease != null) && (nstrRelease != null)) {
								// Release digits are compared as text, which orders correctly for
								// equal-length values such as "1234" and "1235".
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
					runScripts(productName,
						fromHotfixScriptNum,
						toHotfixScriptNum,
						"HF" + strRelease.substring(1),
						con,
						upgradeVarName,
						scriptDir);					
				}
			}
		} 
	}

	private String[] parseDBBuildNumber(String dbBuild){
		// Prefix "V" is one character, anything else two: "V1234" gives ["1234", null] and
		// "HF1234-007" gives ["1234", "007"]; null or blank input gives two nulls.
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
	 * Compares the class names in a classnames file with the database metadata and builds updates
	 * for maxattribute, maxattributecfg, maxobject and maxobjectcfg where they differ, an empty
	 * class name becoming SQL null. Tables or columns missing from the database are skipped.
	 * Statements run through doSql; this method does not commit.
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
			HashMap<String, Object> table = classnames.get(tablename);
			// get class name from file for table
			String fileClass = (String) table.get("CLASSNAME");
			// get table class from database
			HashMap<String, Object> dbtable = getTableMeta(tablename);
			if (dbtable == null) { // okay, table may not be there
				continue;
			}
			// get columns from file 
			TreeMap<String ,HashMap<String,String>> fileColumns = (TreeMap<String, HashMap<String, String>>) table.get("$COLUMNS");
			Iterator iterat = fileColumns.keySet().iterator();
			// loop through columns from file 
			while (iterat.hasNext()) {
				//get the column from file for db comparison
				String columnname = (String) iterat.next();
				// get the file classname
				String fileColumnClass = fileColumns.get(columnname).get("CLASSNAME");
				// get dd classname for column
				HashMap<String, String> dbcolumn = getColumnMeta(columnname, dbtable);
				if (dbcolumn == null) { // okay, column may not be there
					continue;
				}
				String dbColumnClass = dbcolumn.get("CLASSNAME");
				String columnSet = "";
				String mcol = "";
				// An update is built only when the file's class name differs from the one in the
				// metadata.
				if (!fileColumnClass.equals(dbColumnClass)) { // reset class name for maxattribute and maxattributecfg if there is difference
					if (fileColumnClass.length() < 1) { // null
						columnSet += "classname = null";
					} else {
						columnSet += "classname = '" + fileColumnClass + "'";
					}
				}
				if (columnSet.length() > 0) {  // update maxattributecfg
					mcol = "update maxattributecfg set " + columnSet +  " where objectname = '" + tablename + "' and attributename = '" + columnname + "'";
					attsqls.add(mcol);

					String mcolupdate = "update maxattribute set " + columnSet +  " where objectname = '" + tablename + "' and attributename = '" + columnname + "'";
					attsqls.add(mcolupdate);
				}
			}
			String dbTableClass = (String) dbtable.get("CLASSNAME");
			String tableUpdate = "";
			String tableSet = "";
			if (!fileClass.equals(dbTableClass)) {  // reset classname for maxobject and maxobjectcfg if there is difference
				if (fileClass.length() < 1) { // null
					tableSet += "classname = null";
				} else {
					tableSet += "classname = '" + fileClass + "'";
				}
			}
			// The column updates are kept whenever there are any, with or without a table update.
			if (!attsqls.isEmpty() || (tableSet.length() > 0)) { // add/append column update statement to sql list
				sqls.addAll(attsqls);
			}
			if (tableSet.length() > 0) {  // update maxobjectcfg
				tableUpdate = "update maxobjectcfg set " + tableSet;
				tableUpdate += " where objectname = '" + tablename + "'";
				sqls.add(tableUpdate);

				tableUpdate = "update maxobject set " + tableSet;
				tableUpdate += " where objectname = '" + tablename + "'";
				sqls.add(tableUpdate);
			}
		}
		
		if (!sqls.isEmpty()) {
			doSql(con, sqls);
		} else {
			showMsg("No update to maxobject/maxattribute for reset class name");
		}
	}

	/**
	 * Reads a text file with "[TABLES]" lines "TABLE;class" and "[COLUMNS]" lines
	 * "TABLE;COLUMN;class"; lines before any header are ignored. Returns tables keyed by name, or
	 * an empty map when the file is missing.
	 */
	public TreeMap<String, HashMap<String, Object>> loadClassNames(String pathName, String file) throws Exception {
		TreeMap<String, HashMap<String, Object>> m = new TreeMap<String, HashMap<String, Object>>();
		BufferedReader	reader = null;
		String aline = null;
		boolean intable = false;
		boolean incolumn = false;
	    String rootDir = getRootDirectory();
		String finDir = rootDir + File.separator + inDir + File.separator + pathName;

		File f = new File(finDir, file);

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
				m.put((String)hm.get("TABLENAME"), hm);
			} else if (incolumn) {
				HashMap<String, String> hm = parseColumn(thisline);
				// A column must name a table listed earlier under [TABLES]; otherwise it is
				// skipped.
				addColumnToTable(hm, m);
			}
		}
		reader.close();
		
		return m;
	}

	/**
	 * Returns the table's metadata from util, or null when the lookup for that exact name is
	 * empty.
	 */
	public HashMap<String, Object> getTableMeta(String tablename) throws Exception {
		HashMap<String, Object> result = null;
		TreeMap cmap = util.getObjectMeta(tablename, true, false, false, true, true, false, false);
		if (!cmap.isEmpty()) {
			result = (HashMap<String, Object>) cmap.get(tablename);
		}
		return result;
	}
	/**
	 * Returns the column's metadata map, or null when the table has no such column or no column
	 * list.
	 */
	public HashMap<String, String> getColumnMeta(String columnName, HashMap<String, Object> table) throws Exception {
		HashMap<String, String> result = null;
		TreeMap columns = getColumnsFromTable(table);
		if (!columns.isEmpty()) {
			result = (HashMap<String, String>) columns.get(columnName);
		}
		return result;
	}
	/**
	 * Columns sit under "$ATTRIBUTES" then "$MAXATTRIBUTES"; an empty map is returned when either
	 * level is missing.
	 */
	public TreeMap<String, HashMap<String, String>> getColumnsFromTable (HashMap<String, Object> table) throws Exception {
		TreeMap<String, HashMap<String, String>> result = new TreeMap<String, HashMap<String, String>>();
		TreeMap matts = (TreeMap) table.get("$ATTRIBUTES");
		if ((matts != null) && (matts.containsKey("$MAXATTRIBUTES"))){
			result = (TreeMap<String, HashMap<String, String>>) matts.get("$MAXATTRIBUTES");
		}
		return result;
	}
	/**
	 * "T1;my.Cls" gives TABLENAME "T1", CLASSNAME "my.Cls" and an empty column map; "T1" alone
	 * gives an empty class name.
	 */
	public HashMap<String, Object> parseTable(String tablestring) {
		HashMap<String, Object> $table = new HashMap<String, Object>();
		String tokens[] = tablestring.split(";"); // split string using ";" as delimiter
		
		$table.put("TABLENAME", tokens[0]);
		String classname = tokens.length > 1 ? tokens[1] : "";
		$table.put("CLASSNAME", classname);
		$table.put("$COLUMNS", new TreeMap());
		return $table;
	}
	/**
	 * Needs at least two fields; split drops trailing empty fields, so "T1;C1;" gives an empty
	 * class name.
	 */
	public HashMap<String, String> parseColumn(String columnstring) {
		HashMap<String, String> $column = new HashMap<String, String>();
		String tokens[] = columnstring.split(";"); // split string using ";" as delimiter
		
		$column.put("TABLENAME", tokens[0]); 
		$column.put("COLUMNNAME", tokens[1]);
		String classname = tokens.length > 2 ? tokens[2] : "";
		$column.put("CLASSNAME", classname);
		return $column;
	}
	public void addColumnToTable(HashMap<String, String> column, TreeMap<String, HashMap<String, Object>> tables) throws Exception {
		String tablename = column.get("TABLENAME");
		HashMap<String, Object> tbobj = tables.get(tablename);
		if (tbobj == null)
			return;
		// The column is stored under its name in the table's column map; a repeated column
		// replaces the earlier one.
		TreeMap<String ,HashMap<String,String>> clmns = (TreeMap<String, HashMap<String, String>>) tbobj.get("$COLUMNS");
		clmns.put(column.get("COLUMNNAME"), column);
	}
	
	/**
	 * Compares maxservice class names, with null read as "", against a services file and updates
	 * only services listed in both that differ; statements run through doSql without a commit
	 * here.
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
			String classname = rset.getString(2) == null ? "" : rset.getString(2);
			if (services.containsKey(servicename)) {  // compare classname
				HashMap<String, String> service = services.get(servicename);
				String fileClass = service.get("CLASSNAME");
				if (!fileClass.equals(classname)) { // reset classname if there is a difference
					String sql = "update maxservice set classname = '" + fileClass + "' where servicename = '" + servicename + "'";
					sqls.add(sql);
				}
			}
		}
		selserv.close();
		if (!sqls.isEmpty()) {
			doSql(con, sqls);
		} else {
			showMsg("No update to maxservice for reset class name");
		}
	}
	
	/**
	 * Reads "NAME;class" lines, skipping blanks and the "[SERVICES]" header; a missing class gives
	 * "", a repeated name keeps the last line, and a missing file gives an empty map.
	 */
	public TreeMap<String, HashMap<String, String>> loadServices(String pathName, String file) throws Exception {
		TreeMap<String, HashMap<String, String>> services = new TreeMap<String, HashMap<String, String>>();
		BufferedReader	reader = null;
		String aline = null;
	    String rootDir = getRootDirectory();
		String finDir = rootDir + File.separator + inDir + File.separator + pathName;
		File f = new File(finDir, file);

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
			services.put(tokens[0], service);
		}
		reader.close();
		return services;
	}
	/**
	 * Runs "<release>_props.dbc" from the script folder if present, else "<release>_props.xml",
	 * else logs a warning and continues.
	 */
	private void loadProperty(Connection con, String pathName, String file) throws Exception {

		String rootDir = getRootDirectory();
		String finDir = rootDir + File.separator + inDir + File.separator + pathName;
		String fprop = file + "_props";
		File f = new File(finDir, fprop + ".dbc");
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
	 * The second parameter is overwritten with the fixed file names, so only pathName picks the
	 * folder; classnames.dat resets object and attribute classes, services.dat resets services,
	 * and a missing file only logs a warning.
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
} //updateDB
