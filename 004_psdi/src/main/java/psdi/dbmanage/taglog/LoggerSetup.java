package psdi.dbmanage.taglog;

import java.io.File;
import java.io.PrintStream;

/**
 * Sets up the outputs of a TaggedLogger.
 */
public class LoggerSetup {
	public static final String WARNING = "WARNING";

	/** The script log: every line. */
	public static void scriptOutput(TaggedLogger logger, PrintStream out) {
		logger.addOutput(null, out);
	}

	/** The warnings file: warning lines only; the file is made at the first one. */
	public static void warningOutput(TaggedLogger logger, File file) {
		logger.addOutput(WARNING, file);
	}
}
