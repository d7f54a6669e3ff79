package psdi.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log files of the script tools.
 */
public class ScriptFileUtility {
	/** "<prefix><yyyyMMddHHmm>.log", e.g. Updatedb201312011530.log. */
	public static String getScriptErrorFileName(String prefix) {
		return prefix + new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + ".log";
	}

	/** Opens the log file (auto-flushing, UTF-8), making its directory first. */
	public static PrintStream openLogFile(String dir, String fileName) throws FileNotFoundException {
		File d = new File(dir);
		d.mkdirs();
		try {
			return new PrintStream(new FileOutputStream(new File(d, fileName)), true, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
