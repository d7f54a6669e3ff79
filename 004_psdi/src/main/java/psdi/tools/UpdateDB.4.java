package psdi.tools;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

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
import psdi.configure.UpgConstants;

public class UpdateDB implements UpgConstants
{
	PrintStream out = null;
	String inDir = null;
	String errorTxt = "";
	String outfile = null;
	/**
	 * Prefix for progress lines written to out; "-- " is the SQL line-comment marker.
	 */
	public String commentFlag = "-- ";

	/**
	 * For each class present in both maps, rewrites the input class to extend the mapped super. It
	 * then copies extending entries missing from inputClassMap into it and returns that same,
	 * mutated map.
	 */
	public HashMap<String, String> PutLastMapEntryToNewMap(HashMap<String, String> inputClassMap, HashMap<String, String> extendingClassMap,
			HashMap<String, LinkedHashMap<String, String>> undoExtendingClassMap) throws Exception
	{
		HashMap<String, String> allNewClassMap = new HashMap();
		allNewClassMap.putAll(extendingClassMap);
		try
		{
			Iterator iter = inputClassMap.keySet().iterator();
			while ((iter != null) && (iter.hasNext()))
			{
				String className = (String) iter.next();
				String inputClassName = (String) inputClassMap.get(className);
				if (extendingClassMap.containsKey(className))
				{
					String superClassName = (String) extendingClassMap.get(className);
					LinkedHashMap undoEntry = null;
					if (undoExtendingClassMap != null) {
						undoEntry = (LinkedHashMap) undoExtendingClassMap.get(className);
					}
					UpdateClassFile(inputClassName, superClassName, undoEntry);
					allNewClassMap.put(className, inputClassName);
				}
			}
			Iterator iter1 = extendingClassMap.keySet().iterator();
			while ((iter1 != null) && (iter1.hasNext()))
			{
				String className = (String) iter1.next();
				String superClassName = (String) extendingClassMap.get(className);
				if (!inputClassMap.containsKey(className)) {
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
			// rewritten before the failure, plus an "error" key holding the exception message
			// (errorTxt when UpdateClassFile threw).
			allNewClassMap.put("error", e.getMessage());
		}
		return allNewClassMap;
	}

	/**
	 * Rewrites the compiled class inputFileName so that it extends (or, for an interface, also
	 * extends) superClassName. Nothing is written when the names are equal, or when superClassName
	 * is already one of its interfaces and no undo removal happened.
	 */
	public void UpdateClassFile(String inputFileName, String superClassName, LinkedHashMap<String, String> undoExtendingClassMap) throws Exception
	{
		try
		{
			String intf = null;

			if (inputFileName.equalsIgnoreCase(superClassName))
			{
				out.println(commentFlag + "Extension updating class file: InputFile " + inputFileName + " extending from " + superClassName + " , same name , returning.");
				return;
			}
			JavaClass inputJavaClass = Repository.lookupClass(inputFileName);
			ClassGen inputClassGen = new ClassGen(inputJavaClass);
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
			if ((undoExtendingClassMap != null) && (inputJavaClass.isInterface()))
			{
				String theClassName = null;
				boolean startRemove = false;
				// Undo walk over an ordered map. Nothing is removed until the input class's own
				// name is reached. After that, every later key that is one of its current
				// interfaces is dropped, except the new super. Example: keys [A, I, J, K], input
				// I, super K, interfaces {J, K}: only J is removed.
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
			// When the superclass already matches and nothing was removed, processing does not
			// return here. It continues below and rewrites the class against the same super.
			if (inputJavaClass.getSuperclassName().equalsIgnoreCase(superClassName))
			{
				out.println(commentFlag + "Extension updating class file: InputFile " + inputFileName + " extending from " + superClassName + " , same super");
				if (removed)
				{
					inputClassGen.update();
					String className = inputJavaClass.getClassName();
					String classFilePath = Repository.lookupClassFile(className).getPath();
					File oldClassFile = new File(classFilePath);
					JavaClass changedJavaClass = inputClassGen.getJavaClass();
					changedJavaClass.dump(oldClassFile);
					out.println(commentFlag + "Extension updating class file undo interface part: saved class " + className + " after removing interface. ");
					return;
				}
			}
			out.println(commentFlag + "Extension updating class file: InputFile " + inputFileName + " extending from " + superClassName);
			JavaClass superJavaClass = Repository.lookupClass(superClassName);
			ClassGen superClassGen = new ClassGen(superJavaClass);
			if (!hasSameInterface)
			{
				if (!inputJavaClass.isInterface())
				{
					inputClassGen.setSuperclassName(superJavaClass.getClassName());

					Method[] methods = inputClassGen.getJavaClass().getMethods();
					ConstantPoolGen constantPoolGen = inputClassGen.getConstantPool();

					for (int i = 0; i < methods.length; i++)
					{
						Method method = methods[i];
						String methodName = method.getName();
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
										// The operand of INVOKESPECIAL is a method-ref constant
										// pool index. A fresh INVOKESPECIAL is built on it only to
										// read the owner class and signature through the input
										// class's pool.
										int classNameIndex = ((CPInstruction) inst).getIndex();
										INVOKESPECIAL invokeInstruction = new INVOKESPECIAL(classNameIndex);
										String selectedClassSignature = invokeInstruction.getSignature(constantPoolGen);
										String selectedClassName = invokeInstruction.getClassName(constantPoolGen);
										if (out != null) {
											out.println(commentFlag + " Instruction class name : " + selectedClassName + " Signature: " + selectedClassSignature + " Input class name: " + inputJavaClass.getClassName());
										}
										// Only a constructor call whose owner is not the class
										// itself is redirected, so this(...) delegation stays in
										// place. It is also redirected only when the new
										// superclass declares <init> with the same signature, so
										// the rewritten call keeps its operand stack layout. If
										// neither holds, the call is left unchanged.
										if ((selectedClassName != null) && (!selectedClassName.equals(inputJavaClass.getClassName())) && (superClassGen.containsMethod(methodName, selectedClassSignature) != null))
										{
											// The new method ref is added to the input class's own
											// constant pool, because the rewritten method is
											// rebuilt against that pool further down.
											ih.setInstruction(new INVOKESPECIAL(constantPoolGen.addMethodref(superJavaClass.getClassName(), methodName, selectedClassSignature)));

											instructionList.update();
											isModified = true;
										}
									}
								}
							}
							if (isModified)
							{
								// The MethodGen is built over the same constantPoolGen that
								// received the new method ref, so the replacement method resolves
								// the added entry.
								MethodGen aNewMethodGen = new MethodGen(method, inputJavaClass.getClassName(), constantPoolGen);
								aNewMethodGen.setInstructionList(instructionList);
								inputClassGen.replaceMethod(method, aNewMethodGen.getMethod());
							}
						}
					}
				}
				else
				{
					// For an interface, the "super" is added as one more extended interface; there
					// are no constructors to rewrite.
					inputClassGen.addInterface(superJavaClass.getClassName());
				}
				inputClassGen.update();
				String classFilePath = Repository.lookupClassFile(inputJavaClass.getClassName()).getPath();
				File oldClassFile = new File(classFilePath);
				JavaClass changedJavaClass = inputClassGen.getJavaClass();
				// The rewritten class overwrites the class file that Repository resolved for it,
				// in place.
				changedJavaClass.dump(oldClassFile);
				out.println(commentFlag + "Extension update: successful");
			}
			else
			{
				if (removed)
				{
					inputClassGen.update();
					String className = inputJavaClass.getClassName();
					String classFilePath = Repository.lookupClassFile(className).getPath();
					File oldClassFile = new File(classFilePath);
					JavaClass changedJavaClass = inputClassGen.getJavaClass();
					changedJavaClass.dump(oldClassFile);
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
			// The thrown exception carries errorTxt, not the cause's message. The stack trace goes
			// only to out.
			throw new Exception(this.errorTxt);
		}
	}

	/**
	 * Chains upgrade steps through dependencyVersionArr, starting from the release currently
	 * stored under maxvarName.
	 */
	public void startProcess(Connection con, String productName, String maxvarName, String installedVersion, String[] dependencyVersionArr, String compatibleVersion, String esDir, String maxvarName_branding, String hotfixBuild)
			throws Exception
	{
		String initialMaxupgVer = null;
		String maxupgVer = getMAXUPGValue(con, maxvarName);
		String msg2 = null;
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
				// Searches from the end, so the last entry with the stored release wins. An entry
				// without '-' yields an empty prefix and never matches.
				for (int j = dependencyVersionArr.length - 1; j >= 0; j--)
				{
					int pos = dependencyVersionArr[j].indexOf('-');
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
			bFound = true;
		}
		if (bFound) {
			if (dependencyVersionArr.length <= 1)
			{
				startProcess(con, productName, maxvarName, installedVersion, dependencyVersionArr[(dependencyVersionArr.length - 1)], esDir, maxvarName_branding, hotfixBuild);
			}
			else
			{
				// Each pair runs as one step: entry j is the last build and entry j+1 the next.
				// Example: stored "A-5", array [A-9, B-3, C-2], target D-4 gives steps A-9→B-3,
				// B-3→C-2, then C-2→D-4. With no stored release the chain starts at entry 0.
				for (int j = dependenceStartIndex; (j < dependencyVersionArr.length - 1) && (dependencyVersionArr.length > 1); j++)
				{
					initialMaxupgVer = dependencyVersionArr[(j + 1)];
					msg2 = dependencyVersionArr[j];
					startProcess(con, productName, maxvarName, initialMaxupgVer, msg2, esDir, maxvarName_branding, hotfixBuild);
				}
				startProcess(con, productName, maxvarName, installedVersion, dependencyVersionArr[(dependencyVersionArr.length - 1)], esDir, maxvarName_branding, hotfixBuild);
			}
		}

		// When the stored release is not in the array but equals the target's release, only the
		// final step runs.
		if (!bFound)
		{
			if (installedVersion.startsWith(maxupgVerRelease + "-"))
			{
				bFound = true;
			}
			if (bFound) {
				startProcess(con, productName, maxvarName, installedVersion, dependencyVersionArr[(dependencyVersionArr.length - 1)], esDir, maxvarName_branding, hotfixBuild);
			}
		}
		// Otherwise every known release is sorted and processed in order.
		if (!bFound) {
			sortReleasesByVersionAndProcess(con, productName, maxvarName, maxupgVer, installedVersion, dependencyVersionArr, esDir, maxvarName_branding, hotfixBuild);
		}
	}

	/**
	 * Throws when the stored release lies strictly between the left bound and the excluded
	 * version, and the target release equals the right bound. Example: "X7100,X7500*X7600" with
	 * stored X7200 and target X7600 stops the update.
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
			// Identical stored and target releases skip the check.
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
					// The first character of each bound and release is dropped before the digits
					// are compared.
					leftBound = leftBound.substring(1);
					mustExcludeVersion = mustExcludeVersion.substring(1);
					installedVersionRelease = installedVersionRelease.substring(1);
					rightBound = rightBound.substring(1);

					int[] varleftBound = new int[4];
					varleftBound = getIndividualVersionChar(leftBound);
					int[] varMustExculdeVersion = new int[4];
					varMustExculdeVersion = getIndividualVersionChar(mustExcludeVersion);
					int[] varInstalledVersionRealease = new int[4];
					varInstalledVersionRealease = getIndividualVersionChar(installedVersionRelease);

					boolean isLefter2Installed = compareVersionChar(varleftBound, varInstalledVersionRealease);
					boolean isMid2Inatalled = compareVersionChar(varInstalledVersionRealease, varMustExculdeVersion);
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
	 * Digits 0–2 map one character each. Position 3 takes the integer value of everything from the
	 * fourth character on. Example: "7116" → [7,1,1,6], "71110" → [7,1,1,10]. Shorter strings
	 * leave trailing zeros.
	 */
	private int[] getIndividualVersionChar(String version)
			throws Exception
	{
		int[] versionchar = new int[4];
		int ii = 0;

		char[] vch = version.toCharArray();

		for (int i = 0; i < vch.length; i++)
		{
			char ch = vch[i];

			if (i > 3)
			{
				String data = version.substring(3);
				Integer datanum = new Integer(data);
				int die = datanum.intValue();
				versionchar[3] = die;
			}
			else
			{
				int intson = Character.getNumericValue(ch);
				versionchar[i] = intson;
			}
		}
		return versionchar;
	}

	/**
	 * Returns the releases in ascending order. Equal entries are swapped too, so their relative
	 * order is not kept. Example: [7.6, 7.5] becomes [7.5, 7.6].
	 */
	private List<String> sortReleases(List<String> unsorted)
			throws Exception
	{
		List<String> sorted = new ArrayList();

		String[] versionStringArray = new String[unsorted.size()];
		for (int k = 0; k < unsorted.size(); k++) {
			versionStringArray[k] = ((String) unsorted.get(k));
		}
		for (int i = 0; i < versionStringArray.length; i++)
		{
			String smallest = "";
			smallest = versionStringArray[i];
			String tmp = "";
			for (int j = i + 1; j < versionStringArray.length; j++)
			{
				int[] compFirst = new int[4];
				compFirst = getIndividualVersionChar(versionStringArray[i]);
				int[] compTo = new int[4];
				compTo = getIndividualVersionChar(versionStringArray[j]);
				boolean isBigger = compareVersionChar(compFirst, compTo);
				if (!isBigger)
				{
					tmp = versionStringArray[i];
					versionStringArray[i] = versionStringArray[j];
					versionStringArray[j] = tmp;
					smallest = versionStringArray[i];
				}
			}
		}
		sorted = Arrays.asList(versionStringArray);
		return sorted;
	}

	/**
	 * Returns true only when the second version is strictly higher. Equal versions return false.
	 */
	private boolean compareVersionChar(int[] versionFirst, int[] versionChar2)
			throws Exception
	{
		boolean isVersion2 = false;
		boolean afterComp = false;

		for (int n = 0; n < 4; n++)
		{
			int ch1 = versionFirst[n];
			int ch2 = versionChar2[n];
			if (ch2 > ch1)
			{
				isVersion2 = true;
				afterComp = true;
				break;
			}
			if (ch2 < ch1)
			{
				isVersion2 = false;
				afterComp = true;
				break;
			}
		}
		return isVersion2;
	}

	public void sortReleasesByVersionAndProcess(Connection con, String productName, String maxvarName, String maxupgVer, String installedVersion, String[] dependencyVersionArr, String esDir, String maxvarName_branding, String hotfixBuild)
			throws Exception
	{
		List<String> dbVersionList = new ArrayList();
		String maxupgVerRelease = null;
		// Keyed by upper-cased release. A later dependency entry with the same release overwrites
		// the stored or target version.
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
				if (((String) sortedDbVersionList.get(i)).startsWith(maxupgVerRelease))
				{
					bFound = true;
					indexStart = i;
					break;
				}
			}
			if (bFound)
			{
				String newRelease = null;
				String newMaxupgVer = null;
				// Steps run between consecutive sorted releases from the stored release up to the
				// highest one in the list, which need not be the target.
				for (int j = indexStart; (j < sortedDbVersionList.size() - 1) && (sortedDbVersionList.size() > 1); j++)
				{
					newRelease = (String) sortedDbVersionList.get(j + 1);
					newMaxupgVer = (String) sortedDbVersionList.get(j);
					startProcess(con, productName, maxvarName, (String) versionMap.get(newRelease), (String) versionMap.get(newMaxupgVer), esDir, maxvarName_branding, hotfixBuild);
				}
			}
			else
			{
				out.println(commentFlag + "Product:" + productName + " Updatedb returns from sort release without updating database. ");
			}
		}
	}

	/**
	 * One upgrade step from maxupgVer (last release DB build) to installedVersion (current release
	 * DB build), driven by the version stored under maxvarName.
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
		// Versions are "<release>-<build>". The part after the first '-' must be an integer, or a
		// NumberFormatException is thrown.
		int pos = installedVersion.indexOf("-");
		if (pos > 0)
		{
			installedRelease = installedVersion.substring(0, pos);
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
			String[] releaeScriptsFiles = esDirObj.list(new BasicFileNameFilter(this, maxupgRelease));
			if ((releaeScriptsFiles != null) && (releaeScriptsFiles.length > 0))
			{
				String fileName = null;
				String beforReleaseBranding = null;
				int beforeReleaseBrandingInt = 0;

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
					beforReleaseBranding = fileName.substring(positionOfUnderScore + 1, positionOfDot);
					if (beforReleaseBranding != null)
					{
						intValue = new Integer(beforReleaseBranding).intValue();
						// 0 doubles as "none found yet", so the first positive number replaces it
						// and later ones replace it only when smaller.
						if (intValue < beforeReleaseBrandingInt) {
							beforeReleaseBrandingInt = intValue;
						} else if (beforeReleaseBrandingInt == 0) {
							beforeReleaseBrandingInt = intValue;
						}
					}
				}
				if (beforeReleaseBrandingInt > 0)
				{
					// One below the lowest script number, so the lowest script itself runs.
					// Example: scripts numbered 5 and 7 give "<last release>-4".
					maxvarNameVer = maxupgRelease + "-" + (beforeReleaseBrandingInt - 1);

					insertMaxupg(con, maxvarNameVer, maxvarName);
				}
			}
			else
			{
				// With no scripts for the last release, seeding starts at the current release,
				// build 0. It is stored only when the script directory has entries.
				maxvarNameVer = installedRelease + "-" + 0;

				String[] noneSubDirectory = esDirObj.list();
				if ((noneSubDirectory != null) && (noneSubDirectory.length > 0)) {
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
			// The stored release must match either the current or the last release; any other
			// release stops the update.
			if ((!installedRelease.equalsIgnoreCase(dbBrandingRelease)) && (!maxupgRelease.equalsIgnoreCase(dbBrandingRelease)))
			{
				this.errorTxt = "Cannot run database script update.\r\nDB version is not same as either Last release DB build or Current release DB build.";

				System.out.println(this.errorTxt);
				throw new Exception(this.errorTxt);
			}
			loadProperty(con, esDir, installedRelease);
			if (installedRelease.equalsIgnoreCase(dbBrandingRelease))
			{
				// Equal build numbers run nothing; only a stored build below the target runs
				// scripts.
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
				// The stored build may not be past the last release's final build.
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

					// After the last release's remaining scripts, the stored version is set to
					// "<current release>-0" and committed before the current release's scripts
					// start. If the second batch fails, the stored version already points at the
					// current release, not the last one.
					String intermediaValue = installedRelease + "-" + 0;
					updateMaxvarUpg(con, intermediaValue, maxvarName);
					con.commit();

					// Current-release scripts run from 0 up to its target build.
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
}
