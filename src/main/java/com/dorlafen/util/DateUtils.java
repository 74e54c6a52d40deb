package com.dorlafen.util;

import com.dorlafen.global.DateUtil;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class provides static methods that operate on Java dates.
 */
public final class DateUtils {

  private static final String[] weekdayNames =
          {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
                  "Friday", "Saturday"};
  private static final String[] monthNames =
          {"January", "February", "March", "April", "May", "June",
                  "July", "August", "September", "October", "November",
                  "December"};

  /**
   * Julian day number of 1970-01-01.
   */
  public static final int julianEpoch = 2440588;

  // Interval codes beyond the Calendar field numbers
  private static final int MICROSECOND_OF_SECOND = 301;
  private static final int QUARTER_OF_YEAR = 302;
  private static final int DECADE = 303;
  private static final int CENTURY = 304;
  private static final int MILLENNIUM = 305;
  private static final int MONTH_OF_YEAR = 307;
  private static final int DATE_AS_LONG = 308;
  private static final int DAYOFWEEK_AS_CHAR = 309;
  private static final int MONTH_AS_CHAR = 310;

  /**
   * Converts a java.util.Date (java.sql.Timestamp) to a Julian
   * day number.
   *
   * @param d a java.util.Date or sql.Timestamp object
   *
   * @return the Julian day number
   */

  public static final long toJulianDay(Date d) {
    Calendar cal = DateUtil.getCalendar();
    // The calendar from DateUtil is locked for the whole set-and-read so another thread cannot
    // reset it in between.
    synchronized (cal) {
      cal.setTime(d);

      return julianDayNumber(cal.get(Calendar.YEAR),
              cal.get(Calendar.MONTH) + 1,
              cal.get(Calendar.DAY_OF_MONTH),
              cal.get(Calendar.ERA));
    }
  }

  /**
   * Gregorian date to Julian day number, month counted 1 to 12. Example: 1970-01-01 gives 2440588,
   * matching julianEpoch.
   */
  private static long julianDayNumber(int year, int month,
                                      int day, int era) {

    // Astronomical year numbering (1 BC = year 0, 2 BC = year -1, etc.)
    if (era == GregorianCalendar.BC) {
      year = 1 - year;
    }

    // a is 1 for January and February and 0 otherwise, so the year is treated as starting in March
    // and the leap day falls at its end.
    long a = (long) (14 - month) / 12;
    long y = (long) year + 4800 - a;
    long m = (long) month + 12 * a - 3;
    long julianComponent =
            (long) day + ((long) 153 * m + 2) / 5;
    julianComponent += (long) 365 * y;
    julianComponent += y / 4;
    julianComponent -= y / 100;
    julianComponent += y / 400;
    julianComponent += -32045;

    return julianComponent;
  }

