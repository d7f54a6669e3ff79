package psdi.tools;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;
import psdi.configure.Util;

/**
 * Applies product update data to the database: menu entries, product update and test fix rows,
 * search type settings and extension maps. Statements are echoed to out.
 */
public class UpdateDB implements UpgConstants {	

	PrintStream out = null;
	String inDir = null;
	String errorTxt = "";
	
	Util util = null;
	/**
	 * Written on its own line after each logged statement.
	 */
	public String sqlTerm = ";";
	/**
	 * Prefixes log lines that are not SQL statements.
	 */
	public String commentFlag = "-- ";
	
	/**
	 * inserts the maxmenu entry passed in.  There should be just one entry with
	 * a given menu and keyvalue. The other fields are treated as its data.
	 */
	private void insertMaxmenu(Connection c, HashMap<String,String> n, String stmt) throws Exception { 
		Statement st = null;
		try {
			if (c != null) {
				String maxAPP = n.get("moduleapp");
				if (maxAPP != null) maxAPP = maxAPP.toUpperCase();
				String maxMenuType = n.get("menutype");
				if (maxMenuType != null) maxMenuType = maxMenuType.toUpperCase();
				String maxEleType = n.get("elementtype");
				if (maxEleType != null) maxEleType = maxEleType.toUpperCase();
				String keyValue = n.get("keyvalue");
				if (keyValue != null) keyValue = keyValue.toUpperCase();
				String sqlApp = escapeString(maxAPP);
				String sqlMenuType = escapeString(maxMenuType);
				String sqlEleType = escapeString(maxEleType);
				String sqlKeyValue = escapeString(keyValue);
				// if the menu exists for MODULEAPP/MENUTYPE/ELEMENTTYPE/KEYVALUE skip step
				String check = "select 1 from maxmenu where moduleapp = '" + sqlApp + "' and menutype = '" + sqlMenuType
					+ "' and elementtype = '" + sqlEleType + "' and keyvalue='"+ sqlKeyValue + "'";
				// An exact match on all four keys means the entry is already present, so a rerun
				// inserts nothing.
				if (!util.rowFound(check)) {
					PreparedStatement bind_st = c.prepareStatement("select tabdisplay, position, subposition, headerdescription, url, accesskey, image, visible, maxmenuid from maxmenu "
															 + "where moduleapp = ? and menutype = ? and elementtype = ? and keyvalue = ?");
					bind_st.setString(1,stmt);
					bind_st.setString(2,maxMenuType);
					bind_st.setString(3,maxEleType);
					bind_st.setString(4,keyValue);
					bind_st.execute();
					ResultSet rs = bind_st.getResultSet();
					String tabdisplay = null, position = null, subposition = null, headerdescription = null, url = null, accesskey = null, image = null, visible = null;
					Long m_maxmenuid = null;
					if (rs.next()) {  // take the values of the existing row
						tabdisplay = escapeString(rs.getString(1));
						position = rs.getString(2);
						subposition = rs.getString(3);
						headerdescription = escapeString(rs.getString(4));
						url = escapeString(rs.getString(5));
						accesskey = escapeString(rs.getString(6));
						image = escapeString(rs.getString(7));
						visible = rs.getString(8);
						m_maxmenuid = rs.getLong(9);
					} else {
						tabdisplay = escapeString(n.get("tabdisplay"));
						position = n.get("position");
						subposition = n.get("subposition");
						headerdescription = escapeString(n.get("headerdescription"));
						url = escapeString(n.get("url"));
						accesskey = escapeString(n.get("accesskey"));
						image = escapeString(n.get("image"));
						visible = n.get("visible");
					}
					position = toNumericLiteral(position);
					subposition = toNumericLiteral(subposition);
					// format non-numeric values
					if (tabdisplay == null || tabdisplay.equals("")) tabdisplay = "null"; else tabdisplay = "'" + tabdisplay.toUpperCase() + "'";
					if (headerdescription == null || headerdescription.equals("")) headerdescription = "null"; else headerdescription = "'" + headerdescription + "'";
					if (url == null || url.equals("")) url = "null"; else url = "'" + url + "'";
					if (accesskey == null || accesskey.equals("")) accesskey = "null"; else accesskey = "'" + accesskey + "'";
					if (image == null || image.equals("")) image = "null"; else image = "'" + image + "'";
					// "true" gives 1, and "false" or a missing value gives 0. Any other text goes
					// on to toNumericLiteral, so "1" is kept and non-numeric text throws
					// NumberFormatException.
					if (visible != null && visible.equalsIgnoreCase("true")) visible = "1"; else if (visible != null && visible.equalsIgnoreCase("false")) visible = "0"; else if (visible == null) visible = "0";
					visible = toNumericLiteral(visible);
					// if two entries have the same position/subposition for a menutype/appname combination, move to the next free position with subposition 0
					String duplicateQuery = "select 1 from maxmenu where menutype = '" + sqlMenuType + "' and moduleapp = '" + sqlApp + "' and position = " + position + " and subposition = " + subposition;
					// Position and subposition must be unique per menu type and app. On a clash
					// the entry moves to a free position with subposition 0.
					if (util.rowFound(duplicateQuery)) {  // duplicate position/subposition query
						String[] positionResults = menuGetPositionAndSub(c, maxMenuType, maxAPP, maxEleType, keyValue);
						String positionNext = null;
						// An existing row's position is the starting point for the free-slot
						// search. Otherwise max(position) + 1 is used, which is above every
						// current position.
						if (positionResults[0] != null && !positionResults[0].equals("")) { // found it by searching eletype(s)
							positionNext = menuGetNextPosition(maxMenuType, maxAPP, positionResults[0]); // next available position
						} else {  // use the max to be certain its unique
							String maxposition = util.selectString("select max(position) + 1 from maxmenu where menutype = '" + escapeString(maxMenuType.toUpperCase()) + "' and moduleapp = '" + escapeString(maxAPP.toUpperCase()) + "'");
							positionNext = maxposition;
						}
						position = positionNext;
						subposition = "0"; // match position with new subposition of 0
					}
					// Insert the maxmenu row
					String dbName = c.getMetaData().getDatabaseProductName();
					Long m_max = MaxSequence.generateKey(c, "MAXMENU", "MAXMENUID");
					String sql = "";			      
					sql = "insert into maxmenu(maxmenuid,menutype,moduleapp, elementtype, keyvalue, position, subposition,  tabdisplay,visible,headerdescription,url,accesskey,image) values (" + 
						m_max + ",'" + sqlMenuType 
						+ "','" + sqlApp + "','" + sqlEleType 
						+ "','" + sqlKeyValue  
						+ "'," + position + "," + subposition 
						+ "," + tabdisplay + "," + visible 
						+ "," + headerdescription + "," + url
						+"," + accesskey + "," + image + ")"; 

					// The insert is built in one SQL form and rewritten for SQL Server or DB2
					// before it is executed or logged.
					if (dbName.equalsIgnoreCase("Microsoft SQL Server")) sql = CommonShell.reformatForSqlsvr(c,sql); 
					else if (dbName.indexOf("DB2") >= 0) sql = CommonShell.reformatForDB2(c,sql); 	      

					// The statement is echoed before it runs, so the log shows it even if
					// execution fails.
					if (out != null) {
						out.println(commentFlag + "extendpresentation add maxmenu: ");
						out.println(sql);
						out.println(sqlTerm);
					}		  
					st = c.createStatement(); 
					st.execute(sql);
					// m_maxmenuid is set only when an existing row supplied the values, so
					// translations are copied only in that case.
					if (m_maxmenuid != null) { // copy linked records
						copyLMaxMenuRecords(c,dbName,m_maxmenuid,m_max);
					}
					// A single commit covers the maxmenu row and its l_maxmenu copies, and the
					// catch block rolls both back together.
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
			} catch(Exception e2) {}
		}
	}

	private static String toNumericLiteral(String value) {
		// Null and blank values are returned as they are, not converted.
		if (value == null || value.trim().equals("")) return value;
		// Normalises to plain notation so the value can be placed unquoted in SQL. For example
		// "1E+1" becomes "10" and " 3.50 " becomes "3.50". Non-numeric text throws
		// NumberFormatException.
		return new BigDecimal(value.trim()).toPlainString();
	}
 
 /**
  * Copies every l_maxmenu translation of the parent maxmenu row to the new child row, with the
  * same header description and language code.
  */
 private void copyLMaxMenuRecords(Connection c,String dbName, Long parent, Long child) throws Exception {
 	Statement p = null, p1 = null;
 	try {
 		p = c.createStatement();		 
 		// ownerid is compared as a quoted string literal.
 		p.execute("select headerdescription, langcode from l_maxmenu where ownerid = '" + parent + "'");
 		ResultSet rs2 = p.getResultSet();
 		while (rs2.next()) {
 			String d = escapeString(rs2.getString(1));
 			String lc = escapeString(rs2.getString(2));
 			String sql = "insert into l_maxmenu(headerdescription, ownerid, langcode, l_maxmenuid) values (" 
 				+ "'" + d + "', " + child + ", '" + lc + "', l_maxmenuuseq.nextval)";
 			if (dbName.equalsIgnoreCase("Microsoft SQL Server")) sql = CommonShell.reformatForSqlsvr(c,sql); 
 			else if (dbName.indexOf("DB2") >= 0) sql = CommonShell.reformatForDB2(c,sql); 	
 			if (out != null) {
 				out.println(commentFlag + " extendpresentation add l_maxmenu: ");
 				out.println(sql);
 				out.println(sqlTerm);
 			}
 			p1 = c.createStatement();
 			p1.execute(sql);
 		}
 	} finally {
 		try {
 			if (p != null) p.close();
 		} finally {
 			if (p1 != null) p1.close();
 		}	
 	}
 }
 
  /**
   * Returns {"", ""} when no row matches. Inputs are uppercased to match stored keys and must not
   * be null.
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
  
  public String menuGetNextPosition(String menu, String maxapp, String position) throws Exception {
    // position must be integer text. Decimal or blank input throws NumberFormatException.
    int posnext = new Integer(position).intValue();
    String prefix = "select 1 from maxmenu where menutype = '" + escapeString(menu.toUpperCase()) + "' and moduleapp = '" + escapeString(maxapp.toUpperCase()) + "' and position = ";
    // A free starting position is returned unchanged.
    if (!util.rowFound(prefix + posnext))
      return position;
    // Probes upward one step at a time. With 10 and 11 taken and 12 free, a start of 10 returns
    // "12".
    posnext++;
    while (util.rowFound(prefix + posnext)) posnext++;
    return new Integer(posnext).toString();
  }
  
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
        // The key is generated before the log line is built so the logged id matches the row
        // inserted.
        m_maxprodupid = MaxSequence.generateKey(c, "PRODUCTUPDATE", "PRODUCTUPDATEID");
        st.setLong(6,m_maxprodupid);
        
        // This text is only written to the log; the statement itself uses bind parameters.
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
          out.println(debugText);
          out.println(sqlTerm);
        }  
        
        st.executeUpdate(); 
        // Each product update row is committed on its own.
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
		PreparedStatement st = null, st2 = null;
		try {		  
			// A null connection ends the method without doing anything.
			if (c == null) return;	  
			boolean found = false;
			boolean isInsert = true;
			ResultSet rs = null;		  
			String p1 = newValue.getProduct();;
			String p2 = newValue.getVersion();
			String p3 = newValue.getHfLevel();
			String p4 = newValue.getAparNum();
			String p5 = newValue.getRemarks();
			String p6 = newValue.getFixedDate();
			String p7 = newValue.getFileNames();		  
			StringBuffer whereClause = new StringBuffer();		  
			whereClause.append("product=?");
			whereClause.append(" and version=?");
			whereClause.append(" and aparnum=?");
			whereClause.append(" and hflevel");
			// A null hflevel needs "is null", since "= NULL" never matches a row in SQL.
			if (p3==null) whereClause.append(" is null");
			else whereClause.append("=?");
			StringBuffer debugWhere = new StringBuffer();
			debugWhere.append("product='"+p1+"'");
			debugWhere.append(" and version='"+p2+"'");
			debugWhere.append(" and aparnum='"+p4+"'");
			debugWhere.append(" and hflevel");
			if (p3==null) debugWhere.append(" is null"); 
			else debugWhere.append("='"+p3+"'");      
			// look for an existing entry
			StringBuffer sql = new StringBuffer();
			sql.append("select remarks, fixeddate, filenames from maxtestfix where ");
			sql.append(whereClause.toString());
                        st = c.prepareStatement(sql.toString()); 			    
			st.setString(1,p1); 
			st.setString(2,p2);
			st.setString(3,p4);
			// hflevel is bound only when it is not null, because the where clause then reads
			// "hflevel is null" and has just three placeholders.
			if (p3 != null) st.setString(4,p3); 		    
		        StringBuffer debugText = new StringBuffer();
                        debugText.append("select remarks, fixeddate, filenames from maxtestfix where ").append(debugWhere);
                        // out is used here without a null check, so it must be set before this
                        // method is called.
                        out.println(commentFlag + "processTestFixUpdate: ");
                        out.println(commentFlag + debugText.toString());
                        out.println(commentFlag + sqlTerm);
                        rs = st.executeQuery();
		  	// Every matching row is checked. found becomes true if any row differs, and isInsert
		  	// becomes false once any row exists.
		  	while (rs.next()) {
		  	    isInsert = false;  // entry found
		  	    String fixedDate = rs.getString("fixeddate");
		  	    String remarks = rs.getString("remarks");
		  	    String fileNames = rs.getString("filenames"); 
		  	    // Reference equality first catches both sides being null or the same string, so a
		  	    // null on both sides never counts as a difference.
		  	    boolean fixedDateDifferent = fixedDate != p6 && (fixedDate == null || !fixedDate.equals(p6));
		  	    boolean remarksDifferent = remarks != p5 && (remarks == null || !remarks.equals(p5));
		  	    boolean fileNamesDifferent = fileNames != p7 && (fileNames == null || !fileNames.equals(p7));
		  	    if (remarksDifferent || fixedDateDifferent || fileNamesDifferent) found = true;
		    	}
			// update entry if it differs
				 String dateSql = this.getDateSql(c);             
			// An update takes precedence. When rows exist and none differ, only a message is
			// written.
			if (found) {
			    // The update sets fixeddate, remarks, filenames and applydate on every row
			    // matching the where clause.
			    st2 = c.prepareStatement("update maxtestfix set fixeddate=?, remarks=?, filenames=?, applydate="+dateSql+" where "+whereClause.toString());
			    st2.setString(1,p6);
			    st2.setString(2,p5);
			    st2.setString(3,p7);
			    st2.setString(4,p1);
			    st2.setString(5,p2);
			    st2.setString(6,p4);
			    // Same shift as in the select: with a null hflevel the update has six placeholders
			    // and index 7 must stay unbound.
			    if (p3 != null) st2.setString(7,p3);
			          StringBuffer logText = new StringBuffer();
				  logText.append("update maxtestfix set fixeddate='" + p6 + "', remarks='" + p5 + "', filenames='" + p7 + "', ");
                                  logText.append("applydate=" + dateSql + " where ").append(debugWhere);
                                  out.println(commentFlag + "processTestFixUpdate:");
				  out.println(commentFlag + logText.toString());  
				  out.println(commentFlag + sqlTerm);
				  st2.executeUpdate();
				  c.commit();
			}
			else if (isInsert) {
				// insert entry if not found at all	
				StringBuffer sql2 = new StringBuffer();
				sql2.append("insert into maxtestfix(applydate, product, version, hflevel, aparnum, remarks, fixeddate, filenames, maxtestfixid) values (");
				sql2.append(dateSql+",?,?,?,?,?,?,?,?");
				sql2.append(" ) ");
				st2 = c.prepareStatement(sql2.toString());	
				st2.setString(1, p1);    
				st2.setString(2, p2);    
				st2.setString(3, p3);    
				st2.setString(4, p4);    
				st2.setString(5, p5);    
				st2.setString(6, p6);    
				st2.setString(7, p7);    
				Long m_maxtestfixid = MaxSequence.generateKey(c, "MAXTESTFIX", "MAXTESTFIXID");
				st2.setLong(8, m_maxtestfixid);    
				StringBuffer logText = new StringBuffer(); 
				logText.append("insert into maxtestfix(applydate, product, version, hflevel, aparnum, remarks, fixeddate, applydate, filenames, maxtestfixid) values (");
				logText.append(dateSql+",'"+p1+"','"+p2+"','"+p3+"','"+p4+"','"+p5+"','"+p6+"','"+"','"+p7+"','"+"'," + m_maxtestfixid);
				logText.append(" ) ");		  	    
				out.println(commentFlag + "processTestFixUpdate:");
				out.println(commentFlag + logText.toString());			  	    
				out.println(commentFlag + sqlTerm);         
				st2.executeUpdate();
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
                   		  if (st2 != null) st2.close();
			  } catch(Exception e3) {}
		  }
	  }
	
	public String[] getMXSListForProduct(String product) throws Exception {
		String[] mxsArray = null;
		try {
			String dirValue = getRootDirectory();
			String directory = dirValue + File.separator + inDir + File.separator + product;
			File dir = new File(directory);
			// Returns null when the product directory does not exist.
			if (dir.isDirectory()) {		
				mxsArray = dir.list(new MxsFileNameFilter(this,".mxs"));
				if (mxsArray != null && mxsArray.length >0) {
					// Arrays.asList is backed by mxsArray, so the sort orders that array in place.
					// The order is lexicographic, so "10.mxs" sorts before "2.mxs".
					List mxsList = Arrays.asList(mxsArray);
					if (mxsList != null) {
						Collections.sort(mxsList);
						mxsArray = (String[])(String[])mxsList.toArray(new String[0]);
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
	 	boolean searchTypeValid = true;
	 	Statement st = null;
	 	try {
	 		// The SEARCHTYPE domain is checked only when util.dbIn is 3. Otherwise TEXT counts as
	 		// valid and nothing is changed.
	 		if (util.dbIn == 3) {
	 			searchTypeValid = util.rowFound("select 1 from alndomain where domainid = 'SEARCHTYPE' and value = 'TEXT'");
	 		}
	 		// Search type and text search flags are changed in both the base and cfg tables,
	 		// followed by one commit.
	 		if (!searchTypeValid) {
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
	 		// The error is logged and not rethrown, and no rollback is issued here.
	 		setupLogfile();
	 		System.out.println("ERROR updating searchtype in maxattribute ");
	 		out.println(commentFlag + "ERROR updating searchtype in maxattribute ");
	 		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	 		e.printStackTrace(new PrintWriter(bos,true));
	 		out.println(bos.toString());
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
		System.out.println("Product: " + prodname + " extension update  starts...");
		out.println(commentFlag+"Product: " + prodname + " extension update  starts...");
		
		HashMap<String,String> editMBOSET = new HashMap<String,String>();
		HashMap<String,String> editMBO = new HashMap<String,String>();
		HashMap<String,String> editField = new HashMap<String,String>();
		HashMap<String,String> editService = new HashMap<String,String>();
		HashMap<String,String> editBean = new HashMap<String,String>();
		HashMap<String,String> editClass = new HashMap<String,String>();
			  
		// nothing to extend: return the edited maps unchanged
		if (in == null || in.isEmpty()) return edited;
				
		try {			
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
				editMBOSET = PutLastMapEntryToNewMap(userMBOSETChange,editMBOSET,null);  
				// PutLastMapEntryToNewMap reports failure through an "error" key. It is removed
				// before throwing so the finally block does not write it back into edited.
				if (editMBOSET.containsKey("error")) {
					editMBOSET.remove("error");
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
				// Only the class category passes the linked output map on to the merge.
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
                       System.out.println("Product: " + prodname + " extension update complete: ERROR");
		       // The thrown exception carries only this message, which is also kept in errorTxt.
		       errorTxt = "Error running Extensions for product: "+prodname;
		       out.println(commentFlag+errorTxt);
		       throw new Exception(errorTxt);
		}
		
		finally {		
			// Runs on success and on failure, so categories merged before an error stay in edited.
			// A category absent from both in and edited is stored as a null value.
			edited.put("mboset", editMBOSET);
			edited.put("mbo", editMBO);
			edited.put("field", editField);
			edited.put("service", editService);
			edited.put("bean", editBean);
			edited.put("class", editClass);
		}
		return edited;
	}
	
}
