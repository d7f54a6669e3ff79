package com.ibm.tivoli.maximo.skd.applet.util;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Durations of activities against the working calendar: each day of the week has one working period
 * (minutes from midnight, in the user's time zone); the whole day until one is set.
 */
public class SKDActivityDuration {

	private static final SKDActivityDuration skdActivityDuration = new SKDActivityDuration();

	/** {from, to} minutes of each Calendar.DAY_OF_WEEK; from == to is a day off. */
	private final int[][] workingTimes = new int[8][];

	private SKDActivityDuration() {
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
			workingTimes[day] = new int[] {0, 24 * 60};
	}

	public static SKDActivityDuration getSKDActivityDuration() {
		return skdActivityDuration;
	}

	public synchronized void setWorkingTime(int dayOfWeek, int fromMinute, int toMinute) {
		workingTimes[dayOfWeek] = new int[] {fromMinute, toMinute};
	}

	/** Hours from start to end. */
	public double durationBetweenTwoDates(Date start, Date end, SKDFormat format, Locale locale) {
		return (end.getTime() - start.getTime()) / 3600000.0;
	}

	/** Hours between start and end that fall outside the working periods. */
	public double getNonWorkingHoursBetweenStartAndEndDates(Date start, Date end) {
		long millis = 0;
		for (TreeSet<Date> period : getNWDateListBetweenDates(start, end))
			millis += period.last().getTime() - period.first().getTime();
		return millis / 3600000.0;
	}

	/** The non-working periods between start and end, in order, each as its start and end date. */
	public synchronized LinkedHashSet<TreeSet<Date>> getNWDateListBetweenDates(Date start, Date end) {
		LinkedHashSet<TreeSet<Date>> periods = new LinkedHashSet<TreeSet<Date>>();
		Calendar day = Calendar.getInstance(SKDUtility.getSKDUtility().getUserTimeZone());
		day.setTime(start);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long from = start.getTime();
		while (day.getTimeInMillis() < end.getTime()) {
			int[] working = workingTimes[day.get(Calendar.DAY_OF_WEEK)];
			long workStart = Math.max(clockTime(day, working[0]), start.getTime());
			long workEnd = Math.min(clockTime(day, working[1]), end.getTime());
			if (workStart < workEnd) {
				if (from < workStart)
					periods.add(period(from, workStart));
				from = Math.max(from, workEnd);
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (from < end.getTime())
			periods.add(period(from, end.getTime()));
		return periods;
	}

	/** That day's clock time at the given minutes from midnight (24:00 is the next midnight). */
	private static long clockTime(Calendar day, int minutes) {
		Calendar c = (Calendar)day.clone();
		c.set(Calendar.HOUR_OF_DAY, minutes / 60);
		c.set(Calendar.MINUTE, minutes % 60);
		return c.getTimeInMillis();
	}

	private static TreeSet<Date> period(long start, long end) {
		TreeSet<Date> period = new TreeSet<Date>();
		period.add(new Date(start));
		period.add(new Date(end));
		return period;
	}
}
