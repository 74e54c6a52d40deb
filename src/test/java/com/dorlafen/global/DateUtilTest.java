/*
 * Checks DateUtil's conversions with the JVM default zone set to Asia/Tokyo for the whole class,
 * so that local midnight and the UTC day boundary differ. It covers millisecond values that count
 * whole UTC days, the date and time parts of a stored timestamp, validating and lenient date
 * construction, conversions through an explicit Calendar, and the int field arrays used for date
 * arithmetic.
 */
package com.dorlafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DateUtilTest {

    private static TimeZone saved;

    /** A zone east of UTC, where local midnight falls on the previous UTC day. */
    @BeforeClass
    public static void useTokyo() {
        DateUtil.getCalendar(); // its shared calendars keep the real zone for later tests
        // The zone is saved before it is changed so that restoreZone can give later test classes
        // the original default.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @AfterClass
    public static void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void indexKeysCountJulianDays() {
        int[][] dates = {{1970, 1, 1, 2440588}, {2000, 1, 1, 2451545}, {1899, 12, 30, 2415019}, {1582, 10, 15, 2299161}};
        for (int[] d : dates) {
            // toMillis gives UTC midnight of the date, not Tokyo midnight; otherwise the remainder
            // would be nonzero. Adding 2440588 to the day count gives the Julian day number, for
            // example 10957 days for 2000-01-01 gives 2451545.
            long millis = DateUtil.toMillis(DateUtil.createDate(d[0], d[1], d[2]));
            assertEquals(0, millis % 86400000L);
            assertEquals(d[3], millis / 86400000L + 2440588);
        }
        // Noon stays 43200000 ms into the day, so the ticks are not moved by Tokyo's offset.
        assertEquals(43200000L, DateUtil.dateToTicks(Timestamp.valueOf("2000-01-01 12:00:00")) % 86400000L);
    }

    @Test
    public void storedDateAndTimeParts() {
        Timestamp ts = Timestamp.valueOf("2020-05-05 00:00:01.700");
        // The .700 fraction is dropped: toTimeSeconds counts whole seconds, so the time part is
        // 00:00:01.
        assertEquals("00:00:01", new Time(DateUtil.toTimeSeconds(ts) * 1000L).toString());
        assertEquals("2020-05-05", new java.sql.Date(DateUtil.toDateMillis(ts)).toString());
        // createSqlDate rejects Feb 29 in a non-leap year by returning null, while createDate
        // rolls Jan 32 over to Feb 1.
        assertNull(DateUtil.createSqlDate(2021, 2, 29));
        assertEquals("2024-02-29", DateUtil.createSqlDate(2024, 2, 29).toString());
        assertEquals("1900-02-01", DateUtil.createDate(1900, 1, 32).toString());
    }

    @Test
    public void calendarConversion() throws Exception {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp stored = Timestamp.valueOf("2020-01-15 10:30:00.123456789");
        Timestamp read = DateUtil.toSqlTimestamp(stored, utc, true);
        assertEquals(1579084200123L, read.getTime()); // 2020-01-15T10:30:00.123Z
        assertEquals(123456789, read.getNanos());
        // Converting back with the same Calendar returns the original stored timestamp,
        // nanoseconds included.
        assertEquals(stored, DateUtil.convertDateTime(read, utc, false));
        // Only the date part is kept, at UTC midnight of the 15th; the time 23:59:59 is dropped.
        assertEquals(1579046400000L, DateUtil.parseSqlDate("2020-01-15 23:59:59", utc, null).getTime());
        assertEquals(Timestamp.valueOf("2020-01-15 00:00:00"), DateUtil.parseSqlTimestamp("2020-01-15", null, null));
        assertEquals("10:30:00", DateUtil.toSqlTime(stored, null, true).toString());
    }

    @Test
    public void fieldArithmetic() throws Exception {
        // Both strings are parsed into eight-int arrays; the first seven entries are added field
        // by field and the eighth is combined with OR.
        int[] date = DateUtil.parseFieldArray("2020-01-31");
        int[] month = DateUtil.parseFieldArray("0-1-0");
        int[] sum = new int[8];
        for (int i = 0; i < 7; i++) {
            sum[i] = date[i] + month[i];
        }
        sum[7] = date[7] | month[7];
        // Jan 31 plus one month is Feb 31; 2020's February has 29 days, so it normalises to Mar 2,
        // unlike DATE_ADD, which clamps.
        assertEquals("2020-03-02", DateUtil.fieldsToDate(sum).toString());
        int[] fields = DateUtil.toFieldArray(Timestamp.valueOf("2020-01-15 10:30:05.25"));
        // The fields are year, month, day, hour, minute, second and milliseconds (.25 becomes
        // 250), followed by an eighth value.
        assertEquals("[2020, 1, 15, 10, 30, 5, 250, 3]", java.util.Arrays.toString(fields));
        assertEquals(Timestamp.valueOf("2020-01-15 10:30:05.25"), DateUtil.fieldsToDate(fields));
    }
}
