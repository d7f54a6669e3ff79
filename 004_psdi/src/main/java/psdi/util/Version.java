package psdi.util;

/**
 * This release's database builds. The build fills in the tokens; while $DBBuild$ is still a
 * token, UpdateDB works the build out from the script files (FindDBNum).
 */
public class Version {
	/** This release's DB build, "V<release>-<script number>". */
	public static String dbBuild = "$DBBuild$";
	/** This release's hot fix DB build, "HF<release>-<script number>"; empty with no hot fix. */
	public static String hfdbBuild = "";
	/** The DB builds of the last releases, oldest first, comma-separated. */
	public static String lastReleaseDBbuilds = "V7500-700";
	/** "<left>,<excluded>*<right>": the releases that cannot be updated to the right one; empty for none. */
	public static String versionCompatibleMap = "";
	public static String baseProductName = "Base Services";

	public static String getDBBuildString() {
		return dbBuild;
	}

	public static String getHFDBBuildString() {
		return hfdbBuild;
	}

	public static String[] getRelDBBuildStrings(String builds) {
		if (builds == null || builds.trim().length() == 0)
			return null;
		String[] list = builds.split(",");
		for (int i = 0; i < list.length; i++)
			list[i] = list[i].trim();
		return list;
	}

	public static String getversionCompatibleMap() {
		return versionCompatibleMap;
	}

	public static String getBaseProductName() {
		return baseProductName;
	}
}
