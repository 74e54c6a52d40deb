/*
 * Attaches an optional formatter to a column description and converts values with it. applyFormat
 * builds a DecimalFormat for DECIMAL and NUMERIC, or a date format from DateUtil for DATE, TIME
 * and TIMESTAMP, taking the pattern from FormatSettings when none is given. parseValue turns input
 * text into a value of the column's SQL type, and formatValue converts outgoing values, rendering
 * dates and times as text. Without a formatter, both fall back to default parsing or fixed
 * patterns, and both return null for other types.
 */
package com.dorlafen.sql;

import com.dorlafen.global.DateUtil;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnInfo;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Column description with an optional number or date formatter.
 */
public abstract class FormattedColumnBase extends ColumnInfo {
    /**
     * A DecimalFormat, a date format or null; which one depends on the SQL type passed to
     * applyFormat.
     */
    private Object formatter;

    public void copyFrom(ColumnInfo b1) {
        super.copyFrom(b1);
        // do deep copy of formatter...
        if (b1 instanceof FormattedColumnBase) {
            FormattedColumnBase b0 = (FormattedColumnBase) b1;
            // Only a SimpleDateFormat is carried over, as a clone because that class keeps mutable
            // parsing state; a formatter of another kind is not copied, and this object's own
            // formatter stays.
            if (b0.formatter != null && b0.formatter instanceof SimpleDateFormat)
                formatter = ((SimpleDateFormat) b0.formatter).clone();
        }
    }

    /**
     * Apply pattern to DecimalFormat or SimpleDateFormat.
     */
    public static final void applyFormat(FormattedColumnBase cb, int type, String pattern, FormatSettings fs) throws SQLException {
        // Without an explicit pattern the settings decide; for date types the column length
        // becomes the pattern's byte length in the platform charset, so "yyyy-MM-dd" gives 10. An
        // explicit pattern leaves the length untouched.
        if (pattern == null) {
            switch (type) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // The decimal pattern may stay null here, which selects a default
                    // DecimalFormat below.
                    pattern = fs.decimalFormat;
                    if (pattern == null) {
                        if (fs.decimalSymbols == null) {
                            // default format
                        }
                    }
                    break;
                case Types.DATE:
                    pattern = fs.dateFormat;
                    if (pattern == null) {
                        pattern = "yyyy-MM-dd";
                    }
                    cb.setLength(pattern.getBytes().length);
                    break;
                case Types.TIME:
                    pattern = fs.timeFormat;
                    if (pattern == null) {
                        pattern = "HH:mm:ss";
                    }
                    cb.setLength(pattern.getBytes().length);
                    break;
                case Types.TIMESTAMP:
                    pattern = fs.timestampFormat;
                    if (pattern == null) {
                        pattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    cb.setLength(pattern.getBytes().length);
                    break;
            }
        }
        // Types other than the five listed leave the formatter unchanged.
        try {
            switch (type) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    DecimalFormat df;
                    if (fs.decimalSymbols == null) {
                        if (pattern == null) {
                            // default format
                            df = new DecimalFormat();
                        } else {
                            df = new DecimalFormat(pattern);
                        }
                    } else {
                        if (pattern == null) {
                            df = new DecimalFormat();
                            df.setDecimalFormatSymbols(fs.decimalSymbols);
                        } else {
                            df = new DecimalFormat(pattern, fs.decimalSymbols);
                        }
                    }
                    cb.formatter = df;
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    cb.formatter = DateUtil.createDateFormat(pattern, fs.locale);
                    break;
            }
        } catch (IllegalArgumentException e) {
            // An invalid pattern makes the format constructors throw IllegalArgumentException,
            // which is reported as an SQLException.
            throw SQLState.SQLException(null, e, 270337);
        }
    }

    /**
     * Parses an object from a String based on the information stored in this
     * object.
     *
     * @param sv text to parse
     * @return object of appropriate class
     */
    public static final Object parseValue(String sv, FormattedColumnBase cb, String floatNumberFormat) throws SQLException {
        switch (cb.getSqlType()) {
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (cb.formatter == null) {
                    return ValueConverter.toScaledBigDecimal(sv, cb.getScale(), floatNumberFormat);
                } else {
                    // The trimmed input must be consumed completely. With pattern "#,##0.0",
                    // "1,234.5" parses to 1234.5, while "12abc" stops at index 2 and goes to the
                    // plain string conversion instead.
                    sv = sv.trim();
                    ParsePosition pp = new ParsePosition(0);
                    Number n = ((DecimalFormat) cb.formatter).parse(sv, pp);
                    if (n == null || pp.getIndex() != sv.length())
                        return ValueConverter.toScaledBigDecimal(sv, cb.getScale(), floatNumberFormat);
                    // The parsed number is still scaled to the column scale.
                    return ValueConverter.toScaledBigDecimal(n, cb.getScale(), floatNumberFormat);
                }
            case Types.DATE:
                if (cb.formatter == null) {
                    // Without a formatter, DATE, TIME and TIMESTAMP all use the same default
                    // parse.
                    return DateUtil.parseDefault(sv);
                } else {
                    return DateUtil.parseDate(sv, null, cb.formatter);
                }
            case Types.TIME:
                if (cb.formatter == null) {
                    return DateUtil.parseDefault(sv);
                } else {
                    return DateUtil.parseTime(sv, null, cb.formatter);
                }
            case Types.TIMESTAMP:
                if (cb.formatter == null) {
                    return DateUtil.parseDefault(sv);
                } else {
                    return DateUtil.parseTimestamp(sv, null, cb.formatter);
                }
            default:
                return null;
        }
    }

    /**
     * Converts a value for output according to the column type and formatter.
     *
     * @param valueParam value to convert
     * @return converted number or formatted date/time text
     */
    protected static final Object formatValue(Object valueParam, FormattedColumnBase cb, String floatNumberFormat) throws SQLException {
        switch (cb.getSqlType()) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Numeric columns return a scaled BigDecimal, not text; only the date types below
                // produce formatted strings.
                return ValueConverter.toScaledBigDecimal(valueParam, cb.getScale(), floatNumberFormat);
            case Types.DOUBLE:
                return ValueConverter.toDoubleObject(valueParam, floatNumberFormat, cb.formatter);
            case Types.DATE: {
                Date d2 = ValueConverter.toSqlDate(valueParam, floatNumberFormat, cb.formatter);
                // The cast requires a date column's formatter to be a SimpleDateFormat; with none,
                // a new US-locale format with the fixed pattern is built on every call.
                SimpleDateFormat df = (SimpleDateFormat) cb.formatter;
                if (df == null)
                    df = DateUtil.createDateFormat("yyyy-MM-dd", Locale.US);
                return df.format(d2);
            }
            case Types.TIME: {
                Time d2 = ValueConverter.toSqlTime(valueParam, floatNumberFormat, cb.formatter);
                SimpleDateFormat df = (SimpleDateFormat) cb.formatter;
                if (df == null)
                    df = DateUtil.createDateFormat("HH:mm:ss", Locale.US);
                return df.format(d2);
            }
            case Types.TIMESTAMP: {
                Timestamp d2 = ValueConverter.toSqlTimestamp(valueParam, floatNumberFormat, cb.formatter);
                SimpleDateFormat df = (SimpleDateFormat) cb.formatter;
                if (df == null)
                    df = DateUtil.createDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                return df.format(d2);
            }
            default:
                return null;
        }
    }
}
