package com.ibm.tivoli.maximo.skd.dispatcher.applet.renderer;

import java.util.logging.Logger;

/**
 * The dispatcher applet's utility: debug messages go to its logger at level FINE.
 */
public class FWMUtility {

	private static final FWMUtility utility = new FWMUtility();

	private final Logger logger = Logger.getLogger(FWMUtility.class.getName());

	public static FWMUtility getUtility() {
		return utility;
	}

	public void logDebugMessage(String message) {
		logger.fine(message);
	}
}
