import java.util.logging.Logger;

/**
 * The provider's log: writes each message through java.util.logging.
 */
public class log4jLoader {

	private static final Logger logger = Logger.getLogger("MXCSP");

	public static void info(String message) {
		logger.info(message);
	}
}