  /**
   * Converts a Julian day number to a java.sql.Date.
   *
   * @param julianDay a julian day
   *
   * @return the java.sql.Date corresponding to the julian day
   */
  public static final java.sql.Date fromJulianDay(long julianDay) {

    long a = julianDay + 32044;
    long b = (4 * a + 3) / 146097;
    long c = a - 146097 * b / 4;
    long d = (4 * c + 3) / 1461;
    long e = c - 1461 * d / 4;
    long m = (5 * e + 2) / 153;
    int day = (int) (e - (153 * m + 2) / 5 + 1);
    int month = (int) (m + 3 - 12 * (m / 10));
    int year = (int) (100 * b + d - 4800 + m / 10);

    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      // clear() drops the time of day and any era left by an earlier caller of the shared
      // calendar.
      cal.clear();
      int year2 = year;
      // Astronomical years below zero become BC years; year 0 stays 0 and is not mapped here.
      if (year2 < 0) {
        year2 = 1 - year2;
        cal.set(Calendar.ERA, GregorianCalendar.BC);
      }
      cal.set(Calendar.YEAR, year2);
      cal.set(Calendar.MONTH, month - 1);
      cal.set(Calendar.DAY_OF_MONTH, day);

// Type is java.sql.Date
      return ValueConverter.sqlDateFromMillis(DateUtil.calendarToMillis(cal));
    }
  }

  /**
   * Extracts a field from a java.util.Date (java.sql.Timestamp).
   * Besides the interval types handled by getFieldValue, the date in
   * milliseconds and the names of the weekday and month can be requested.
   *
   * @param d            a java.util.Date object
   * @param timeInterval the field to extract
   *
   * @return the value of the desired field
   */
  public static final Object getField(Date d, int timeInterval) {
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      switch (timeInterval) {
        case DATE_AS_LONG:
          cal.setTime(d);
          return ValueConverter.longObject(DateUtil.calendarToMillis(cal));

        case DAYOFWEEK_AS_CHAR:
          cal.setTime(d);
          // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday)
          String weekdayName = weekdayNames[cal.get(Calendar.DAY_OF_WEEK) - 1];
          return weekdayName;

        case MONTH_AS_CHAR:
          cal.setTime(d);
          // Calendar.MONTH is zero based, matching the array index directly.
          String monthName = monthNames[cal.get(Calendar.MONTH)];
          return monthName;

        default:
          return getFieldValue(d, timeInterval);
      }
    }
  }

  public static final Integer getFieldValue(Date d, int timeInterval) {

    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(d);
      return ValueConverter.integerObject(getCalendarUnit(cal, timeInterval));
    }

  }

  /**
   * Check that year is a leap year. Years before 1582 follow the
   * Julian rule.
   */
  public static final boolean isLeapYear(int year) {
    // From 1582 the Gregorian century rule applies: 1900 is not a leap year, 2000 is.
    if (year >= 1582) {
      return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }
    else {
      return year % 4 == 0;
    }
  }

  /**
   * The first seven fields are added or subtracted one by one; the eighth is combined with bitwise
   * OR rather than arithmetic. Both arrays need at least eight entries.
   */
  private static final Date combineFields(boolean add,
                                          int[] firstFields,
                                          int[] secondFields) {
    int[] resultFields = new int[8];
    for (int i = 0; i < 7; i++) {
      if (add) {
        resultFields[i] = firstFields[i] + secondFields[i];
      }
      else {
        resultFields[i] = firstFields[i] - secondFields[i];
      }
    }

    resultFields[7] = firstFields[7] | secondFields[7];
    return DateUtil.fieldsToDate(resultFields);
  }

  /**
   * Add or subtract two java.util.Date objects. Each date is converted
   * to an array of fields and arithmetic is performed individually field by
   * field.
   *
   * @param add   true if add is desired, false if subtract is desired
   * @param date1 the first operand
   * @param date2 the second operand
   *
   * @return the resulting date
   */
  public static final Date addOrSubtract(boolean add,
                                         Date date1,
                                         Date date2)
          throws SQLException {
    int[] firstFields = DateUtil.toFieldArray(date1);
    int[] secondFields = DateUtil.toFieldArray(date2);
    return combineFields(add, firstFields, secondFields);
  }

  public static final Date addOrSubtract(boolean add,
                                         String dateString1,
                                         String dateString2)
          throws SQLException {
    int[] firstFields = DateUtil.parseFieldArray(dateString1);
    int[] secondFields = DateUtil.parseFieldArray(dateString2);
    return combineFields(add, firstFields, secondFields);
  }

  /**
   * This is a mixed type mode of the same operation
   */
  public static final Date addOrSubtract(boolean add,
                                         String dateString,
                                         Date date)
          throws SQLException {
    int[] firstFields = DateUtil.parseFieldArray(dateString);
    int[] secondFields = DateUtil.toFieldArray(date);
    return combineFields(add, firstFields, secondFields);
  }

  public static final Date addOrSubtract(boolean add,
                                         Date date,
                                         String dateString)
          throws SQLException {
    int[] firstFields = DateUtil.toFieldArray(date);
    int[] secondFields = DateUtil.parseFieldArray(dateString);
    return combineFields(add, firstFields, secondFields);
  }

  /**
   * Extract day from date.
   */
  public static final int getDayOfMonth(Date d) {
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(d);
      return cal.get(Calendar.DAY_OF_MONTH);
    }
  }

  /**
   * Extract month from date.
   */
  public static final int getMonth(Date d) {
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(d);
      return cal.get(Calendar.MONTH) + 1;
    }
  }

  /**
   * Extract year from date.
   */
  public static final int getYear(Date d) {
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(d);
      return cal.get(Calendar.YEAR);
    }
  }

  /**
   * Convert a date to a yyyymmdd string.
   */
  public static final String toYyyymmdd(Date d) {
    String result;
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {

      cal.setTime(d);

      int y = cal.get(Calendar.YEAR);
      int m = cal.get(Calendar.MONTH) + 1;
      int day = cal.get(Calendar.DAY_OF_MONTH);

      // The year is zero padded to four digits; day and month to two. Example: year 45, March 7
      // gives 00450307.
      result = new StringBuffer()
              .append(
                      (y > 999) ? "" :
                              ((y > 99) ? "0" :
                                      ((y > 9) ? "00" : "000")))
              .append(y)
              .append((m < 10) ? "0" : "")
              .append(m)
              .append((day < 10) ? "0" : "")
              .append(day)
              .toString();
    }
    return result;
  }

  /**
   * Make the string for a date.
   * mm/dd/yy
   */
  public static final String toShortDateString(Date d) {

    String result;

    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {

      cal.setTime(d);

      int y = cal.get(Calendar.YEAR);
      int m = cal.get(Calendar.MONTH) + 1;
      int day = cal.get(Calendar.DAY_OF_MONTH);
      // Only the last two digits of the year are printed, so 2005 appears as 05.
      y = y % 100;

      result = new StringBuffer()
              .append((m < 10 ? "0" : "")).append(m)
              .append("/").append((day < 10 ? "0" : "")).append(day)
              .append("/").append((y > 9 ? "" : "0")).append(y)
              .toString();
    }
    return result;
  }

  /**
   * Make the string for the current time.
   * hh:mm:ss
   */
  public static final String currentTimeString() {

    // Uses the UTC calendar, so the time is UTC rather than local.
    Calendar cal = DateUtil.getUtcCalendar();
    synchronized (cal) {
      cal.setTimeInMillis(DateUtil.currentTimeMillis());

      int hr = cal.get(Calendar.HOUR_OF_DAY);
      int minute = cal.get(Calendar.MINUTE);
      int sec = cal.get(Calendar.SECOND);

      return new StringBuffer()
              .append((hr < 10 ? "0" : "")).append(hr).append(":")
              .append((minute < 10 ? "0" : "")).append(minute).append(":")
              .append((sec < 10 ? "0" : "")).append(sec)
              .toString();
    }

  }

  /**
   * Format a date according to the given formatOption
   *
   * @param date         The input date
   * @param formatOption The specified styled format
   *
   * @return The formatted date
   */
  public static final String formatDate(Date date, int formatOption) {
    String result;
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {

      cal.setTime(date);

      // A java.sql.Date is pinned to noon before formatting.
      if (date instanceof java.sql.Date) {
        /* This should be at noon if date is prunned out */
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
      }
      else if (date instanceof Time) {
        cal.set(Calendar.YEAR, 1899);
        // Calendar.MONTH is zero based, so December is Calendar.DECEMBER (11).
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DATE, 30);
      }

      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH) + 1;
      int day = cal.get(Calendar.DATE);
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int minute = cal.get(Calendar.MINUTE);
      int second = cal.get(Calendar.SECOND);

      if (formatOption == 1) {
        /* yyyyMMddHHmmss */
        result = new StringBuffer()
                .append(
                        (year > 999) ? "" :
                                ((year > 99) ? "0" :
                                        ((year > 9) ? "00" : "000")))
                .append(year)
                .append((month < 10) ? "0" : "")
                .append(month)
                .append((day < 10) ? "0" : "")
                .append(day)
                .append((hour < 10) ? "0" : "")
                .append(hour)
                .append((minute < 10) ? "0" : "")
                .append(minute)
                .append((second < 10) ? "0" : "")
                .append(second)
                .toString();
      }
      else if (formatOption == 2) {
        // Hours 12 to 23 become 0 to 11 with PM; noon prints as 00, not 12.
        boolean isPM = (hour >= 12);
        if (isPM) {
          hour -= 12;
        }
        result = new StringBuffer()
                .append((hour < 10) ? "0" : "")
                .append(hour)
                .append(":")
                .append((minute < 10) ? "0" : "")
                .append(minute)
                .append(":")
                .append((second < 10) ? "0" : "")
                .append(second)
                .append(" ")
                .append((isPM) ? "PM" : "AM")
                .toString();
      }
      else {
        /* mm/dd/yy hh:mm:ss AM/PM */
        boolean isPM = (hour >= 12);
        if (isPM) {
          hour -= 12;
        }
        year = year % 100;
        result = new StringBuffer()
                .append((month < 10) ? "0" : "")
                .append(month)
                .append("/")
                .append((day < 10) ? "0" : "")
                .append(day)
                .append("/")
                .append((year > 9) ? "" : "0")
                .append(year)
                .append(" ")
                .append((hour < 10) ? "0" : "")
                .append(hour)
                .append(":")
                .append((minute < 10) ? "0" : "")
                .append(minute)
                .append(":")
                .append((second < 10) ? "0" : "")
                .append(second)
                .append(" ")
                .append((isPM) ? "PM" : "AM")
                .toString();
      }
    }
    return result;
  }

  /**
   * Convert a date to a java.sql.Date.
   *
   * @param date the value
   *
   * @return the date
   */
  public static final java.sql.Date toSqlDate(Date date) {
    return ValueConverter.sqlDateFromMillis(date.getTime());
  }

  /**
   * Convert a date to a time stamp at noon of that day.
   *
   * @param date the value
   *
   * @return the date
   */
  public static final Timestamp toMidnightTimestamp(Date date) {
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(date);

      // Despite the method name, the time is set to noon, not midnight.
      cal.set(Calendar.HOUR_OF_DAY, 12);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      return ValueConverter.sqlTimestampFromMillis(DateUtil.calendarToMillis(cal));

    }
  }

  /**
   * Determine whether an interval type only affects the date part.
   */
  public static final boolean isDateUnit(int unit) {
    return (unit == Calendar.DAY_OF_MONTH ||
            unit == Calendar.WEEK_OF_MONTH ||
            unit == Calendar.MONTH ||
            unit == Calendar.YEAR ||
            unit == QUARTER_OF_YEAR ||
            unit == DECADE ||
            unit == CENTURY ||
            unit == MILLENNIUM ||
            unit == MONTH_OF_YEAR );
  }

  /**
   * Determine whether all interval types only affect the date part.
   */
  public static final boolean allDateUnits(int[] units) {
    for (int i = 0; i < units.length; i++) {
      if (!isDateUnit(units[i])) {
        return false;
      }
    }
    return true;
  }

  public static final boolean isTimeUnit(int unit) {
    return (unit == Calendar.HOUR_OF_DAY ||
            unit == Calendar.MINUTE ||
            unit == Calendar.SECOND ||
            unit == Calendar.MILLISECOND ||
            unit == MICROSECOND_OF_SECOND);
  }

  public static final boolean allTimeUnits(int[] units) {
    for (int i = 0; i < units.length; i++) {
      if (!isTimeUnit(units[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Derived units are converted to a Calendar field before adding: a quarter adds 3 months, a
   * decade 10 years. Microseconds are divided by 1000 with integer division, so values under 1000
   * add nothing.
   */
  private static final void addToCalendar(Calendar cal,
                                          int unit, int value) {
    switch (unit) {
      case MICROSECOND_OF_SECOND:
        unit = Calendar.MILLISECOND;
        value /= 1000;
        break;
      case QUARTER_OF_YEAR:
        unit = Calendar.MONTH;
        value *= 3;
        break;
      case DECADE:
        unit = Calendar.YEAR;
        value *= 10;
        break;
      case CENTURY:
        unit = Calendar.YEAR;
        value *= 100;
        break;
      case MILLENNIUM:
        unit = Calendar.YEAR;
        value *= 1000;
        break;
      case MONTH_OF_YEAR:
        unit = Calendar.MONTH;
        break;
      default:
        break;
    }

    cal.add(unit, value);
  }

  /**
   * Reads a field for an interval code. Example: month index 4 (May) gives quarter 4 / 3 + 1 = 2;
   * year 1987 gives decade 198.
   */
  private static final int getCalendarUnit(Calendar cal, int unit) {
    int intervalVal;
    int field = unit;

    switch (field) {
      case MICROSECOND_OF_SECOND:
        field = Calendar.MILLISECOND;
        break;
      case QUARTER_OF_YEAR:
        field = Calendar.MONTH;
        break;
      case DECADE:
      case CENTURY:
      case MILLENNIUM:
        field = Calendar.YEAR;
        break;
      case MONTH_OF_YEAR:
        field = Calendar.MONTH;
        break;
      default:
        break;
    }
    intervalVal = cal.get(field);

    switch (unit) {
      case Calendar.WEEK_OF_YEAR:
        // Week 1 reported in December is counted as week 53
        if (intervalVal == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
          intervalVal = 53;
        }
        break;
      case MICROSECOND_OF_SECOND:
        intervalVal *= 1000;
        break;
      case QUARTER_OF_YEAR:
        intervalVal = (intervalVal / 3) + 1;
        break;
      case DECADE:
        intervalVal /= 10;
        break;
      case CENTURY:
        intervalVal /= 100;
        break;
      case MILLENNIUM:
        intervalVal /= 1000;
        break;
      case MONTH_OF_YEAR:
        intervalVal++;
        break;
      default:
        break;
    }
    return intervalVal;
  }

  /**
   * Adds a number of interval units to a date.
   */
  public static final Date addToDate(int timeInterval,
                                     int intervalCount,
                                     Date intervalDate) {

    // synchronized to prevent several threads from trampling over a
    // shared Calendar object.

    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(intervalDate);

      addToCalendar(cal, timeInterval, intervalCount);

      /*
      ** A java.sql.Date stays a date if only date units were added,
      ** otherwise the result is a timestamp.
      */
      if (intervalDate instanceof java.sql.Date &&
              isDateUnit(timeInterval)) {
        return ValueConverter.sqlDateFromMillis(DateUtil.calendarToMillis(cal));
      }
      else {
        return ValueConverter.sqlTimestampFromMillis(DateUtil.calendarToMillis(cal));
      }
    }
  }

  public static final Date addToDate(int[] units,
                                     int[] multipliers,
                                     Date date) {
    // synchronized to prevent several threads from trampling over a
    // shared Calendar object.
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(date);
      for (int i = 0; i < units.length; i++) {
        addToCalendar(cal, units[i], multipliers[i]);
      }

      if (date instanceof java.sql.Date && allDateUnits(units)) {
        return ValueConverter.sqlDateFromMillis(DateUtil.calendarToMillis(cal));
      }
      else if (date instanceof Time && allTimeUnits(units)) {
        return new Time(DateUtil.calendarToMillis(cal));
      }
      else {
        return ValueConverter.sqlTimestampFromMillis(DateUtil.calendarToMillis(cal));
      }
    }
  }

  /**
   * Compute the difference between two date with respect to a specified
   * interval.
   *
   * @param intervalType The interval type
   */
  public static final int dateDifference(int intervalType,
                                         Date start,
                                         Date end) {
    Calendar cal = DateUtil.getCalendar();

    synchronized (cal) {
      cal.setTime(start);
      int start_val = getCalendarUnit(cal, intervalType);
      cal.setTime(end);
      int end_val = getCalendarUnit(cal, intervalType);
      // Difference of field values, start minus end, not of elapsed time; a later end gives a
      // negative count.
      return start_val - end_val;
    }
  }

  /**
   * Last Day of Month
   */
  public static final java.sql.Date lastDayOfMonth(java.sql.Date date) {

    Calendar cal = DateUtil.getCalendar();

    synchronized (cal) {
      cal.setTime(date);
      // Moving to day 1 of the next month and back one day finds the last day whatever the month's
      // length.
      cal.add(Calendar.MONTH, 1);
      cal.set(Calendar.DAY_OF_MONTH, 1);
      //Rolling back one day see if it wraps
      cal.add(Calendar.DAY_OF_MONTH, -1);
      // Returns a Date
      return ValueConverter.sqlDateFromMillis(DateUtil.calendarToMillis(cal));
    }
  }


  /**
   * Convert a yyyymmdd string to a date.
   */
  public static final java.sql.Date parseDate(String str) {

    // String format should be yyyymmdd
    if (str.length() != 8) {
      // not in the right format
      return (null);
    }

    int year, month, day;

    try {
      // get the year
      String tmpStr = str.substring(0, 4).trim();
      year = Integer.valueOf(tmpStr).intValue();

      // negative year => BC year
      if (year <= 0) {
        // Year 0 and an unparsable year both become 1900; a negative year is moved one closer to
        // zero.
        if (year == 0) {
          year = 1900;
        }
        else {
          year++;
        }
      }
    }
    catch (NumberFormatException e) {
      year = 1900;
    }

    // get the month
    try {
      String tmpStr = str.substring(4, 6).trim();
      month = Integer.valueOf(tmpStr).intValue();

      if (month <= 0 || month > 12) {
        return (null);
      }
    }
    catch (NumberFormatException e) {
      // not in the right format
      return (null);
    }

    // get the day
    try {
      String tmpStr = str.substring(6, 8).trim();
      day = Integer.valueOf(tmpStr).intValue();

      // Day is only checked against 1 to 31; month-length checks are left to
      // DateUtil.createSqlDate.
      if (day <= 0 || day > 31) {
        return (null);
      }
    }
    catch (NumberFormatException e) {
      // not in the right format
      return (null);
    }

    // create the Date object

    return DateUtil.createSqlDate(year, month, day);
  }

  /**
   * Convert a date into a byte array.
   */
  public static final byte[] toBytes(Date d) {

    // Null becomes eight spaces, the same width as a four-digit-year result.
    if (d == null) {
      byte[] result = new byte[8];
      for (int i = 0; i < result.length; i++) {
        result[i] = ' ';
      }
      return result;
    }

    byte[] result;
    Calendar cal = DateUtil.getCalendar();
    synchronized (cal) {
      cal.setTime(d);
      int year = cal.get(Calendar.YEAR);
      byte bc = 0;
      // Years below 1000 get 1000 added so the number has four year digits, then the first digit
      // is replaced by '0' for AD or '-' for BC. Example: AD 45, Jan 2 gives 10450102, stored as
      // 00450102.
      if (year < 1000) {
        year += 1000;
        bc = (byte)(cal.get(Calendar.ERA) == GregorianCalendar.AD ? '0' : '-');
      }
      int yy = year * 100 + (cal.get(Calendar.MONTH) + 1);
      yy = yy * 100 + cal.get(Calendar.DAY_OF_MONTH);

      result = Integer.toString(yy).getBytes();

      if (bc > 0) {
        result[0] = bc;
      }
    }
    return result;
  }
}
