package psdi.tools;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import org.w3c.dom.Element;
import psdi.configure.TextSearch;
import psdi.configure.UpgConstants;
import psdi.configure.Util;
import psdi.dbmanage.taglog.TaggedLogger;
import psdi.server.VersionXML;
import psdi.util.Version;

/**
 * Runs the database update in a fixed order. The base scripts run first. Then each product
 * described by an xml file under the product directory runs, in dependency order. Last come the
 * system tables, sequences, text search and class extensions, once all products are done.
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
    protected File db2TextFile = null;
    protected PrintStream db2TextOut = null;
    protected File db2TextFile2 = null;
    protected PrintStream db2TextOut2 = null;
    
	String inDir = null;
	Properties properties = null;
	String errorTxt = "";
	String propfile = null;
	String propdir = null;
	String outfile = null;
	String outdir = null;
	String user = null;
	String password = null;
	String dbUrl = null;
	String classDir = null;
	
	String scriptRootDir = null;
	
	boolean silentCustXML = false;
	boolean installMode = false;
	boolean resetClassOff = false;
	
	public static final int SQLFILE = 1;
	public static final int ORAFILE = 2;
	public static final int SQSFILE = 3;
	public static final int MXSFILE = 4;
	public static final int CLASSFILE = 5;
	public static final int MSGFILE = 6;
	public static final int DB2FILE = 7;
	public static final int DBCFILE = 8;
	
	TextSearch textSearchHelper = null;
	Util util = null;
	Hashtable<String,Element> appIndex;
	private static HashMap<String,String> params = new HashMap<String,String>();

	/**
	 * For build testing, replace the build number of the new db version with 999.
	 */
	public boolean forBuildTest = false;
	
	/**
	 * SQL statement terminator used for all scripts.
	 */
	public String sqlTerm = ";";

	/**
	 * SQL line comment marker used for all scripts.
	 */
	public String commentFlag = "-- ";

	int MAJOR = 0;
	int SCRIPTNUM = 1;

	private TaggedLogger logger = null;
    
    HashMap<String,String> versionValues = new HashMap<String,String>();

    private String lastGoodDB2TSCommand = "";

    /**
     * Opens a connection and runs the update on it. A failed connection is printed and the method
     * returns without throwing. util is created once and reused on later calls.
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
     * Order matters here: the base MAXUPG scripts, class resets and hot fix scripts run before any
     * product. Any exception is written to the log and rethrown. The finishing steps in the
     * finally block run only when nothing failed.
     */
    public void loadScriptInfo(Connection c) throws Exception {
    	textSearchHelper = new TextSearch(util, c, this);
        
        // The two script files are opened only when dbIn is 3. For any other database the flag is
        // cleared, so the later DB2 text search steps are skipped. Both streams auto-flush and
        // write UTF8.
        if (db2TextScript) {
            // database type 3 is DB2
            if (util.dbIn == 3) {
                db2TextFile = new File(outdir, "db2text_updatedb.bat");
                FileOutputStream fos1 = new FileOutputStream(db2TextFile);
                db2TextOut = new PrintStream(fos1, true, "UTF8");
                
                db2TextFile2  = new File(outdir, "db2text_updatedb.sh");
                FileOutputStream fos2 = new FileOutputStream(db2TextFile2);
                db2TextOut2 = new PrintStream(fos2, true, "UTF8");
                
                // Only the .sh file gets a header; the .bat file starts empty.
                db2TextOut2.println("#!/bin/sh");
                db2TextOut2.println("#");
                db2TextOut2.println("");

                textSearchHelper.setDB2PrintStream(db2TextOut, db2TextOut2);
            }
            else {                                     
            	db2TextScript = false;
            }
        }

        HashMap sysTable = new HashMap();
		Vector setClasses = new Vector();
		Vector mboClasses = new Vector();
		Vector serviceClasses = new Vector();
		Vector rmicClasses = new Vector();
	
		HashMap xmlExtendClassesMap = new HashMap();
		HashMap<String, HashMap> xmlbeansClassesMap = new HashMap();
		
		HashMap productCustomObjs = new HashMap();
		
		boolean error = false;
		try
		{
			String newVersion = Version.getDBBuildString();
			
			String[] lastVersion = Version.getRelDBBuildStrings(Version.lastReleaseDBbuilds);
			String prodName = Version.getBaseProductName();
			if (newVersion == null || newVersion.equals("")) 
			{
				System.out.println("Updatedb process - unable to get new db version. - " + newVersion);
				System.out.println("Check Version.class file for its existence or the correct value.");
				throw new Exception();
			}
			
			// An unreplaced "$DBBuild$" token means the build number is worked out from the files
			// under the root directory.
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
			setupLogfile();
	
			System.out.println("Log File: " + outfile);
	        
			out.println(commentFlag + "Connecting to: " + dbUrl);
			System.out.println("Product " + prodName + " updatedb process starts...");
			
			// Keeps everything before the first '-' and replaces the build part, so "V7600-123"
			// becomes "V7600-999". The version must contain '-'.
			if (forBuildTest) {
				int pos = newVersion.indexOf('-');
				newVersion = newVersion.substring(0, pos) + "-999";
			}

			// Current values of MAXUPG and MAXHFDB are read before any script runs and are logged
			// for reference.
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
	
			// Text search jobs are stopped before any script runs. They are restarted in the
			// finally block only on success.
			textSearchHelper.stopTextSearchJobs(false, true);

			startProcess(c, prodName, "MAXUPG", newVersion, lastVersion,Version.getversionCompatibleMap(), "script", "MAXHFDB", hfNewVersion);
			System.out.println("Product " + prodName + " updatedb process ends...");

			resetClasses(c, prodName, "script");
			runHotFixScripts(prodName,c,newVersion,hfNewVersion,"MAXHFDB","script");
			        
	        // Product descriptions are read from propdir/product. When that directory is missing,
	        // only the base update and the finishing steps run.
	        String tempDir = propdir + File.separator + "product";
	        String basefilename = null;
	        File dirf = new File(tempDir);
	        if(dirf.isDirectory())
	        {
		        File[] files = dirf.listFiles();
		        File tempFile = null;
		        File[] xmlFiles = null;
		        
		        Vector<File> vFiles = new Vector();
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
		        	xmlFiles = (File[])vFiles.toArray(new File[vFiles.size()]);
		        	if(xmlFiles != null){
		        		List sortList = Arrays.asList(xmlFiles);
		        		if(sortList != null){
		        			// File sorts by path name, so products are read in alphabetical order.
		        			// Collections.sort on Arrays.asList sorts the backing array in place.
		        			Collections.sort(sortList);
		        			xmlFiles = (File[])sortList.toArray();
		        		}
		                
		        		//a_customer is expected to be first so reput.
		        		Vector<File> vvFiles = new Vector<File>();
		        		for(int i = 0; i < xmlFiles.length; i++){
		        			fi = xmlFiles[i];	        		
		        			// a_customer.xml is moved to the front of the list passed to the
		        			// install order computation. Every other file keeps its sorted place.
		        			if(fi != null && fi.getName().equalsIgnoreCase("a_customer.xml")){
		        				vvFiles.add(0,fi);
		        			} else {
		        				vvFiles.add(fi);
		        			}        		
		        		}
		        		
		        		HashMap fileDataMap = new HashMap();
		        		List pnamelist = new ArrayList();
		        		List deptxtList = new ArrayList();
		        		
		        		for(int i = 0; i<vvFiles.size(); i++){
				        	tempFile = (File)vvFiles.elementAt(i);
			        		
			        		String filename = tempFile.getName().toLowerCase(); 
			        		String suffix = ".xml";
			        		if(filename.endsWith(suffix)){		        		
			        			int len = filename.length() - suffix.length();
			        			// A file named just ".xml" has an empty base name and is skipped.
			        			if(len > 0){
			        				FileInputStream xmlFileStream = new FileInputStream(tempFile);
							        try {						
										HashMap map = VersionXML.isOKToGo(xmlFileStream);
										basefilename = filename.substring(0,len);
										// pnamelist and deptxtList are parallel lists: entry i of
										// deptxtList holds the dependencies of product i. Each
										// readable file must add exactly one entry to both, ""
										// when it has no dependencies.
										pnamelist.add(basefilename);
										
										String dep = (String)map.get("depends");
										
										if(dep != null && dep.trim().length() > 0){
											List insList = new ArrayList();
											StringTokenizer st = new StringTokenizer(dep,",");
											while(st.hasMoreTokens()){
												insList.add(st.nextToken());
											}
											
											// Tokens are sorted before they are lowercased and are
											// not trimmed. For example "B,a" sorts as "B","a",
											// because uppercase sorts first, and becomes "b,a".
											Collections.sort(insList);
											
											StringBuffer sb = new StringBuffer();
											for(int j = 0; j < insList.size(); j++){
												if(j > 0)
													sb.append(",");
												sb.append((String)insList.get(j));			
											}
																			
											deptxtList.add(sb.toString().toLowerCase());
											
										} else {
							            	deptxtList.add("");
							            }
										
										fileDataMap.put(basefilename, map);
										
									} catch (Exception e) {
										System.out.println("Error reading product description file " + tempFile.getName());
										// A product file that cannot be read stops the whole
										// update. The stream is closed either way.
										throw e;
									} finally {
										xmlFileStream.close();
									}
			        			}
			        		}
		        		}

		        		// LA test fix descriptions, keyed by product file base name
		        		HashMap testFixMap = new HashMap();
		    			// Test fix files are optional. Any failure here, even an Error, is logged
		    			// and the update goes on.
		    			try{
		    				String testfixDir = propdir + File.separator + "testfix";
		        			File dirff = new File(testfixDir);
		        			
		        			if(dirff.isDirectory()){
		        				File[] xmlFilesf = dirff.listFiles();
		        				File fif = null;
		                        if (xmlFilesf != null) {
		                            for (int m = 0; m < xmlFilesf.length; m++) {
		                            	fif = xmlFilesf[m];
		                				if (fif != null) {
		                					String filename = fif.getName().toLowerCase(); 
		            		        		String suffix = ".xml";
		            		        		if(filename.endsWith(suffix)){		        		
		            		        			int len = filename.length() - suffix.length();
		            		        			if(len > 0){
		            		        				FileInputStream xmlFileStream = new FileInputStream(fif);
		            		        				try {
		            		        					List testFixVector = TestFixXML.getTestFixList(xmlFileStream);
		            		        					basefilename = filename.substring(0,len);
		            		        					// A test fix file is kept only when a product file
		            		        					// of the same base name exists, or when its name is
		            		        					// tpae. The tpae fixes are handled before any
		            		        					// product.
		            		        					if(!pnamelist.contains(basefilename) && !basefilename.equalsIgnoreCase("tpae")){
		            		        						out.println(commentFlag +"WARNING: LA Test Fix xml file " + filename + " found with no matching product xml. Continuing.......");
		            		        					} else {
		            		        						testFixMap.put(basefilename,testFixVector);
		            		        					}
		            		        				} catch (Exception e) {
		            		        					out.println("Error reading LA Test Fix description file " + fif.getName());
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
		        			
		                	List tpaeNumsFix = (List)testFixMap.get("tpae");
		                	if(tpaeNumsFix != null){
		                		out.println(commentFlag +"Start processing LA Test Fix xml file tpae.xml.");
		                		int cnt  = tpaeNumsFix.size();
		                		for(int ty = 0; ty <  cnt; ty++){
		                			HashMap addjFixList = (HashMap)tpaeNumsFix.get(ty);
		                			String aparextfix =  (String)addjFixList.get("apar");
		                			if(aparextfix != null && !aparextfix.trim().equals("")){
		                				// tpae fixes are recorded with fixed product name, release
		                				// and hot fix level values rather than values from a
		                				// product file.
		                				String temppName = "Tivoli's process automation engine";
		                				String major = "7";
		                				String minor = "5";
		                				String modlevel = "0";
		                				String patch = "4";
		                				
		                				String relVersion = major+"."+minor+"."+modlevel+"."+patch;

		                		    	String hhfLevel = "20131023-1200";
		                		    	
		                		    	TestFixUpdate testFixUpdate = new TestFixUpdate(temppName,relVersion,hhfLevel);
		                		    	testFixUpdate.setAparNum(aparextfix);
		                		    	testFixUpdate.setFileNames((String)addjFixList.get("filenames"));		                		    	
		                		    	testFixUpdate.setRemarks((String)addjFixList.get("remarks"));
		                		    	testFixUpdate.setFixedDate((String)addjFixList.get("mm-dd-yyyy"));
		                		    	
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
		      			
		      			DependencyCheck depCheck = new DependencyCheck();
		    	        for(int i = 0; i<pnamelist.size(); i++){
		    	        	String dd = (String)deptxtList.get(i);
		    	        	if(dd != null && dd.trim().length() > 0){
		    	        		out.println(commentFlag + "Product \"" + (String)pnamelist.get(i) + "\" depends on \"" + dd +"\"");
		    	        	}
		    	        }
		    	        
		    	        // Install order comes from the product names and their dependency lists.
		    	        // Dependency errors are printed to console and log but do not stop the
		    	        // update.
		    	        List plist1 = depCheck.computeInstallOrder(pnamelist, deptxtList);
		    	        	      			
		    	        System.out.println( "Product install order: " + plist1);
		    	        out.println(commentFlag + "Product install order: " + plist1);

		                if (depCheck.hasErrors()){
		                	depCheck.printErrors(System.out);
		                	depCheck.printErrors(out);
		                }
		                
		      			// Generate all product extension classes first, keyed by product name
		                HashMap psdiClasses = populateAllExtensionClasses(plist1, fileDataMap);

		                // Undo extensions before any product is processed
		                undoClassExtensionForFirstClass(psdiClasses);

		                // Install each product in dependency order
		                for(int k = 0; k<plist1.size(); k++){ 
			    	        String pfile = (String)plist1.get(k);
			    	        // Each product map supplies name, dbmaxvarname, dbversion,
			    	        // hfdbmaxvarname, hfdbversion, lastdbversion, dbscripts, rmicclass and
			    	        // extensions.
			    	        HashMap ff = (HashMap)fileDataMap.get(pfile);		    	        
			    	        
			    	        String propName = (String) ff.get("name");
			    	        String dbVersionVar = (String) ff.get("dbmaxvarname");
			    	        String prodNewVersion = (String) ff.get("dbversion");
			    	        String hfdbMaxVar = (String) ff.get("hfdbmaxvarname");
			    	        String hfProdNewVersion = (String) ff.get("hfdbversion");
			    	        
			    	        String[] prodLastVersion = Version.getRelDBBuildStrings((String)ff.get("lastdbversion"));
			    	        
			    	        String dbScriptDir = (String) ff.get("dbscripts");
			    	        productCustomObjs.put(pfile, dbScriptDir);
			    	        
			    	        String rmicClass = (String) ff.get("rmicclass");
			    	    	if(rmicClass != null) {
			    	    		// rmicclass holds a comma-separated list. Every name is queued and
			    	    		// compiled only after all products are done.
			    	    		StringTokenizer st = new StringTokenizer(rmicClass,",");
			    	    		while(st.hasMoreTokens()) {
			    	    			rmicClasses.add(st.nextToken());
			    	    		}
			    	    	}
			    	    	
			    	        HashMap extObjs = (HashMap) ff.get("extensions");		    	    
		                	
		                	// check if a_customer.xml is missing or not.
		                	if(k == 0 && extObjs != null && !extObjs.isEmpty() && 
		                			!pfile.equalsIgnoreCase("a_customer") &&
		                			!(new File(tempDir+ File.separator + "a_customer.xml").exists())){
			                	if(!silentCustXML)
			                	{
			                		System.out.println("Product " + propName + " has extensions but a_customer.xml file does not exist."+
			                		"Do you want to continue(Y/N)?");
				                	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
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
			    	        // Each product repeats the base steps in the same order: its scripts,
			    	        // then class resets, then its hot fix scripts.
			    	        startProcess(c, propName, dbVersionVar, prodNewVersion, prodLastVersion, null, dbScriptDir, hfdbMaxVar, hfProdNewVersion);
			    	         
			    			resetClasses(c, propName, dbScriptDir);
			    			runHotFixScripts(propName, c, prodNewVersion, hfProdNewVersion, hfdbMaxVar, dbScriptDir);

			    			// Test fixes for this product run after its scripts. Failures are
			    			// logged and do not stop the update.
			    			try{
			    				List prodNumsFix = (List)testFixMap.get(pfile);
			    				if(prodNumsFix != null){
			    					out.println(commentFlag +"Start processing LA Test Fix xml file " + pfile + ".xml.");
			    					int cnt = prodNumsFix.size();
			    					for(int ty = 0; ty < cnt; ty++){
			    						HashMap addjFixList = (HashMap)prodNumsFix.get(ty);
			    						String aparnum = (String)addjFixList.get("apar");
			    						if(aparnum != null && !aparnum.equals("")){
			    							String major = (String)ff.get("major");
			    							String minor = (String)ff.get("minor");
			    							String modlevel = (String)ff.get("modlevel");
			    							String patch = (String)ff.get("patch");
			    							
			    							String relVersion = major+"."+minor+"."+modlevel+"."+patch;
			    							
			    							String hhfLevel = (String)ff.get("hotfixlevel");
			    							
			    							TestFixUpdate testFixUpdate = new TestFixUpdate(propName,relVersion,hhfLevel);
			    							testFixUpdate.setAparNum(aparnum);
			    							testFixUpdate.setFileNames((String)addjFixList.get("filenames"));
			    							testFixUpdate.setRemarks((String)addjFixList.get("remarks"));
			    							testFixUpdate.setFixedDate((String)addjFixList.get("mm-dd-yyyy"));
			    							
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
			    			
			    			if(extObjs != null){
			    				setupLogfile();
			    			}

			    			// attrmap is filled only for products that have extensions.
			    			HashMap attrmap = new HashMap();
		                    if(extObjs != null && !extObjs.isEmpty()){
		                    	removeExtendsFromAttrbuteValues(extObjs, attrmap);

		                    	HashMap setValues = (HashMap)attrmap.get("mboset");
		                    	if(setValues != null){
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

	                	    // The first product's attributes seed sysTable directly. Each later
	                	    // product's attributes are merged through RunExtension, which gets the
	                	    // table so far and returns the new one. attrmap is never null here,
	                	    // only possibly empty.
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
			error  = true;
			setupLogfile();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(bo,true));
    		out.println(bo.toString());
    		
            throw e;
		} finally {
                // Finishing steps run only when no exception was thrown: views, system tables,
                // sequences, search type, text search restart, rmic compilation, the DB2 script
                // and xml extensions. A failure here is logged and marks the run as ERROR but is
                // not rethrown.
                if(!error && c != null) {
    				try {
    				adjustViews(c, util);
    				
    				System.out.println("Updating system tables..");
    				updateSystemTables(c, sysTable);
    				updateAllSequences(c);
    				updateSearchType(c);
    				textSearchHelper.restartTextJobs();
    		    	rmicClasses(setClasses);
    		    	rmicClasses(mboClasses);
    		    	rmicClasses(serviceClasses);
    				rmicClasses(rmicClasses);
    				generateDB2TextSearchScript();
    				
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
            									
			// Log and DB2 script streams are closed on every path. Both DB2 streams are opened
			// together, so one null check covers both.
			if ((out != null))
			{
				out.flush();
				out.close();
			}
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
     * Copies each known extension type from fileObjs into filterObjs with the "/&&1/" marker and
     * the rest of the key removed. Types that are absent or empty get no entry. The xmlextend and
     * xmlextendb maps are put as the same map objects.
     */
    public void removeExtendsFromAttrbuteValues(HashMap<String, HashMap<String, String>> fileObjs,
    		HashMap<String, HashMap<String, String>> filterObjs) throws Exception{

    	HashMap vv = (HashMap)fileObjs.get("mboset");

    		if(vv != null && !vv.isEmpty()){
    			HashMap t =  new HashMap();
    			removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("mboset", t);    			
    		}//if
    	
    		vv =(HashMap)fileObjs.get("mbo");
    		if(vv != null && !vv.isEmpty()){
    			HashMap t = new HashMap();
    			removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("mbo", t);    			    			
    		}//if
    	
    		vv =(HashMap)fileObjs.get("service");
			if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("service", t);    			    			
			}//if

    		vv =(HashMap)fileObjs.get("field");
    		if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("field", t);    			    			
    		}//if
        
    		vv =(HashMap)fileObjs.get("bean");
    		if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("bean", t);    			    			
    		}//if
    	
    		vv =(HashMap)fileObjs.get("class");
    		if(vv != null && !vv.isEmpty()){
				HashMap t = new HashMap();
				removeExtendsFromAttrbuteForType(vv,t);
    			filterObjs.put("class", t);    			    			
    		}//if
    	
    		// xml extensions are copied unchanged
			vv =(HashMap)fileObjs.get("xmlextend");
    		if(vv != null && !vv.isEmpty()){
    			filterObjs.put("xmlextend", vv);    			    			
    		}//if

    		vv =(HashMap)fileObjs.get("xmlextendb");
    		if(vv != null && !vv.isEmpty()){
    			filterObjs.put("xmlextendb", vv);    			    			
    		}//if
    }
    
    /**
     * Key "a/&&1/b" becomes "a". Two keys that reduce to the same name collide, and the one
     * iterated last wins; HashMap iteration order is not defined.
     */
    public void removeExtendsFromAttrbuteForType(HashMap<String, String> fileObjs,HashMap<String, String> filterObjs) throws Exception{

    	Iterator it = fileObjs.keySet().iterator();
    	while(it != null && it.hasNext()){
    		String str= (String)it.next();
    		String value = (String)fileObjs.get(str);
    		
    		// strip the "/&&1/" suffix from the key
    		int len  = str.indexOf("/&&1/");

    		 if(len >= 0){
    			 str = str.substring(0, len);
    		 }//if   		 
    		
    		 filterObjs.put(str, value);
    	}
    }
    
    /**
     * Undo the class extensions of every class type before the products are processed.
     */
	public void undoClassExtensionForFirstClass(HashMap<String, HashMap<String, LinkedHashMap<String, String>>> psdiClasses) throws Exception{
		
			out.println(commentFlag + "************************Start undo extension.... ");
	        	
        	// Types are undone in this fixed order. The xml extension types are not part of it.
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
} //updateDB
