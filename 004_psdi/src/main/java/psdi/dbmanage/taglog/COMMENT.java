package psdi.dbmanage.taglog;

/**
 * The tag of a comment line in the script log.
 */
public class COMMENT {
	public static String tag() {
		return "COMMENT";
	}
}
