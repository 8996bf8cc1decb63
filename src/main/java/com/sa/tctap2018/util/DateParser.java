/*
 * Parses date strings with a caller-supplied SimpleDateFormat pattern and reads calendar fields or
 * minute differences from them. Each method builds its own formatter, parses, then reads the
 * formatter's internal Calendar, which now holds the parsed instant. A null input returns 0, and
 * so does a ParseException after the stack trace is printed, so 0 can mean either a real value or
 * a failure.
 */
package com.sa.tctap2018.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateParser {
	public static final int[] DAY = { 28, 29, 30, 1 };
	public static final int[] MONTH = { 4, 4, 4, 5 };

	public static int getDay(String fromPattern, String date) {
		if (date == null) {
			return 0;
		}
		SimpleDateFormat fmt = new SimpleDateFormat(fromPattern);
		int day = 0;
		try {
			// format() sets the formatter's calendar to the parsed instant, so getCalendar() below
			// reads this date's fields.
			fmt.format(fmt.parse(date));
			day = fmt.getCalendar().get(Calendar.DAY_OF_MONTH);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}

	public static int getMonth(String fromPattern, String date) {
		if (date == null) {
			return 0;
		}
		SimpleDateFormat fmt = new SimpleDateFormat(fromPattern);
		int month = 0;
		try {
			fmt.format(fmt.parse(date));
			// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
			month = fmt.getCalendar().get(Calendar.MONTH) + 1;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return month;
	}

	public static long getDurationMinutes(String fromPattern, String startDate, String endDate) {
		if (startDate == null || endDate == null) {
			return 0;
		}
		// Two formatters are needed because getCalendar() returns each formatter's own Calendar,
		// so one formatter would leave both variables pointing at the second date.
		SimpleDateFormat fmt1 = new SimpleDateFormat(fromPattern);
		SimpleDateFormat fmt2 = new SimpleDateFormat(fromPattern);
		long result = 0;
		try {
			fmt1.format(fmt1.parse(startDate));
			Calendar calBegin = fmt1.getCalendar();
			fmt2.format(fmt2.parse(endDate));
			Calendar calEnd = fmt2.getCalendar();
			result = calEnd.getTimeInMillis() - calBegin.getTimeInMillis();
			// Integer division truncates toward zero, dropping leftover seconds; the result is
			// negative when the end is before the start.
			result = result / (60 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns minutes from 07:00 on the start's own day to the start time, seconds ignored; with
	 * pattern "HH:mm", "08:30" gives 90 and "06:45" gives -15.
	 */
	public static long getDurationMinutesFromAM7(String fromPattern, String startDate) {
		if (startDate == null) {
			return 0;
		}
		SimpleDateFormat fmt1 = new SimpleDateFormat(fromPattern);
		SimpleDateFormat fmt2 = new SimpleDateFormat(fromPattern);
		long result = 0;
		try {
			fmt1.format(fmt1.parse(startDate));
			Calendar calBegin = fmt1.getCalendar();
			calBegin.set(Calendar.SECOND, 0);
			calBegin.set(Calendar.MILLISECOND, 0);

			fmt2.format(fmt2.parse(startDate));
			Calendar calEnd = fmt2.getCalendar();
			calEnd.set(Calendar.HOUR_OF_DAY, 7);
			calEnd.set(Calendar.MINUTE, 0);
			calEnd.set(Calendar.SECOND, 0);
			calEnd.set(Calendar.MILLISECOND, 0);

			float f = calBegin.getTimeInMillis() - calEnd.getTimeInMillis();
			f = f / (60 * 1000);
			result = (long) f;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
}
