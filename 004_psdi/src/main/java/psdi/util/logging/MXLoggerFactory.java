/*
 * Each call wraps the named java.util.logging logger in a new MXLogger.
 */
package psdi.util.logging;

import java.util.logging.Logger;

public class MXLoggerFactory {
	public static MXLogger getLogger(String name) {
		return new MXLogger(Logger.getLogger(name));
	}
}
