package com.dorlafen.global;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers: calendars, parsing, time zone conversion and the day counts of DBF index
 * keys.
 * <p>
 * Stored values carry no time zone: a date or time is kept as the wall-clock fields it shows in the
 * default time zone. A Calendar argument names the zone those fields really belong to (JDBC
 * getDate(int, Calendar) semantics).
 */
public final class DateUtil {

    /** Field array kind bits (index 7 of a field array). */
    private static final int DATE_PART = 1;
    private static final int TIME_PART = 2;
    private static final int DATE_AND_TIME = DATE_PART | TIME_PART;

    /**
     * Calendar is mutable and not thread safe; these two instances are shared through the getters
     * below.
     */
    private static final Calendar CALENDAR = new GregorianCalendar();
    private static final Calendar UTC_CALENDAR = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

    private DateUtil() {
    }

    //-------------------------------------------------------------------
    // Calendars and the clock
    //-------------------------------------------------------------------

    /**
     * The shared calendar of the default time zone. Callers lock it while they set and read it.
     */
    public static Calendar getCalendar() {
        return CALENDAR;
    }

    /**
     * The shared UTC calendar. Callers lock it while they set and read it.
     */
    public static Calendar getUtcCalendar() {
        return UTC_CALENDAR;
    }

    /**
     * A new calendar of the default time zone, for a connection to keep.
     */
    public static Calendar getLocalCalendar() {
        return new GregorianCalendar();
    }

