package com.ibm.tivoli.maximo.skd.applet.util;

import java.awt.Color;

/**
 * Constants of the scheduler applet.
 */
public class SKDConstants {

	/** Colour of the non-working periods painted over an activity bar. */
	public static final Color NON_WORKING_COLOR = new Color(0xC0C0C0);
}
