package psdi.tools;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import psdi.configure.UpgConstants;
import psdi.configure.Util;
import psdi.dbmanage.ScriptRun;
import psdi.dbmanage.taglog.TaggedLogger;
import psdi.util.MXFormat;
import psdi.util.MXProperties;

import sun.rmi.rmic.Main;

public class UpdateDB implements UpgConstants
{

	PrintStream out = null;
	boolean db2TextScript = false;

	String inDir = null;

	Properties properties = null;
	String propfile = null;
	String propdir = null;
	String outfile = null;
	String outdir = null;
	String user = null;
	String password = null;
	String dbUrl = null;
	String classDir = null;

	boolean silentCustXML = false;
	boolean installMode = false;
	boolean resetClassOff = false;
	
	Util util = null;
	Hashtable<String, Element> appIndex; // control id -> element of the current application

	public boolean forBuildTest = false; // set by -b for the internal db build test
	public String sqlTerm = ";";
	public String commentFlag = "-- ";

	private TaggedLogger logger = null;

	/**
	 * during upgrade, prevent running if there are pending configuration changes (maxobjectcfg and/or maxsysindexes).
	 */
	private void checkPendingConfiguration() throws Exception {
		// Any maxobjectcfg or maxsysindexes row whose changed is not 'N' counts as pending. In
		// that case the whole JVM ends with status 1 instead of an exception being thrown.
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

		for (Iterator<String> i = params.keySet().iterator() ;i.hasNext();)
		{
			paramName = (String)i.next();
			paramValue = (String)params.get(paramName);

			// -b, -z and -j take no value; their presence alone sets the flag.
			if (paramName.equalsIgnoreCase("-b"))
			{
				System.out.println("This is for internal db build test...");
				forBuildTest = true;
			}
			else if (paramName.equalsIgnoreCase("-f"))
			{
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
				// Only the value "1" turns these flags on; any other value leaves them off.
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
		// Defaults are applied only after all parameters are read, so blank values also fall back
		// to them.
		if (inDir == null || inDir.trim().length()==0)
			inDir = "en";
		if (propfile == null || propfile.trim().length()==0)
			propfile = "maximo.properties";
		if (propdir == null || propdir.trim().length()==0)
			propdir = getMaximoRootDirectory();
		// The properties file must be loaded before the database defaults below, which read
		// mxe.db.url, mxe.db.user and mxe.db.password from it.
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
	private void insertMaxupg(Connection conn, String fp, String delta) throws Exception
	{
		// delta becomes the variable name and fp its value. The same name is registered in
		// maxvartype as a SYSTEM variable, and both inserts are committed at once.
		StringBuffer buf = new StringBuffer();
		buf.append("insert into maxvars (varname, varvalue, maxvarsid) values (").append('\'').append(delta).append('\'').append(", ").append('\'').append(fp).append('\'').append(", maxvarsseq.nextval) ");
		StringBuffer buf1 = new StringBuffer();
		buf1.append("insert into maxvartype (varname, vartype, maxvartypeid) values (").append('\'').append(delta).append('\'').append(", 'SYSTEM', maxvartypeseq.nextval) ");
		ScriptRun.executeSql(conn, logger, new String[] {buf.toString(), buf1.toString()});
		conn.commit();
	}

	/**
	 * Each class is loaded first, so a class that cannot be found fails before rmic runs. Stubs
	 * are generated with the v1.2 protocol into classDir, using the current class path. The first
	 * failure is echoed to the console and to out, then rethrown, so the remaining classes are not
	 * processed.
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
					// An rmic failure is turned into an exception so it goes through the same
					// error reporting as a load failure.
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
	 * Each category is keyed by mboset, field, service or bean. A missing category yields null,
	 * which the called method treats as nothing to do. Each category commits on its own, so a
	 * failure in a later one leaves the earlier ones committed.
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
						// This text copy of the statement is only echoed to the script output. The
						// executed statement binds the same values as parameters. Object names are
						// upper-cased, and class names are used as given.
						StringBuffer sql = new StringBuffer();
						String objName = (String) i.next();
						String clsName = (String) updates.get(objName);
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
				// All keys are committed together after the loop. Any failure rolls back every
				// update made in this call before the exception is rethrown.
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
						// Keys look like object/X1/attribute, so "asset/X1/status" updates object
						// ASSET, attribute STATUS. Keys without the separator are skipped without
						// output.
						String objName_Attr = (String) i.next();
						String spacer = "/X1/"; // separates object name and attribute name in the key
						int ix = objName_Attr.indexOf(spacer);
						if(ix >= 0)
						{
							StringBuffer sql = new StringBuffer();
							String objName = objName_Attr.substring(0,ix);
							String attrName = objName_Attr.substring(ix + spacer.length());
							String clsName = (String) updates.get(objName_Attr);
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
				// As with maxobject, one commit covers every key, and any failure rolls them all
				// back.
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
		if(updates == null)
			return;

		PreparedStatement stmtMaxAttr = null;
		try {
			if(conn != null)
			{
				Iterator i = updates.keySet().iterator();
				while(i != null && i.hasNext())
				{
					try {
						StringBuffer sql = new StringBuffer();
						String srvName = (String) i.next();
						String clsName = (String) updates.get(srvName);
						sql.append("update maxservice ");
						sql.append(" set classname = '");
						sql.append(clsName);
						sql.append("' where servicename = '" + srvName.toUpperCase() + "'");
						
						stmtMaxAttr = conn.prepareStatement("update maxservice  set classname = ? where servicename = ?");
						stmtMaxAttr.setString(1, clsName);
						stmtMaxAttr.setString(2, srvName.toUpperCase());
						out.println(commentFlag + "Updating maxservice for object: " + srvName.toUpperCase() + " classname: " + clsName);
						out.println(sql.toString());
						out.println(sqlTerm);
						
						stmtMaxAttr.executeUpdate();
						
						out.println(commentFlag + "Successful");
					}
					catch(Exception e) {
						throw e;
					}
					finally {
						try {
							if(stmtMaxAttr != null)
								stmtMaxAttr.close();
						}
						catch(Exception e1) {
						}
					}
				}
				// One commit covers every service, and any failure rolls them all back.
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
		if(updates == null)
			return;

		try {
			if(conn != null)
			{
				Iterator i = updates.keySet().iterator();
				// Keys have the form app/X1/control. Grouping them by app means each presentation
				// document is loaded, changed and saved once, however many of its controls change.
				HashMap appMap = new HashMap();// key = app, value = hashmap with key = control id, value = beanclass  
				while(i != null && i.hasNext())
				{
					String appId_ctrlId = (String) i.next();
					String spacer = "/X1/"; // separates app id and control id in the key
					int ix = appId_ctrlId.indexOf(spacer);
					// Keys without the /X1/ separator are skipped without a message.
					if(ix >= 0)
					{
						String appId = appId_ctrlId.substring(0,ix);
						String ctrlId = appId_ctrlId.substring(ix + spacer.length());
						String beanClass = (String) updates.get(appId_ctrlId);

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
						// An app with no maxpresentation row aborts the whole bean update.
						if(elem == null)
							throw new Exception("App " + appId + " not found in maxpresenation");

						// The index is cleared for each application so that ids from a previously
						// processed app are not treated as duplicates in this one.
						appIndex = null;
						buildAppIndex(appId,elem);

						Iterator k = ctrlMap.keySet().iterator();
						while(k != null && k.hasNext())
						{
							String ctrlId = (String) k.next();
							String beanClass = (String) ctrlMap.get(ctrlId);
							Element ctrlElem = (Element) appIndex.get(ctrlId);
							// Control ids absent from the document are skipped silently, and the
							// document is still saved.
							if(ctrlElem != null)
							{
								out.println(commentFlag + "Setting beanclass in maxpresentation for control: " + ctrlId + " old value: " +  
									 ctrlElem.getAttribute("beanclass") + " new value: " + beanClass);
								ctrlElem.setAttribute("beanclass",beanClass);
							}
						}
						// Each app is committed separately inside saveApplicationDocument. When a
						// later app fails, the rollback below only undoes the current app and
						// earlier apps stay saved.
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
	 * Writes el and its element descendants as indented XML, one tab per depth. Only Element
	 * children are written, so text and comment nodes are dropped. However, any child node,
	 * including text, makes the element get a separate closing tag instead of "/>".
	 */
	protected void writeFormatedDocument(PrintStream output, int tabCount, Element el) {
		String nodeName = (String) el.getNodeName();
		NodeList children = el.getChildNodes();
		boolean hasChildren = false;
		if (children.getLength() > 0)
			hasChildren = true;

		NamedNodeMap attributes = el.getAttributes();

		// A blank line is written before each dialog and presentation element.
		if (nodeName.equalsIgnoreCase("dialog") || nodeName.equalsIgnoreCase("presentation"))
			output.println();

		// The XML declaration is written only for a presentationset element.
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
	 * Returns c tabs; a zero or negative c gives an empty string.
	 */
	protected String getTabString(int c) {
		String tempVar = "";

		for (int i = 0; i < c; i++) {
			tempVar = tempVar + "\t";
		}
		return tempVar;
	}

	/**
	 * "&" is handled first, so the ampersands added by the later replacements are not escaped
	 * again.
	 */
	protected String handleSpecialChars(String stringValue) {
		stringValue = replaceSpecialCharsForXML(stringValue, "&", "&amp;");
		stringValue = replaceSpecialCharsForXML(stringValue, "<", "&amp;lt;");
		stringValue = replaceSpecialCharsForXML(stringValue, ">", "&amp;gt;");
		stringValue = replaceSpecialCharsForXML(stringValue, "\"", "&quot;");
		return stringValue;
	}

	/**
	 * Replaces every occurrence of oldString with newString, but leaves an occurrence alone when
	 * the text starting there already equals newString, so an entity already in place is not
	 * escaped twice. A null argument returns inString unchanged.
	 */
	private String replaceSpecialCharsForXML(String inString,String oldString, String newString) {
		int currentPos = -1;
		int endPos = 0;

		if (inString == null || newString == null || oldString == null)
			return inString;

		while ((currentPos = inString.indexOf(oldString, endPos)) >= 0) {
			String prev = "";
			// Near the end of the string that window would run past its length, so the whole
			// string is used to keep substring in range.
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
	 * appIndex is null. An element without an id is removed from the document and its subtree is
	 * not indexed.
	 */
	private void buildAppIndex(String appId, Element elem) throws Exception {
		if(appIndex == null)
			appIndex = new Hashtable<String, Element>();

		if(elem == null)
			return;

		String id = elem.getAttribute("id");
		// getAttribute returns an empty string, not null, when the attribute is absent, so this
		// test covers both a missing and an empty id.
		if (id.equals("")) {
			((Element) elem.getParentNode()).removeChild(elem); // if the element does not have an ID, remove this element.
			return;
		}
		
		// In toolbox, repeated ids stay in the document, and put keeps only the last element seen
		// for each id.
		if(appIndex.containsKey(id) && !appId.equalsIgnoreCase("toolbox")) 
			//toolbox app has same ids(no guids).
			// if the element's ID is already indexed, remove this element.
			((Element) elem.getParentNode()).removeChild(elem); 
		
		appIndex.put(id, elem);

		NodeList children = elem.getChildNodes();

		for(int i= 0;i<children.getLength();i++)
		{
			if(children.item(i) instanceof Element)
				buildAppIndex(appId,(Element)children.item(i));	
		}
	}

	/**
	 * Looks up the row by upper-cased app name and returns its root element, or null when no row
	 * exists. Any failure, including a parse error, is rethrown as an Exception naming the app.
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
				this.getFormattedElement(sbuf, 0, el);
				String presentation = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sbuf;
				String dbProductName = conn.getMetaData().getDatabaseProductName().toUpperCase();
				// The presentation is bound differently for each database: SQL Server takes a
				// plain string, Oracle a CLOB locator, and DB2 a character stream with its length.
				if(dbProductName != null && dbProductName.indexOf("MICROSOFT") >= 0) {
					stmtInsert.setString(1, presentation);
				}
				else if(dbProductName != null && dbProductName.indexOf("ORACLE") >= 0) {
					// oracle: fill the clob locked from dummy_table and bind it.
					stmtLoad = conn.createStatement();
					// "for update" locks the dummy_table row so its CLOB can be written. The CLOB
					// is truncated first so no text from an earlier save remains past the new end.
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

				stmtInsert.setString(2, appId);
				
				// echo the update statement to the script output
				StringBuffer buf = new StringBuffer();
				buf.append("update maxpresentation set presentation = "); 
				buf.append("'" + presentation + "'");
				buf.append(" where app = '" + appId);
				buf.append(" ') ");
				if (out != null)
				{
					out.println(commentFlag + "insertProductUpdate: ");
					out.println(buf);
					out.println(sqlTerm);
				}
				stmtInsert.executeUpdate();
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
}