    public static long calendarToMillis(Calendar cal) {
        return cal.getTime().getTime();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentMillis() {
        return currentTimeMillis();
    }

    public static long currentTime() {
        return currentTimeMillis();
    }

    public static long now() {
        return currentTimeMillis();
    }

    public static long nowSeed() {
        return currentTimeMillis();
    }

    /**
     * The current time in milliseconds; the argument is not used (every caller passes 2).
     */
    public static long nowMillis(int kind) {
        return currentTimeMillis();
    }

    /**
     * A date format for the pattern; a null locale uses the default locale.
     */
    public static SimpleDateFormat createDateFormat(String pattern, Locale locale) {
        return locale == null ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
    }

    //-------------------------------------------------------------------
    // Building dates
    //-------------------------------------------------------------------

    /**
     * Sets an astronomical year (0 is 1 BC, -1 is 2 BC) into the calendar.
     */
    private static void setYear(Calendar cal, int year) {
        // Calendar counts years within an era from 1, so year 0 and below go to BC: 0 gives 1 BC,
        // -3 gives 4 BC.
        if (year <= 0) {
            cal.set(Calendar.ERA, GregorianCalendar.BC);
            cal.set(Calendar.YEAR, 1 - year);
        } else {
            cal.set(Calendar.ERA, GregorianCalendar.AD);
            cal.set(Calendar.YEAR, year);
        }
    }

    private static Calendar dayCalendar(int year, int month, int day) {
        Calendar cal = new GregorianCalendar();
        // Clearing drops the current time, so the result is midnight with zero milliseconds.
        cal.clear();
        setYear(cal, year);
        // Calendar months start at 0.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal;
    }

    /**
     * The date at midnight; month is 1 to 12, and fields out of range roll over, so day 32 of
     * January 1900 is February 1.
     */
    public static java.sql.Date createDate(int year, int month, int day) {
        return new java.sql.Date(calendarToMillis(dayCalendar(year, month, day)));
    }

    /**
     * The date at midnight, or null when the day does not exist in that month. Years of 0 or less
     * are astronomical (0 is 1 BC).
     */
    public static java.sql.Date createSqlDate(int year, int month, int day) {
        Calendar cal = dayCalendar(year, month, day);
        // Non-lenient checking happens when the time is computed, which throws
        // IllegalArgumentException; month 2, day 30 gives null.
        cal.setLenient(false);
        try {
            return new java.sql.Date(calendarToMillis(cal));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Splits a date into {year, month 1-12, day, hour, minute, second, millisecond, kind}. The year
     * is astronomical; kind has bit 1 for a date part and bit 2 for a time part (a java.sql.Date
     * has only the first, a Time only the second).
     */
    public static int[] toFieldArray(Date d) {
        // A new calendar per call, so no lock is needed.
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        int year = cal.get(Calendar.YEAR);
        // YEAR counts from 1 within the era, so 1 BC becomes 0 and 2 BC becomes -1.
        if (cal.get(Calendar.ERA) == GregorianCalendar.BC) {
            year = 1 - year;
        }
        // A Timestamp or a plain Date counts as both date and time.
        int kind = d instanceof java.sql.Date ? DATE_PART : d instanceof Time ? TIME_PART : DATE_AND_TIME;
        return new int[] {year, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
            cal.get(Calendar.MILLISECOND), kind};
    }

    /**
     * Parses "y-m-d", "h:m:s[.fff]" or both separated by a space into the fields of toFieldArray.
     * Zeros are kept as they are (e.g. "0-1-0" for one month).
     */
    public static int[] parseFieldArray(String s) throws SQLException {
        int[] fields = new int[8];
        String text = s.trim();
        int space = text.indexOf(' ');
        // Without a space, text with a colon is a time only and text without one is a date only:
        // "12:30:00" leaves date null.
        String date = space >= 0 ? text.substring(0, space) : text.indexOf(':') < 0 ? text : null;
        String time = space >= 0 ? text.substring(space + 1).trim() : text.indexOf(':') < 0 ? null : text;
        try {
            if (date != null) {
                // The search starts at 1 so the leading minus of a negative year is not a
                // separator: "-5-3-1" is year -5.
                int dash1 = date.indexOf('-', 1);
                int dash2 = date.indexOf('-', dash1 + 1);
                fields[0] = Integer.parseInt(date.substring(0, dash1));
                fields[1] = Integer.parseInt(date.substring(dash1 + 1, dash2));
                fields[2] = Integer.parseInt(date.substring(dash2 + 1));
                fields[7] |= DATE_PART;
            }
            if (time != null) {
                int colon1 = time.indexOf(':');
                int colon2 = time.indexOf(':', colon1 + 1);
                int dot = time.indexOf('.', colon2 + 1);
                fields[3] = Integer.parseInt(time.substring(0, colon1));
                fields[4] = Integer.parseInt(time.substring(colon1 + 1, colon2));
                // Seconds end at the dot, or at the end when there is no fraction.
                fields[5] = Integer.parseInt(time.substring(colon2 + 1, dot < 0 ? time.length() : dot));
                if (dot >= 0) {
                    // only the first three fraction digits count: ".5" is 500 ms
                    fields[6] = Integer.parseInt((time.substring(dot + 1) + "00").substring(0, 3));
                }
                fields[7] |= TIME_PART;
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw SQLState.SQLException("Invalid date/time value: " + s, 0x22000);
        }
        return fields;
    }

    /**
     * Builds a date from the fields of toFieldArray; fields out of range roll over. The kind gives
     * a java.sql.Date (date only), a Time on 1970-01-01 (time only) or a Timestamp.
     */
    public static Date fieldsToDate(int[] fields) {
        int kind = fields[7];
        // A time only ignores fields 0 to 2 and lands on 1970-01-01.
        Calendar cal = kind == TIME_PART ? dayCalendar(1970, 1, 1) : dayCalendar(fields[0], fields[1], fields[2]);
        cal.set(Calendar.HOUR_OF_DAY, fields[3]);
        cal.set(Calendar.MINUTE, fields[4]);
        cal.set(Calendar.SECOND, fields[5]);
        cal.set(Calendar.MILLISECOND, fields[6]);
        long millis = calendarToMillis(cal);
        // Kind 0, with neither part set, falls through to a Timestamp.
        if (kind == DATE_PART) {
            return new java.sql.Date(millis);
        } else if (kind == TIME_PART) {
            return new Time(millis);
        }
        return new Timestamp(millis);
    }

    //-------------------------------------------------------------------
    // Time zone conversion
    //-------------------------------------------------------------------

    /**
     * Carries the wall-clock fields of value from one time zone to the other and returns the
     * instant they name there. With toCalendar the fields value shows in the default zone are read
     * as fields in cal's zone (reading stored values, JDBC getDate(cal)); without it the fields
     * value shows in cal's zone become default-zone fields (values to be stored). A null cal keeps
     * the default zone. part DATE_PART sets the time of day to 0, TIME_PART the date to 1970-01-01.
     */
    private static long moveFields(Date value, Calendar cal, boolean toCalendar, int part) {
        // With no calendar and nothing to drop, the fields would map to themselves, so the instant
        // is returned unchanged.
        if (cal == null && part == DATE_AND_TIME) {
            return value.getTime();
        }
        Calendar local = new GregorianCalendar();
        // A null cal makes from and to the same object, so every field is read out before the
        // clear() below.
        Calendar other = cal == null ? local : new GregorianCalendar(cal.getTimeZone());
        // Example with the default zone at UTC+1 and cal in UTC: with toCalendar, a value showing
        // 10:00 locally becomes 10:00 UTC, which is 11:00 local.
        Calendar from = toCalendar ? local : other;
        Calendar to = toCalendar ? other : local;
        from.setTime(value);
        int era = from.get(Calendar.ERA);
        int year = from.get(Calendar.YEAR);
        int month = from.get(Calendar.MONTH);
        int day = from.get(Calendar.DAY_OF_MONTH);
        int hour = from.get(Calendar.HOUR_OF_DAY);
        int minute = from.get(Calendar.MINUTE);
        int second = from.get(Calendar.SECOND);
        int millis = from.get(Calendar.MILLISECOND);
        // clear() leaves every unset field at its default, so DATE_PART yields midnight with zero
        // milliseconds.
        to.clear();
        if (part == TIME_PART) {
            // After clear() the era is AD, so 1970 needs no era.
            to.set(1970, Calendar.JANUARY, 1);
        } else {
            // The era goes with the year; otherwise a BC year would be read as AD.
            to.set(Calendar.ERA, era);
            to.set(year, month, day);
        }
        if (part != DATE_PART) {
            to.set(Calendar.HOUR_OF_DAY, hour);
            to.set(Calendar.MINUTE, minute);
            to.set(Calendar.SECOND, second);
            to.set(Calendar.MILLISECOND, millis);
        }
        return calendarToMillis(to);
    }

    /**
     * Timestamp(millis) keeps milliseconds only; setNanos replaces the whole fraction of the
     * second with the source's nanos, which include its milliseconds.
     */
    private static Timestamp newTimestamp(long millis, Date source) {
        Timestamp ts = new Timestamp(millis);
        if (source instanceof Timestamp) {
            ts.setNanos(((Timestamp) source).getNanos());
        }
        return ts;
    }

    /**
     * The date part of value as a java.sql.Date. With toCalendar the date value shows in the
     * default zone is taken as a date in cal's zone (reading, JDBC getDate(cal)); without it the
     * date value shows in cal's zone becomes a default-zone date (values to be stored). A null cal
     * only drops the time of day.
     */
    public static java.sql.Date toSqlDate(Date value, Calendar cal, boolean toCalendar) {
        return new java.sql.Date(moveFields(value, cal, toCalendar, DATE_PART));
    }

    /**
     * The time of day of value as a Time on 1970-01-01, moved like toSqlDate.
     */
    public static Time toSqlTime(Date value, Calendar cal, boolean toCalendar) {
        return new Time(moveFields(value, cal, toCalendar, TIME_PART));
    }

    /**
     * value as a Timestamp, moved like toSqlDate; the nanoseconds of a Timestamp are kept.
     */
    public static Timestamp toSqlTimestamp(Date value, Calendar cal, boolean toCalendar) {
        return newTimestamp(moveFields(value, cal, toCalendar, DATE_AND_TIME), value);
    }

    public static java.sql.Date toDate(java.sql.Date value, Calendar cal, boolean toCalendar) {
        return toSqlDate(value, cal, toCalendar);
    }

    public static Time toTime(Time value, Calendar cal, boolean toCalendar) {
        return toSqlTime(value, cal, toCalendar);
    }

    public static Timestamp toTimestamp(Date value, Calendar cal, boolean toCalendar) {
        return toSqlTimestamp(value, cal, toCalendar);
    }

    public static java.sql.Date convertDate(java.sql.Date value, Calendar cal, boolean toCalendar) {
        return toSqlDate(value, cal, toCalendar);
    }

    public static Time convertTime(Time value, Calendar cal, boolean toCalendar) {
        return toSqlTime(value, cal, toCalendar);
    }

    public static Timestamp convertTimestamp(Date value, Calendar cal, boolean toCalendar) {
        return toSqlTimestamp(value, cal, toCalendar);
    }

    public static Timestamp convertDateTime(Date value, Calendar cal, boolean toCalendar) {
        return toSqlTimestamp(value, cal, toCalendar);
    }

    //-------------------------------------------------------------------
    // Parsing
    //-------------------------------------------------------------------

    /**
     * Parses the JDBC escape forms: "yyyy-[m]m-[d]d" gives a java.sql.Date, "hh:mm:ss" a Time,
     * "yyyy-[m]m-[d]d hh:mm:ss[.f...]" a Timestamp.
     */
    public static Object parseDefault(String s) throws SQLException {
        String text = s.trim();
        try {
            // No colon means a date only; a colon without a dash means a time only.
            if (text.indexOf(':') < 0) {
                return java.sql.Date.valueOf(text);
            } else if (text.indexOf('-') < 0) {
                return Time.valueOf(text);
            }
            return Timestamp.valueOf(text);
        } catch (IllegalArgumentException e) {
            throw SQLState.SQLException("Invalid date/time value: " + s, 0x22000);
        }
    }

    public static Date parseUtilDate(String s) throws SQLException {
        // parseDefault returns only Date subclasses, so the cast holds.
        return (Date) parseDefault(s);
    }

    /**
     * Parses with format when it is a DateFormat, otherwise with parseDefault.
     */
    private static Date parse(String s, Object format) throws SQLException {
        if (format instanceof DateFormat) {
            DateFormat df = (DateFormat) format;
            // a DateFormat is not thread safe and a column's format is shared
            synchronized (df) {
                try {
                    return df.parse(s);
                } catch (ParseException e) {
                    throw SQLState.SQLException("Invalid date/time value: " + s, e, 0x22000);
                }
            }
        }
        // Any other format, null included, falls back to the JDBC escape forms.
        return parseUtilDate(s);
    }

    /**
     * Parses s (with format when it is a DateFormat) and keeps the date part. A non-null cal is the
     * time zone the text is written in.
     */
    public static java.sql.Date parseSqlDate(String s, Calendar cal, Object format) throws SQLException {
        // toCalendar is true: the fields the parsed value shows in the default zone are taken as
        // fields in cal's zone.
        return toSqlDate(parse(s, format), cal, true);
    }

    /**
     * As parseSqlDate, keeping the time of day on 1970-01-01.
     */
    public static Time parseSqlTime(String s, Calendar cal, Object format) throws SQLException {
        return toSqlTime(parse(s, format), cal, true);
    }

    /**
     * As parseSqlDate, keeping date and time; a date alone gives midnight.
     */
    public static Timestamp parseSqlTimestamp(String s, Calendar cal, Object format) throws SQLException {
        return toSqlTimestamp(parse(s, format), cal, true);
    }

    public static java.sql.Date parseDate(String s, Calendar cal, Object format) throws SQLException {
        return parseSqlDate(s, cal, format);
    }

    public static Time parseTime(String s, Calendar cal, Object format) throws SQLException {
        return parseSqlTime(s, cal, format);
    }

    public static Timestamp parseTimestamp(String s, Calendar cal, Object format) throws SQLException {
        return parseSqlTimestamp(s, cal, format);
    }

    //-------------------------------------------------------------------
    // Millisecond values of stored dates and index keys
    //-------------------------------------------------------------------

    /**
     * Milliseconds of midnight (default zone) of the day of d.
     */
    public static long toDateMillis(Date d) {
        // A null cal keeps the default zone on both sides, so only the time of day is cleared.
        return moveFields(d, null, true, DATE_PART);
    }

    /**
     * Seconds of the time of day of d placed on 1970-01-01 (default zone), milliseconds dropped.
     */
    public static int toTimeSeconds(Date d) {
        // floorDiv rounds down for times before the epoch: in UTC+1, 00:00:00.500 on 1970-01-01 is
        // -3599500 ms, giving -3600 where plain division gives -3599.
        return (int) Math.floorDiv(moveFields(d, null, true, TIME_PART), 1000L);
    }

    /**
     * The wall-clock time of d in the default zone counted as if it were UTC, so that
     * toMillis(d) / 86400000 is the day number since 1970-01-01 and the Julian day number is that
     * plus 2440588. DBF index keys store dates this way.
     */
    public static long toMillis(Date d) {
        long t = d.getTime();
        // getOffset(t) includes daylight saving at that instant. In UTC+2, local midnight of
        // 1970-01-02 is 79200000 ms; adding 7200000 gives 86400000, day 1.
        return t + TimeZone.getDefault().getOffset(t);
    }

    public static long dateToTicks(Date d) {
        return toMillis(d);
    }
}
