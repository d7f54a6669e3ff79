package com.ibm.tivoli.maximo.skd.applet;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The user's locale and time zone, the server's time zone, and the user's layout settings: a mirrored
 * (right to left) GUI, BIDI support and the text direction of the instance ("ltr", "rtl", "auto" or null).
 */
public class SKDUserLocaleData {

	private final Locale userLocale;
	private final TimeZone userTimeZone;
	private final TimeZone serverTimeZone;
	private final boolean guiMirrored;
	private final boolean bidiEnabled;
	private final String instanceTextDirection;

	public SKDUserLocaleData(Locale userLocale, TimeZone userTimeZone, TimeZone serverTimeZone,
			boolean guiMirrored, boolean bidiEnabled, String instanceTextDirection) {
		this.userLocale = userLocale;
		this.userTimeZone = userTimeZone;
		this.serverTimeZone = serverTimeZone;
		this.guiMirrored = guiMirrored;
		this.bidiEnabled = bidiEnabled;
		this.instanceTextDirection = instanceTextDirection;
	}

	public Locale getUserLocale() {
		return userLocale;
	}

	public TimeZone getUserTimeZone() {
		return userTimeZone;
	}

	public TimeZone getServerTimeZone() {
		return serverTimeZone;
	}

	public boolean isGUIMirrored() {
		return guiMirrored;
	}

	public boolean isBIDIEnabled() {
		return bidiEnabled;
	}

	public String getInstanceTextDirection() {
		return instanceTextDirection;
	}
}
