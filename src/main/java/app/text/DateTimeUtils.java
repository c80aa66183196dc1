/*
 * Formats durations, dates and times as display strings, builds shifted Date values, answers
 * calendar questions such as today, yesterday or whole years since a date, and parses timestamp
 * strings into epoch milliseconds. Parsing runs parseTimestamp, then parseFlexibleTimestamp, then
 * parseTimestampWithZone, which rewrites the text into one fixed shape and parses it with one of
 * the shared GMT formatters set up in the static block. Methods that take a Context read the
 * device's 12/24-hour setting on each call.
 */
package app.text;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.base.AbstractInstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
	/**
	 * Only the two offset patterns, which read a numeric zone such as +0000, are picked by
	 * parseTimestampWithZone; each formatter is one static instance shared by every call.
	 */
	private static final SimpleDateFormat spaceOffsetFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSZ", Locale.US);
	private static final SimpleDateFormat spaceLiteralZFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS'Z'", Locale.US);
	private static final SimpleDateFormat isoOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	private static final SimpleDateFormat isoLiteralZFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

	static {
		// The parser always gives these formatters text that carries an explicit offset, and that
		// parsed offset decides the instant.
		spaceOffsetFormat.setTimeZone(gmtZone);
		spaceLiteralZFormat.setTimeZone(gmtZone);
		isoOffsetFormat.setTimeZone(gmtZone);
		isoLiteralZFormat.setTimeZone(gmtZone);
	}

	/**
	 * Pads minutes below 10 after an hour figure: 125 gives 2 and 5, so "2h05"; 45 gives "45m";
	 * 120 gives "2h"; 0 gives "--".
	 */
	public static String formatDurationShort(int minutes){
		if(minutes==0){
			return "--";
		}
		int hours = minutes/60;
		int mins = minutes%60;
		if(hours==0){
			return mins+"m";
		}else if(mins==0){
			return hours+"h";
		}else if(mins<10){
			return hours+"h"+"0"+mins;
		}
		return hours+"h"+mins;
	}

	/**
	 * Seconds appear only when the total is under an hour: 65 gives "1m05s", 30 gives "30sec", and
	 * 3725 (1h 2m 5s) prints "1h02".
	 */
	public static String formatDurationSeconds(int seconds){
		if(seconds==0){
			return "0m";
		}
		int hours = seconds/3600;
		int mins = (seconds%3600)/60;
		int sec = seconds%60;
		if(hours==0 && mins==0){
			return sec+"sec";
		}else if(hours==0 && sec!=0 && sec<10){
			return mins+"m"+"0"+sec+"s";
		}else if(hours==0 && sec!=0){
			return mins+"m"+sec+"s";
		}else if(hours==0){
			return mins+"m";
		}else if(mins==0 && sec==0){
			return hours+"h";
		}else if(mins<10){
			return hours+"h"+"0"+mins;
		}
		return hours+"h"+mins;
	}

	/**
	 * Seconds use "s" and are dropped once minutes reach 10: 65 gives "1m05", 75 gives "1m15" and
	 * 605 gives "10m".
	 */
	public static String formatDurationCompact(int seconds) {
		if (seconds == 0) {
			return "0m";
		}
		int hours = seconds / 3600;
		int mins = (seconds % 3600) / 60;
		int sec = seconds % 60;
		if (hours == 0 && mins == 0) {
			return sec + "s";
		}
		if (hours == 0 && sec != 0 && sec < 10) {
			return mins >= 10 ? mins + "m" : mins + "m0" + sec;
		}
		if (hours == 0 && sec != 0) {
			return mins >= 10 ? mins + "m" : mins + "m" + sec;
		}
		if (hours == 0) {
			return mins + "m";
		}
		if (mins == 0 && sec == 0) {
			return hours + "h";
		}
		if (mins < 10) {
			return hours + "h" + "0" + mins;
		}
		return hours + "h" + mins;
	}

	public static String formatDayMonth(Date d){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
		return sdf.format(d);
	}

	public static String formatDateTimeWithTime(Context context, Date d){
		String prepositionAt = context.getResources().getString(StringIds.prepositionAt);
		java.text.DateFormat df;
		if (DateFormat.is24HourFormat(context)) {
			// The resource text is wrapped in single quotes so its letters print literally instead
			// of being read as pattern letters.
			df = new SimpleDateFormat("dd/MM '"+prepositionAt+"' HH:mm");
		} else {
			// this will show AM and PM
			 df = new SimpleDateFormat("dd/MM '" + prepositionAt + "' hh:mm aa");
		}
		return df.format(d);
	}

	public static String formatTimeOfDay(Context context, Date d) {
		java.text.DateFormat df;
		if (DateFormat.is24HourFormat(context)) {
			df = new SimpleDateFormat("HH:mm");
		} else {
			df = new SimpleDateFormat("hh:mm aa");
		}
		return df.format(d);
	}

	public static Date daysAgoDate(int days){
		// Subtracts days times 86,400,000 ms, computed as long because of the 1000L factor; these
		// are fixed 24-hour steps, so across a daylight-saving change the wall-clock time moves by
		// an hour.
		Long now = (new Date()).getTime();
		Long delta = days*(24*60*60*1000L);
		Long target = now - delta;
		Date targetDate = new Date();
		targetDate.setTime(target);
		return targetDate;
	}

	public static Date hoursAgoDate(int hours){
		Long now = (new Date()).getTime();
		Long delta = hours*(60*60*1000L);
		Long target = now - delta;
		Date targetDate = new Date();
		targetDate.setTime(target);
		return targetDate;
	}

	public static Date addSecondsToDate(Date date, int seconds){
		Long time = date.getTime();
		Long delta = seconds*(1000L);
		Long result = time + delta;
		Date resultDate = new Date();
		resultDate.setTime(result);
		return resultDate;
	}

	public static String formatRelativeTime(Context context, Date d){
		java.text.DateFormat df;
		if (DateFormat.is24HourFormat(context)) {
			 df = new SimpleDateFormat("HH:mm");
		} else {
			df = new SimpleDateFormat("hh:mm aa");
		}
		// Today and yesterday get a localized word before the time; other dates use the platform's
		// relative span text, such as a count of days ago, then the time.
		if(isToday(d)){
			 return context.getResources().getString(StringIds.today)+" " +df.format(d);
		}else if(isYesterday(d)){
			return context.getResources().getString(StringIds.yesterday)+" " +df.format(d);
		}
		return DateUtils.getRelativeTimeSpanString(context, d.getTime()).toString()+ " " +df.format(d);
	}

	public static Date parseTimestamp(String timestamp) {
		long dateMillis = parseFlexibleTimestamp(timestamp);
		return new Date(dateMillis);
	}

	/**
	 * Converts a java.util.Date into a Calendar using US locale
	 */
	public static Calendar toCalendar(Date date) {
		Calendar c = Calendar.getInstance(Locale.US);
		c.setTime(date);
		return c;
	}


	/**
	 * How many days since the given date
	 */
	public static  int daysFromToday(Date date) {
		Date startingDate = date;

		// Both instants are cut to the start of their day in the default zone, so a time late
		// yesterday counts as 1 day; a date after today returns 0.
		AbstractInstant selectedDay = (new DateTime(startingDate.getTime())).withTimeAtStartOfDay();
		DateTime todayCalculator = new DateTime(
				(new Date()).getTime());
		DateTime today = todayCalculator.withTimeAtStartOfDay();

		if (selectedDay.isAfter(today)) {
			return 0;
		}

		Days range = Days.daysBetween(selectedDay, today);
		return range.getDays();
	}

	public static boolean isOnDayOffset(int days, Date date) {
		// Adds whole days to the date and asks whether the result falls today, so days = 1 tests
		// yesterday.
		long offset = (long)days*(24*60*60*1000);
		long milsNow = date.getTime();
		return DateUtils.isToday(milsNow + offset);
	}

	public static boolean isToday(Date date) {
		return DateUtils.isToday(date.getTime());
	}

	public static boolean isYesterday(Date date) {
		return isOnDayOffset(1, date);
	}

	/**
	 * Flexibly tries to parse a date into a timestamp (using GMT as time zone)
	 */
	private static long parseFlexibleTimestamp(String timestamp) {
		return parseTimestampWithZone(timestamp, timestamp.contains("T"));
	}

	private static long parseTimestampWithZone(
			String timestamp, boolean isIsoFormat
	) {
		// Empty input and every failure below return 0, the epoch, so callers can't tell a failure
		// from an epoch timestamp.
		if (timestamp.isEmpty()) {
			return 0;
		}
		// A date-only string of form yyyy-MM-dd gets a midnight time and "Z" appended so it
		// reaches the 19 characters the next step needs.
		if (!timestamp.contains(" ") && !isIsoFormat) {
			timestamp = timestamp + " 00:00:00Z";
		} else if (!timestamp.contains("T") && isIsoFormat) {
			timestamp = timestamp + "T00:00:00Z";
		}
		try {
			StringBuilder builder = new StringBuilder();
			// The fraction is cut to three digits when at least four characters follow the last
			// '.', so ".123456+02:00" keeps ".123"; otherwise the first 19 characters get ".000",
			// dropping any shorter fraction, and shorter strings return 0.
			int decimalIndex = timestamp.lastIndexOf('.');
			int lengthDiff = timestamp.length() - decimalIndex;
			if (decimalIndex > 0 && lengthDiff > 4) {
				builder.append(timestamp, 0, decimalIndex + 4);
			} else if (timestamp.length() >= 19) {
				builder.append(timestamp, 0, 19).append(".000");
				decimalIndex = 19;
			} else {
				return 0;
			}
			// The zone search starts at the fraction so the date's hyphens are skipped. The
			// offset's colon is removed, "+02:00" becoming "+0200", the form the Z pattern letter
			// reads; a trailing "Z" or no offset becomes "+0000".
			int plusIndex = timestamp.indexOf('+', decimalIndex);
			if (plusIndex < 0) {
				plusIndex = timestamp.indexOf('-', decimalIndex);
			}
			if (plusIndex > 0) {
				int tzEnd = timestamp.lastIndexOf(':');
				if (tzEnd > plusIndex) {
					builder.append(timestamp, plusIndex, tzEnd);
					builder.append(timestamp, tzEnd + 1, timestamp.length());
				} else {
					builder.append(timestamp, plusIndex, timestamp.length());
				}
			} else {
				builder.append("+0000");
			}
			String normalized = builder.toString();
			SimpleDateFormat offsetFormat = isIsoFormat ? isoOffsetFormat : spaceOffsetFormat;
			java.util.Date offsetDate;
			offsetDate = offsetFormat.parse(normalized);
			return offsetDate.getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String formatIso8601(Date d) {
		// Uses the default zone and a colonless offset with no fraction, which parseTimestamp
		// reads back through its 19-character branch.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		return sdf.format(d);
	}

	public static String formatDateSlashes(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		return sdf.format(d);
	}

	public static String formatWeekdayName(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		return sdf.format(d);
	}

	public static String formatWeekdayDayMonth(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE d/MM");
		return sdf.format(d);
	}

	public static int yearsSince(Date date) {
		// One year less when this year's month and day have not yet reached the date's: month 6
		// day 10 checked on month 6 day 9 drops one.
		Calendar then = toCalendar(date);
		Calendar now = toCalendar(new Date());
		int years = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);
		if (then.get(Calendar.MONTH) > now.get(Calendar.MONTH)) {
			years--;
		} else if (then.get(Calendar.MONTH) == now.get(Calendar.MONTH)
				&& then.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH)) {
			years--;
		}
		return years;
	}

	public static Date getTomorrowStart() {
		return DateTime.now().plusDays(1).withTimeAtStartOfDay().toDate();
	}

}
