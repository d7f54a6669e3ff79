package com.ibm.tivoli.maximo.skd.applet.util;

import com.ibm.tivoli.maximo.skd.applet.SKDViewerApplet;
import com.ibm.tivoli.maximo.skd.model.IGanttConfigInfo;

import ilog.views.gantt.IlvDuration;

import java.awt.Color;
import java.text.Bidi;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The one utility of the scheduler applet: the viewer properties and messages it was started with,
 * the user's locale data, colours, text directions and formats.
 *
 * Colours are "rrggbb" viewer properties per data group (lower case, "workorder" when none):
 * "colorscheme" is "status" (the default) or "priority"; a status colour is
 * "group.status.background" / "group.status.foreground", a priority colour
 * "group.priorityN.background" / "group.priorityN.foreground", each falling back to "group.background"
 * (default "99ccff") or "group.foreground" (default "000000").
 */
public class SKDUtility {

	private static final SKDUtility skdUtility = new SKDUtility();

	/** Unicode direction marks: LRE, RLE, PDF, LRO, RLO, LRM, RLM. */
	private static final String MARKERS = "\u202A\u202B\u202C\u202D\u202E\u200E\u200F";

	private SKDViewerApplet applet;
	private Properties viewerProperties = new Properties();
	private Properties messages = new Properties();
	private IGanttConfigInfo ganttConfigInfo;
	private final SKDFormat skdFormat = new SKDFormat();

	public static SKDUtility getSKDUtility() {
		return skdUtility;
	}

	/** Called by the applet when it starts, with what the server sent it. */
	public void init(SKDViewerApplet applet, Properties viewerProperties, Properties messages,
			IGanttConfigInfo ganttConfigInfo) {
		this.applet = applet;
		this.viewerProperties = viewerProperties;
		this.messages = messages;
		this.ganttConfigInfo = ganttConfigInfo;
	}

	public SKDViewerApplet getApplet() {
		return applet;
	}

	public IGanttConfigInfo getGanttConfigInfo() {
		return ganttConfigInfo;
	}

	public SKDFormat getSKDFormat() {
		return skdFormat;
	}

	public String getViewerProperty(String key, String defaultValue) {
		return viewerProperties.getProperty(key, defaultValue);
	}

	/** The user's message for the key, or the key itself. */
	public String getMessage(String key) {
		return messages.getProperty(key, key);
	}

	public boolean usingStatusColors() {
		return !getViewerProperty("colorscheme", "status").equalsIgnoreCase("priority");
	}

	/** Background and foreground of the status in the data group. */
	public Color[] getStatusColors(String status, String datagroupname) {
		return getColors(String.valueOf(status), datagroupname);
	}

	/** Background and foreground of the priority in the data group. */
	public Color[] getPriorityColors(String priority, String datagroupname) {
		return getColors("priority" + priority, datagroupname);
	}

	private Color[] getColors(String key, String datagroupname) {
		String group = datagroupname == null ? "workorder" : datagroupname.toLowerCase();
		String prefix = group + "." + key.toLowerCase();
		String bg = getViewerProperty(prefix + ".background", "");
		if (bg.equals(""))
			bg = getViewerProperty(group + ".background", "99ccff");
		String fg = getViewerProperty(prefix + ".foreground", "");
		if (fg.equals(""))
			fg = getViewerProperty(group + ".foreground", "000000");
		return new Color[] {decodeColor(bg), decodeColor(fg)};
	}

	/** The colour of an "rrggbb" value. */
	public Color decodeColor(String rrggbb) {
		return new Color(Integer.parseInt(rrggbb.trim(), 16));
	}

	public Locale getUserLocale() {
		return applet.getSKDUserLocaleData().getUserLocale();
	}

	public TimeZone getUserTimeZone() {
		return applet.getSKDUserLocaleData().getUserTimeZone();
	}

	public boolean areServerAndUserTZDifferent() {
		return !getUserTimeZone().hasSameRules(applet.getSKDUserLocaleData().getServerTimeZone());
	}

	public boolean isGUIMirrored() {
		return applet.getSKDUserLocaleData().isGUIMirrored();
	}

	public boolean isBIDIEnabled() {
		return applet.getSKDUserLocaleData().isBIDIEnabled();
	}

	/**
	 * With BIDI enabled, the text embedded in the direction ("ltr", "rtl", or "auto" for the direction of
	 * its first strong character) in place of any direction marks it had; else, or for other directions,
	 * the text as it is.
	 */
	public String enforceBidiDirection(String text, String direction) {
		if (text == null || direction == null || !isBIDIEnabled())
			return text;
		text = removeMarkers(text);
		if (direction.equalsIgnoreCase("auto"))
			direction = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight() ? "ltr" : "rtl";
		if (direction.equalsIgnoreCase("ltr"))
			return "\u202A" + text + "\u202C";
		if (direction.equalsIgnoreCase("rtl"))
			return "\u202B" + text + "\u202C";
		return text;
	}

	/** The text without direction marks. */
	public static String removeMarkers(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			if (MARKERS.indexOf(text.charAt(i)) < 0)
				sb.append(text.charAt(i));
		return sb.toString();
	}

	/** The duration in hours. */
	public double IlvDurationToDouble(IlvDuration duration) {
		return duration.getMillis() / 3600000.0;
	}
}
