package psdi.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger of the program: errors at SEVERE, debug at FINE.
 */
public class MXLogger {
	private final Logger logger;

	MXLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message) {
		logger.fine(message);
	}
}
