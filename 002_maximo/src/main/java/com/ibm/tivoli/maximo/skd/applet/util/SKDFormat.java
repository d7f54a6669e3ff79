package com.ibm.tivoli.maximo.skd.applet.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Display formats of the scheduler applet: dates, durations in hours, and booleans.
 */
public class SKDFormat {

	/** The short date and time of the locale in the time zone; null for a null date. */
	public String dateTimeToDisplayString(Date date, Locale locale, TimeZone timeZone) {
		if (date == null)
			return null;
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	/** Hours as "h:mm". */
	public String doubleToDuration(double hours) {
		long minutes = Math.round(Math.abs(hours) * 60);
		return (hours < 0 ? "-" : "") + minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
	}

	/** The user's message for "yes" or "no". */
	public String booleanToString(boolean value, Locale locale) {
		return SKDUtility.getSKDUtility().getMessage(value ? "yes" : "no");
	}
}
