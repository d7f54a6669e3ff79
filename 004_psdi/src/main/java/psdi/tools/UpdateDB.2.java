package psdi.tools;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;
import psdi.configure.Util;
import psdi.webclient.upgrade.MXApplyTransactions;

/**
 * Reverts class extensions recorded per product and keeps MAXSEQUENCE and the presentation tables
 * in step. When out is null, most steps skip their log lines.
 */
public class UpdateDB implements UpgConstants
{
  PrintStream out = null;
  String inDir = null;
  Util util = null;
  public String sqlTerm = ";";
  public String commentFlag = "-- ";
 /**
  *
  * This method uses Apache Byte Code Engineering Library to reverse from Newclass to Superclass
  */
  public void undoClassExtensionForType(String type, HashMap<String, HashMap<String, LinkedHashMap<String,String>>> entArray) throws Exception
  {
     // Does nothing when the type has no entry or an empty one. Each object is handled on its own,
     // with no state carried between objects.
     HashMap<String, LinkedHashMap<String, String>> mboHashMap = entArray.get(type);
     if (mboHashMap != null && !mboHashMap.isEmpty())
     {
	     Iterator mboExtendNames = mboHashMap.keySet().iterator();
	     while (mboExtendNames != null && mboExtendNames.hasNext())
	     {
	       String objectName = (String)mboExtendNames.next();
	       LinkedHashMap superclassmap = (LinkedHashMap)mboHashMap.get(objectName);
	       if (superclassmap != null)
	       {
	    	 //populates Extend from from the XML
	         String superClassFromXml = getSuperClassFromXmlExtendFrom(type, objectName, superclassmap);

	         // The extend-from value wins when present. Bytecode is read only when no entry names
	         // a class outside the map.
	         if (superClassFromXml == null || superClassFromXml.trim().length() == 0)
	         {
	            //Apache Byte Code Engineering Library if no Extend From in the XML
	            superClassFromXml = getSuperClassUndoTo(type, objectName, superclassmap);
	         }

	         //Go over the list of the extend attributes
	         Iterator superclassmapIterator = superclassmap.keySet().iterator();
	         // Only the first class in insertion order goes to UpdateClassFile, along with the
	         // whole map. Insertion order follows the product order used in
	         // populateAllExtensionClasses.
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
   * Returns the extend-from value that is not itself a key of the map, meaning the class outside
   * the chain of new classes. If several qualify, the last one in iteration order wins. Returns
   * null when none does, for example when every value is null, blank or another key.
   */
  public String getSuperClassFromXmlExtendFrom(String type, String objectName, LinkedHashMap<String,String> superclassmap) throws Exception
  {
     String superClassNeeded = null;

     //Go over the list of the extend attributes
     Iterator superclassmapIterator = superclassmap.keySet().iterator();
     String objectNameToPrint = objectName;
     // The separator is swapped for a comma only in the printed text. The map keys keep it.
     if (objectNameToPrint.indexOf("/X1/") > -1)
       objectNameToPrint = objectNameToPrint.replace("/X1/", ",");
     while (superclassmapIterator.hasNext())
     {
       String newClassName = (String)superclassmapIterator.next();
       String extendedfrom = (String)superclassmap.get(newClassName);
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
   * The same search as getSuperClassFromXmlExtendFrom, but it uses each class's real superclass
   * read through BCEL. Every key must be a class that BCEL's Repository can load.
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
       // Example: the map holds A and B, A extends B, and B extends C. A's superclass B is a key,
       // so it is skipped. B's superclass C is not, so C is returned.
       if (!superclassmap.containsKey(superClassFromClass))
       {
         superClassNeeded = superClassFromClass;
       }
    }
    // If every superclass is itself a key, or the map is empty, nothing qualifies and the run
    // stops here. In that case newClassName is the last key seen, or null for an empty map.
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
   * Merges the extensions of all listed products into type -> object -> (new class ->
   * extend-from). Products are merged in list order, so a later product's classes come after an
   * earlier one's for the same object. Only the six types below are collected, and any other type
   * under "extensions" is ignored.
   */
  public HashMap<String, HashMap<String, LinkedHashMap<String, String>>> populateAllExtensionClasses(List<String> sourceProductList, HashMap<String, HashMap<String, Object>> allproducts) throws Exception
  {
      HashMap<String, HashMap<String, LinkedHashMap<String, String>>> masterExtentionClasses = new HashMap<String, HashMap<String, LinkedHashMap<String, String>>>();
      for (int i =0; i < sourceProductList.size(); i++)
      {
           String sourceProduct = (String)sourceProductList.get(i);

           // Every listed product must have an entry in allproducts. A product without
           // "extensions" is skipped.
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
   * Adds each extension to the master map under its object key. The value is the new class name,
   * and the key holds the object name plus an optional extend-from part.
   */
  public void addExtensionClasses(HashMap<String, String> extensions, HashMap<String, LinkedHashMap<String, String>> masterModuleExtensions) throws Exception
  {
      Iterator extensionClasses = extensions.keySet().iterator();
      while (extensionClasses != null && extensionClasses.hasNext())
      {
        String extendName = (String)extensionClasses.next();
        String newName = (String)extensions.get(extendName);
        // Example: key "OBJ/&&1/a.Base" with value "b.New" gives master["OBJ"] = {"b.New" ->
        // "a.Base"}. Key "OBJ" alone stores "b.New" -> null, and that null is later ignored by
        // getSuperClassFromXmlExtendFrom.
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
        // Putting a new class that is already present replaces its extend-from but keeps its
        // original position in the LinkedHashMap.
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
   * Brings every listed sequence up to date from its table, then commits once. A failure is logged
   * and not rethrown, and no rollback is issued here.
   */
  public void updateAllSequences (Connection con) throws Exception
  {
      Statement stmt1 = null;

     try
     {
       // This empty set is replaced at once by the metadata set. Each entry is an array: sequence
       // name, table, id column.
       HashSet uniqueStrings = new HashSet();
       // metadata sequences plus the fixed list below
       uniqueStrings = util.getMetadataSequenceNames();
       // Arrays compare by identity, so each fixed entry is added even if the metadata set already
       // holds the same names.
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

       stmt1 = con.createStatement();
       // Statements run in the order returned. The commit comes only after the last one succeeds.
       ArrayList stmts = util.updateMaxSequence(uniqueStrings);
       for (int i=0; i<stmts.size(); i++)
       {
          if (out != null)
          {
            out.println(commentFlag + "UPDATEALLSEQUENCES: ");
            out.println((String)stmts.get(i));
            out.println(sqlTerm);
          }
          stmt1.execute((String)stmts.get(i));
       }
       con.commit();
     }
     catch(Exception e)
     {
        setupLogfile();
        System.out.println("ERROR updating sequence in maxsequence ");
        if (out != null)
          out.println(commentFlag + "ERROR updating sequence in maxsequence " );

        // The PrintWriter flushes automatically, so the stack trace can go to out as text.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, true);
        e.printStackTrace(printWriter);
        if (out != null)
          out.println(byteArrayOutputStream.toString());

     }
     finally
     {
       try {
         if (stmt1 != null)
           stmt1.close();
       } catch (Exception ignore) {}
     }
  } // updateAllSequences

  /**
   * Applies presentation extensions per target product. The inner map goes from
   * "extendapp/X1/baseapp" to a comma-separated list of source products. Each (source, target,
   * extend app, base app, file) combination is applied at most once across runs, tracked in
   * productupdate. Errors are logged and rethrown.
   */
  public void updateXMLExtension(Connection con, HashMap<String, HashMap<String, String>> sourceTargetProductExtensions, HashMap<String, Object> allproducts, HashMap<String, String> productRootDirMap) throws Exception
  {
     String targetProduct = null;
     try
     {
        Iterator productTargetExtensionIt = sourceTargetProductExtensions.keySet().iterator();
        HashMap<String, String[]> mxsFileHash = new HashMap<String, String[]>();
        while (productTargetExtensionIt != null && productTargetExtensionIt.hasNext())
        {
	       targetProduct = (String)productTargetExtensionIt.next();
	       HashMap<String, String> targetSourceExtension = sourceTargetProductExtensions.get(targetProduct);

		   Iterator extensionIt = targetSourceExtension.keySet().iterator();
		   while (extensionIt != null && extensionIt.hasNext())
		   {
		      boolean filefound = false;
		      String newFileName = null;
		      String extendappname = null;
			  String baseappname = null;

	          String oldFileName = (String) extensionIt.next();
	          String extendSep = "/X1/";
	          // A key without "/X1/" leaves both app names null, and they are used as null in the
	          // checks below.
	          int idxBase = oldFileName.indexOf(extendSep);
	          if (idxBase >= 0)
	          {
	            extendappname = oldFileName.substring(0, idxBase);
	            baseappname = oldFileName.substring(idxBase + extendSep.length());
	          }
		      newFileName = (String) targetSourceExtension.get(oldFileName);
		      if (newFileName == null || newFileName.trim().length() <= 0)
		        continue;
		      StringTokenizer xtnExtended = new StringTokenizer(newFileName,",");
		      while (xtnExtended.hasMoreTokens())
		      {
		        String newFile = xtnExtended.nextToken();
		        // Skip those extensions which have already been applied
		        String sProductName = (String)productRootDirMap.get(newFile);
		        // A source's file list is read once and reused for every target and app pair in
		        // this call.
		        if (!mxsFileHash.containsKey(newFile))
		        {
		          mxsFileHash.put(newFile, getMXSListForProduct(sProductName));
		        }
		        String[] mxsArray = (String[])mxsFileHash.get(newFile);
		        for(int mxsi=0;mxsi<mxsArray.length;mxsi++)
		        {

		           String check = "select 1 from productupdate where sourceproduct = '" + escapeString(newFile) + "' and targetproduct = '" + escapeString(targetProduct) + "' and extendattr = '" + escapeString(extendappname) +
		    		        "' and baseattr = '" + escapeString(baseappname) + "'  and installvalue = '" + escapeString(mxsArray[mxsi]) + "'";
		           if (!util.rowFound(check))
		           {
			          out.println(commentFlag + "Calling XML Extension from "+targetProduct+".xml for Target:" + targetProduct +
			    				" Source:" + newFile + " App:" + extendappname + " Base App:"+ baseappname + " File:" + mxsArray[mxsi]);
			          FileInputStream fis = null;
		               try
		               {
		                  String root = getRootDirectory();
		                  String inDirectory = root + File.separator + inDir + File.separator;
		                  String filePath = inDirectory + sProductName;
		                  fis = new FileInputStream(filePath + File.separator + mxsArray[mxsi]);
		                        // This is set only after a file opened. If the file is missing,
		                        // the exception propagates and the whole call stops.
		                        filefound = true;
		                  MXApplyTransactions.applyScreenUpdates(con, extendappname, baseappname, fis, out, mxsArray[mxsi]);
		               }
		               finally
		               {
		    		        if (fis != null)
		    		          fis.close();
		               }
		               // The productupdate row is written only after applyScreenUpdates returns. A
		               // file whose apply failed is tried again on the next run.
		               insertProductUpdate(con, newFile, targetProduct, extendappname, baseappname, mxsArray[mxsi]);
		           }
		        }
		      }
	          // Sig Option Update
		      if (filefound)
		      {
			      // Signature options and menus are added only when at least one file was newly
			      // applied for this app pair in this call.
			      HashMap<String, List> sigAndMenuMap = (HashMap<String, List>)allproducts.get(targetProduct);
			      if (sigAndMenuMap != null && !sigAndMenuMap.isEmpty())
			      {
			        // The lookup key uses the whole comma-separated source list, not a single
			        // source product.
			        List sigOptionList = sigAndMenuMap.get(extendappname + "/X1/" + baseappname + "/X1/" + newFileName + "/X1/" + "sig");
			        if (sigOptionList != null && !sigOptionList.isEmpty())
			        {
			          for (int i=0; i < sigOptionList.size(); i++)
			          {
			            HashMap<String, String> sigOptionKey = (HashMap)sigOptionList.get(i);
			            insertSigOption(con, sigOptionKey, baseappname);
			          }
			        }
			        // Menu Update
			        List maxMenuList = sigAndMenuMap.get(extendappname + "/X1/" + baseappname + "/X1/" + newFileName + "/X1/" + "menu");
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
       // targetProduct names the product being processed when the error occurred.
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
   * Adds a signature option for the extended app unless one with the same app and option name
   * exists. Values are copied from the base app's option of the same name when there is one, and
   * otherwise taken from the XML. It commits on success. On failure it rolls back and rethrows.
   */
  private void insertSigOption(Connection con, HashMap<String, String> sigOptionKey, String baseappname) throws Exception
  {
  	  Statement  stmt = null;
  	  String uniqueKeyapp = null;
  	  String uniqueKeyoptionname = null;
  	  try
  	  {
  	     if (con != null)
  	     {
  	          uniqueKeyapp = (String)sigOptionKey.get("app");
  	          if (uniqueKeyapp != null)
  	    		        uniqueKeyapp = uniqueKeyapp.toUpperCase();
  	          uniqueKeyoptionname = (String)sigOptionKey.get("optionname");
  	          if (uniqueKeyoptionname != null)
  	    		        uniqueKeyoptionname = uniqueKeyoptionname.toUpperCase();

  	    		  String sigOptionCheck = "select 1 from sigoption where app = '" + escapeString(uniqueKeyapp) + "' and optionname = '" + escapeString(uniqueKeyoptionname) + "'";

          if (!util.rowFound(sigOptionCheck))
          {
           // get sigoption input values if (parent) baseappname exists
             String selectSql = "select description, esigenabled, visible, alsogrants, alsorevokes, prerequisite, langcode, hasld, sigoptionid from sigoption where app = ? and optionname = ?";
             // The base app is bound as given, while app and option name from the XML are
             // upper-cased.
             PreparedStatement ps = con.prepareStatement(selectSql);
             ps.setString(1, baseappname);
             ps.setString(2, uniqueKeyoptionname);
             ps.execute();
             ResultSet rs = ps.getResultSet();

             String description=null, esigenabled=null, visible=null, alsogrants=null, alsorevokes=null,
                    prerequisite=null, langcode=null, hasld=null;
             Long existingSigOptionId = null;
             // The id is set whenever a base row exists, and only then are its translations
             // copied.
             if (rs.next())
             {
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
                 description   = escapeString((String)sigOptionKey.get("description"));
                 esigenabled   = (String)sigOptionKey.get("esigenabled");
                 visible       = (String)sigOptionKey.get("visible");
                 alsogrants    = (String)sigOptionKey.get("alsogrants");
                 alsorevokes   = (String)sigOptionKey.get("alsorevokes");
                 prerequisite  = (String)sigOptionKey.get("prerequisite");
                 langcode      = (String)sigOptionKey.get("langcode");
                 hasld       = (String)sigOptionKey.get("hasld");
             }

          String dquote = "'";
          String sdescription = description;
          // An empty or missing value becomes SQL null instead of an empty quoted string.
          if (sdescription == null || sdescription.equals(""))
            sdescription = "null";
          else
            sdescription = dquote + sdescription + dquote;
          // "true" and "false" in any case map to 1 and 0, and null maps to 0. Any other value is
          // placed into the SQL unchanged.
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
            salsogrants = dquote + escapeString(salsogrants.toUpperCase()) + dquote;
          String salsorevokes = alsorevokes;
          if (salsorevokes == null || salsorevokes.equals(""))
            salsorevokes = "null";
          else
            salsorevokes = dquote + escapeString(salsorevokes.toUpperCase()) + dquote;
          String sprerequisite = prerequisite;
          if (sprerequisite == null || sprerequisite.equals(""))
            sprerequisite = "null";
          else
            sprerequisite = dquote + escapeString(sprerequisite.toUpperCase()) + dquote;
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

             // The new id comes from MaxSequence before the insert. It must not reuse the base
             // row's id.
             Long nextSigOptionId = MaxSequence.generateKey(con, "SIGOPTION", "SIGOPTIONID");

          String statement = "insert into sigoption(sigoptionid,app,optionname,description,esigenabled,visible,alsogrants,alsorevokes,prerequisite,langcode,hasld)" +
                        " values " +
                        "(" + nextSigOptionId + "," +dquote + escapeString(uniqueKeyapp) + dquote + "," + dquote + escapeString(uniqueKeyoptionname) + dquote + "," + sdescription + "," + esigenabled + "," + visible + "," + salsogrants + "," + salsorevokes + "," + sprerequisite + ","
                        + dquote + escapeString(langcode) + dquote + "," + hasld + ")";

                 // The statement is reformatted for SQL Server and DB2. Any other database gets
                 // the text as written.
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
                 // Translations are copied before the commit, so they are committed or rolled back
                 // together with the new row.
                 if (existingSigOptionId != null)
                   copyLSioptionRecords(con, dbProduct, existingSigOptionId, nextSigOptionId);
              con.commit();
          }
	     }
       }
       catch (Exception e)
       {
           out.println(commentFlag + "Error in adding sigoption record for presentation extension for "+
                                            "Sigoption keys App:" + uniqueKeyapp + " Option name:" + uniqueKeyoptionname);
           e.printStackTrace();
           // Rollback failures are ignored so that the original exception is the one rethrown.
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
        } catch (Exception ignore) {}
      }
  }

  /**
   * Doubles single quotes for use inside a SQL literal, for example it's -> it''s. Null is
   * returned unchanged.
   */
  private String escapeString(String oldString)
  {
      return (oldString==null) ? oldString: oldString.replaceAll("'", "''");
  }

  /**
   * Copies each l_sigoption translation of the old option to the new option id. It does not
   * commit; the caller does.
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
              // Each copied row takes a new id from l_sigoptionuseq. The description and langcode
              // are escaped above.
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
              insertstmt = con.createStatement();
              insertstmt.execute(istmt);
          }
     }
     finally {
           // The nested finally closes the insert statement even if closing the select statement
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

} // class
