package com.dorlafen.global;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static methods for converting between values of SQL types and Java values.
 */

public class ValueConverter {
   
	/** This class cannot be instantiated */
    private ValueConverter() {
    }
    
	//-------------------------------------------------------------------
	// Comparing Multiple values
	//-------------------------------------------------------------------
    
    /**
     * 比较两个对象数组，返回 true 表示两个数组内每个对象都相同(equal)
     * @param x 第一个对象数组元素
     * @param y 第二个对象数组元素
     * @return boolean 表示两个数组内每个对象都相同(equal)
     */
    public static final boolean arraysEqual(Object[] x, Object[] y) {

        // Null equals only null, and lengths must match. Elements compare with valuesEqual, so
        // nested arrays compare by content.
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        if (x.length != y.length) {
            return false;
        }
        for (int i = 0; i < x.length; i++) {
            if (!valuesEqual(x[i], y[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 比较两个对象数组，返回 true 表示两个数组内每个对象都相同(equal)
     * @param x 第一个对象数组元素
     * @param y 第二个对象数组元素
     * @param charSet 编码
     * @return boolean 表示两个数组内每个对象都相同(equal)
     */
    public static final boolean arraysEqual(Object[] x, Object[] y, String charSet) throws SQLException {
        // Same rules, with each pair compared through the charSet-aware valuesEqual.
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        if (x.length != y.length) {
            return false;
        }
        for (int i = 0; i < x.length; i++) {
            if (!valuesEqual(x[i], y[i], charSet)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 比较两个对象是否值相同(equal)
     * @param left 第一个对象
     * @param right 第二个对象
     * @return boolean 表示两个对象值相同(equal)
     */
    public static final boolean valuesEqual(Object left, Object right) {
        // Arrays compare by content, and everything else through left.equals(right). Mismatched
        // array kinds, such as byte[] against char[], fall through to equals, which for an array
        // is identity and so false here.
        if (left == right) {
            return true;
        }
        // right is non-null here because left == right failed, so the result is false for any
        // equals that follows the Object contract.
        if (left == null) {
            return right.equals(left);
        }
        if (left instanceof byte[]) {
            if (right instanceof byte[]) {
                return ArrayUtil.bytesEqual((byte[]) left, (byte[]) right);
            }
        } else if (left instanceof Object[]) {
            if (right instanceof Object[]) {
                return arraysEqual((Object[]) left, (Object[]) right);
            }
        } else if (left instanceof char[]) {
            if (right instanceof char[]) {
                return 0 == ArrayUtil.compareChars((char[]) left, (char[]) right);
            }
        } else if (left instanceof int[]) {
            if (right instanceof int[]) {
                return 0 == ArrayUtil.compareInts((int[]) left, (int[]) right);
            }
        } else if (left instanceof short[]) {
            if (right instanceof short[]) {
                return 0 == ArrayUtil.compareShorts((short[]) left, (short[]) right);
            }
        }
        return left.equals(right);
    }
    
    /**
     * 比较两个对象是否值相同(equal)
     * @param left 第一个对象
     * @param right 第二个对象
     * @param charSet 编码
     * @return boolean 表示两个对象值相同(equal)
     */
    public static final boolean valuesEqual(Object left, Object right, String charSet) throws SQLException {
        // Not symmetric: right is converted to left's type. With a String on the left, bytes on
        // the right are decoded with charSet. With a byte[] on the left, a String on the right is
        // encoded. Swapping the arguments can change the result.
        if (left == right) {
            return true;
        }
        if (left == null) {
            return right.equals(left);
        }
        if (left instanceof byte[]) {
            if (right instanceof byte[]) {
                return ArrayUtil.bytesEqual((byte[]) left, (byte[]) right);
            }
            // Convert the right object to byte[] before comparing.
            return ArrayUtil.bytesEqual((byte[]) left, ValueConverter.toBytes(right, charSet));
        } else if (left instanceof Object[]) {
            if (right instanceof Object[]) {
                return arraysEqual((Object[]) left, (Object[]) right, charSet);
            }
        } else if (left instanceof char[]) {
            if (right instanceof char[]) {
                return 0 == ArrayUtil.compareChars((char[]) left, (char[]) right);
            }
            // right is turned into chars with charSet. A null right gives a null array, which goes
            // to compareChars as is.
            return (ArrayUtil.compareChars((char[]) left, ValueConverter.toCharArray2(right, charSet)) == 0);
        } else if (left instanceof int[]) {
            if (right instanceof int[]) {
                return 0 == ArrayUtil.compareInts((int[]) left, (int[]) right);
            }
        } else if (left instanceof short[]) {
            if (right instanceof short[]) {
                return 0 == ArrayUtil.compareShorts((short[]) left, (short[]) right);
            }
        } else if (left instanceof String) {
            if (!(right instanceof String)) {
                // A conversion failure throws SQLException instead of giving false, here and in
                // the Boolean case below.
                right = ValueConverter.toStringValue(right, charSet);
            }
        } else if (left instanceof Boolean) {
            if (!(right instanceof Boolean)) {
                right = ValueConverter.toBooleanObject(right);
            }
        }
        return left.equals(right);
    }

	//-------------------------------------------------------------------
	// Converting scalar values
    // Only some conversions can throw SQLException, so declare that generally.
	//-------------------------------------------------------------------    
    
    
	/**
     * Convert the given value to a BLOB byte array. Relies on the caller to
     * ensure that the value is valid for converting to a byte array.
     * @param value 原始数据
     * @return byte[] 目标数据
     */
    public static final byte[] toBytes(Object value, String charSet) throws SQLException {
        // byte[] and null pass through as the same reference. An InputStream is read to its end
        // and left open for its owner to close. A Blob is read whole. Any other value is turned
        // into text and encoded with charSet.
        byte[] converted;
        if ((value instanceof byte[]) || (value == null)) {
            converted = (byte[]) value;
        } else if (value instanceof InputStream) {
            try {

                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                InputStream in = new BufferedInputStream((InputStream) value);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf, 0, buf.length)) != -1) {
                    baos.write(buf, 0, len);
                }
                converted = baos.toByteArray();
            } catch (IOException e) {
                throw SQLState.transferValueException(value, "a byte[] object");
            }
        } else if (value instanceof Blob) {
            Blob other = (Blob) value;
            // JDBC Blob positions start at 1. The length is cast to int.
            converted = other.getBytes(1L, (int) other.length());
        } else {
        	String str = ValueConverter.toStringValue(value, charSet);
            converted = StringCodec.encode(str, charSet);
        }
        return converted;
    }
    
    /**
     * Convert the given value to a Boolean object.
     * @param value 原始数据
     * @return Boolean 目标数据
     */
    public static final Boolean toBooleanObject(Object value) throws SQLException {
        if (value == null) {
            return null;
        }

        return ValueConverter.toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
    }
    
    /**
     * Convert the given value to a boolean value.
     * @param value 原始数据
     * @return boolean 目标数据
     */
    public static final boolean toBoolean(Object value) throws SQLException {
        // Rules: null, an empty byte[] and empty or blank text are false. Text is matched
        // case-insensitively after trim. A number is true when its text has any digit 1 to 9.
        // Anything else throws.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value == null) {
            return false;
        }
        if (value instanceof byte[]) {
            byte[] in_bytes = (byte[]) value;
            if (in_bytes.length == 1) {
                // A single byte is read as a flag: 0, 'f', 'F' and '0' are false, and 't', 'T' and
                // '1' are true. Other single bytes and longer arrays are decoded as text with a
                // null charSet and matched below.
                switch (in_bytes[0]) {
                case (byte) 0:
                case (byte) 'f':
                case (byte) 'F':
                case (byte) 0x30:
                    return false;
                case (byte) 't':
                case (byte) 'T':
                case (byte) 0x31:
                    return true;
                default:
                    break;
                }
            } else if (in_bytes.length == 0) {
                return false;
            }
            value = ValueConverter.toStringValue(value, null);
        } else if (value instanceof char[]) {
            value = ValueConverter.toStringValue(value, null);
        }
        if (value instanceof String || value instanceof StringBuffer) {
            String str = value.toString().trim();
            if ((str.equalsIgnoreCase("true")) || str.equals("1") || str.equalsIgnoreCase("t")) {
                return true;
            } else if ((str.equalsIgnoreCase("false")) || str.equals("0") || str.equalsIgnoreCase("f")
                    || (str.length() == 0)) {
                return false;
            }
        } else if (value instanceof Number) {
            // probably not supposed to use these for booleans.
            // it should just be 0 or anything else.
            value = value.toString();
            // 0, 0.0 and -0.0 have no digit 1 to 9 and give false. 0.5 and 1.0E-5 give true.
            for (int i = 0; i < ((String) value).length(); i++) {
                char ch = ((String) value).charAt(i);
                if (ch >= '1' && ch <= '9') {
                    return true;
                }
            }
            return false;
        }
        // Reached for unrecognized text such as "yes" and for types not handled above, such as a
        // Date.
        throw SQLState.transferValueException(value, "a boolean value");
    }
    
    /**
     * Convert the given value to a Character object
     * @param value 原始数据
     * @return Character 目标数据
     */
    public static final Character toCharacterObject(Object value) throws SQLException {
        if (value == null)
            return null;
        else if (value instanceof Character)
            return (Character) value;
        else
            return new Character(toChar(value));
    }

    /**
     * Convert the given value to a char value.
     * @param value 原始数据
     * @return char 目标数据
     */
    public static final char toChar(Object value) throws SQLException {
        // Only a one-character String, StringBuffer or char[] converts. A Number is narrowed with
        // (char), so 65 gives 'A' and -1 gives U+FFFF. Null gives the char 0.
        if (value == null)
            return (char) 0;
        else if (value instanceof Character)
            return ((Character) value).charValue();
        else if (((value instanceof String) || (value instanceof StringBuffer))) {
            String str = value.toString(); // toString call needs to be made on both Buffer objects.
            if (str.length() == 1)
                return str.charAt(0);
        } else if (value instanceof char[]) {
            if (((char[]) value).length == 1)
                return ((char[]) value)[0];
        } else if (value instanceof Number)
            return (char) (((Number) value).intValue());

        throw SQLState.transferValueException(value, "a char value");
    }
    
    /**
     * Convert the given value to a Date value.
     * 
     * @param value 原始数据
     * @param charSet 编码
     * @param tempVal passed on when a string is parsed as date.
     * @return Date 目标数据
     */
    public static final Date toSqlDate(Object value, String charSet, Object tempVal) throws SQLException {

        return ValueConverter.toSqlDate(value, null, charSet, tempVal, false);
    }
    
    /**
     * Creates java.sql.Date value from millisec.
     * @param millisec 毫秒数
     * @return Date 目标数据
     */
    public static final Date sqlDateFromMillis(long millisec) {
        return ValueFactory.newDate(millisec);
    }
    
	/**
	 * Convert the given value to a Date value. A Time value gets the date
	 * 1899-12-30; numbers from 1 to 365000 are taken as days counted from
	 * 1900, other numbers as milliseconds.
	 * 
	 * @param value
	 * @param sourceCal
	 *            Calendar for interpreting string as date.
	 * @param tempVal
	 *            passed on when a string is parsed as date.
	 * @param incompMillisBug
	 * @return Date
	 */
    public static final Date toSqlDate(Object value, Calendar sourceCal, String charSet, Object tempVal,
            boolean incompMillisBug) throws SQLException {
        // An existing Date is returned as is only when no Calendar is given. With sourceCal it
        // goes through DateUtil.toSqlDate below.
        if ((value == null) || (((value instanceof Date)) && (sourceCal == null)))
            return (Date) value;
        if (value instanceof Time) {
            // A Time has no date part, so it is put on the fixed day 1899-12-30 before parsing.
            // The result is that day.
            value = "1899-12-30 " + toStringValue(value, charSet);
            return DateUtil.parseSqlDate((String) value, sourceCal, tempVal);
        } else if (value instanceof java.util.Date) {
            return DateUtil.toSqlDate((java.util.Date) value, sourceCal, incompMillisBug);
        }
        else if (value instanceof Number) {
        	// longValue truncates, so 45000.7 counts as day 45000. 0 and negatives count as
        	// milliseconds.
        	long n = ((Number)value).longValue();
        	if (n < 1 || n > 365000) //365000 days => 1000 years; so this is a friendly number.
        		return ValueFactory.newDate(n);
        	else
        		return DateUtil.createDate(1900, 1, (int)n);
        }
        return DateUtil.parseSqlDate(toStringValue(value, charSet), sourceCal, tempVal);
    }
    
    /**
     * Convert the given value to a Time value.
     * 
     * @param value 原始数据
     * @return Time 目标数据
     */
    public static final Time toSqlTime(Object value, String charSet, Object tempVal) throws SQLException {
        return ValueConverter.toSqlTime(value, (Calendar) null, charSet, tempVal, false);
    }
    
    /**
     * Convert the given value to a Time value. Numbers are taken as
     * milliseconds.
     * 
     * @param value 原始数据
     * @param sourceCal 源Calendar
     * @param tempVal 临时数据
     * @param incompMillisBug 毫秒Bug
     * @return Time 目标数据
     */
    public static final Time toSqlTime(Object value, Calendar sourceCal, String charSet, Object tempVal,
            boolean incompMillisBug) throws SQLException {
        if ((value == null) || (((value instanceof Time)) && (sourceCal == null)))
            return (Time) value;
        // Any java.util.Date, Date and Timestamp included, goes to DateUtil.toSqlTime. A Number is
        // read as milliseconds, with no day-count rule.
        if (value instanceof java.util.Date)
            return DateUtil.toSqlTime((java.util.Date) value, sourceCal, incompMillisBug);
        else if (value instanceof Number)
         	return new Time(((Number)value).longValue());
        return DateUtil.parseSqlTime(toStringValue(value, charSet), sourceCal, tempVal);
    }
    
    /**
     * Creates java.sql.Timestamp value from millisec.
     * @param millisec 毫秒数
     * @return Timestamp 目标数据
     */
    public static Timestamp sqlTimestampFromMillis(long millisec) {
        return ValueFactory.newTimestamp(millisec);      
    }
    
    /**
     * Convert the given value to a Timestamp value.
     * @param value 原始数据
     * @return Timestampe 目标数据
     */
    public static final Timestamp toSqlTimestamp(Object value, String charSet, Object tempVal) throws SQLException {
        return ValueConverter.toSqlTimestamp(value, null, charSet, tempVal, false);
    }
    
    /**
	 * Convert the given value to a Timestamp value.
	 * 
	 * @param value
	 * @param sourceCal
	 *            Calendar for interpreting string as date.
	 * @param incompMillisBug
	 * @return Timestamp
	 */
    public static final Timestamp toSqlTimestamp(Object value, Calendar sourceCal, String charSet, Object tempVal,
            boolean incompMillisBug) throws SQLException {
        // An existing Timestamp is returned as is only when no Calendar is given.
        if ((value == null) || (((value instanceof Timestamp)) && (sourceCal == null)))
            return (Timestamp) value;
        if (value instanceof Time) {
        	// Time.toString gives hh:mm:ss on the fixed day 1899-12-30, so no fraction of a second
        	// is carried over.
        	String str = "1899-12-30 " + value.toString();
            return DateUtil.parseSqlTimestamp(str, sourceCal, tempVal);
        } else if (value instanceof Date) {
        	// A Date is turned into text and parsed, so sourceCal applies to it as to any string.
        	String str = ValueConverter.toStringValue(value, charSet);
            return DateUtil.parseSqlTimestamp(str, sourceCal, tempVal);
        } else if (value instanceof java.util.Date) {
        	return DateUtil.toSqlTimestamp((java.util.Date) value, sourceCal, incompMillisBug);
        } else if (value instanceof Number) {
			// Same day-count rule as toSqlDate: 1..365000 are days, everything else milliseconds.
			long n = ((Number) value).longValue();
			if (n < 1 || n > 365000) //365000 days => 1000 years; so this is a friendly number.
				return ValueFactory.newTimestamp(n);
			else
				return DateUtil.toSqlTimestamp(DateUtil.createDate(1900, 1, (int) n), sourceCal, incompMillisBug);
		}
        
        return DateUtil.parseSqlTimestamp(toStringValue(value, charSet), sourceCal, tempVal);
    }
    
    /**
     * Convert the given value to a java.util.Date value.
     * @param value 原始数据
     * @param charSet 编码
     * @return java.util.Date 目标数据
     */
    public static final java.util.Date toUtilDate(Object value, String charSet) throws SQLException {
        // Date, Time and Timestamp are all java.util.Date subclasses and come back as the same
        // object, not converted.
        if ((value == null) || ((value instanceof Date)) || ((value instanceof Time)) || ((value instanceof Timestamp))
            || ((value instanceof java.util.Date)))
            return (java.util.Date) value;
        if (value instanceof Number) {
			double dn = ((Number) value).doubleValue();
			long longValue = (long) dn;
			// Outside 1..365000 the truncated value is passed as milliseconds, and any fraction is
			// dropped: 1000000.9 gives 1000000 ms.
			if (longValue < 1 || longValue > 365000) //365000 days => 1000 years; so this is a friendly number.
				return ValueFactory.newTimestamp(longValue);
			else {
				// A fraction above 5E-7 of a day (5E-7 x 86,400,000 ms = 43.2 ms) counts as a time
				// of day, and anything smaller as a whole day. longValue truncates toward zero and
				// n is at least 1 here, so the fraction is never negative.
				if (dn - longValue > 5E-7) {
					// not on a day boundary: days with a fraction of a day, returned as a timestamp
					long millisec = (long) (dn * 8.64E07 + 0.5) - 2209161600000L;
					return sqlTimestampFromMillis(millisec);
				} else {
					// a whole number of days: a date
					return DateUtil.createDate(1900, 1, (int) longValue);
				}
			}
		}
        return DateUtil.parseUtilDate(toStringValue(value, charSet));
    }
    
    /**
     * Convert the given value to a BigDecimal value.
     * @param value 原始数据
     * @param charSet 编码
     * @return BigDecimal 目标数据
     */
    public static final BigDecimal toBigDecimal(Object value, String charSet) throws SQLException {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof BigInteger)
            return new BigDecimal((BigInteger) value);
        // Everything else reaches newBigDecimal as text: a Double 0.1 as "0.1", Boolean true as
        // "1", a Date as its millisecond count.
        return ValueFactory.newBigDecimal(toTrimmedString(value, charSet));
    }
    
	/**
	 * toTrimmedString
	 * 
	 * @param value
	 * @param charSet
	 * @return String
	 */
	private static final String toTrimmedString(Object value, String charSet)
			throws SQLException {
		// Booleans become "1" or "0" and dates their getTime() milliseconds, so numeric
		// conversions accept both. Only text from toStringValue is trimmed.
		String s;
		if (value instanceof Number) {
			s = (value).toString();
		} else if (value instanceof Boolean) {
			s = ((Boolean) value).booleanValue() ? "1" : "0";
		} else if (value instanceof java.util.Date) {
			s = ((java.util.Date) value).getTime() + "";
		} else {
			s = toStringValue(value, charSet).trim();
		}
		return s;
	}

	/** Converts value to a BigDecimal, and sets the given scale. */
	public static final BigDecimal toScaledBigDecimal(Object value, int desiredScale, String charSet) throws SQLException  {
		BigDecimal bd;
		if (value == null) {
			return null;
		} else if (value instanceof BigInteger) {
			bd = new BigDecimal((BigInteger) value).setScale(desiredScale, BigDecimal.ROUND_HALF_EVEN);
		} else {
			if (value instanceof BigDecimal) {
				bd = (BigDecimal) value;
			}else {
				bd = ValueFactory.newBigDecimal(toTrimmedString(value, charSet));
			}
			// A null from newBigDecimal is passed on as null rather than scaled.
			if (bd == null) {
				return null;
			}
			// HALF_EVEN rounds ties to the even digit: 2.345 at scale 2 gives 2.34, and 2.355
			// gives 2.36.
			bd = bd.setScale(desiredScale, BigDecimal.ROUND_HALF_EVEN);
		}
		return bd;
	}

	/**
	 * Checks the placement of grouping and decimal separators in a number
	 * string: groups after the first one must have three digits, at most one
	 * decimal separator is allowed, and a leading zero may not be followed by
	 * another digit in the integer part. A null string is accepted.
	 * 
	 * @param input
	 * @param decimalFormatSymbols
	 * @return boolean
	 */
	public static boolean isValidNumberFormat(String input,
			DecimalFormatSymbols decimalFormatSymbols) {
		// Examples with the default '.' and ',': "1,234,567.89" and "0.5" pass. "1,23,456" fails
		// on the two-digit second group, "1234,567" because its first group has four digits, "01"
		// on the leading zero, and ".5" and "1.2.3" on the decimal separator.
		if (input != null) {
			char previous = 0;
			boolean fractionFound = false;
			int numberOfDigitsAfterGroupingSep = 0;
			boolean groupingSepFound = false;
			char decimalSep = decimalFormatSymbols == null ? '.'
					: decimalFormatSymbols.getDecimalSeparator();
			char groupingSep = decimalFormatSymbols == null ? ','
					: decimalFormatSymbols.getGroupingSeparator();
			for (int i = 0; i < input.length(); i++) {
				char current = input.charAt(i);
				if (current == groupingSep) {
					if (groupingSepFound) {
						if (numberOfDigitsAfterGroupingSep != 3) {
							return false;
						}
					} else {
						if (numberOfDigitsAfterGroupingSep > 3
								|| numberOfDigitsAfterGroupingSep <= 0) {
							return false;
						}
						groupingSepFound = true;
					}
					numberOfDigitsAfterGroupingSep = 0;
				} else if (current == decimalSep) {
					//多个小数点，则格式不正确
					if (fractionFound) {
						return false;
					}
					fractionFound = true;
					// The decimal separator needs at least one digit before it, and exactly three
					// after a grouping separator: "1,234.5" passes and "1,23.5" fails.
					if (numberOfDigitsAfterGroupingSep > 0) {
						if (groupingSepFound && numberOfDigitsAfterGroupingSep != 3) {
							return false;
						}
						numberOfDigitsAfterGroupingSep = 0;
					} else {
						return false;
					}
				} else if (Character.isDigit(current)) {
					numberOfDigitsAfterGroupingSep++;
					// A second digit straight after a leading 0 in the integer part, as in "007",
					// is rejected. After a separator, zeros are fine, as in "1,005".
					if (previous == '0' && numberOfDigitsAfterGroupingSep == 2
							&& !fractionFound && !groupingSepFound) {
						return false;
					}
				} else {
					// Any other character, such as a sign, resets the digit count. A separator
					// right after it then fails the digits-before checks: "-.5" is rejected.
					numberOfDigitsAfterGroupingSep = 0;
				}
				previous = current;
			}
		}
		return true;
	}

  
    /**
     * Convert the given value to a Double object.
     * @param value 原始数据
     * @param charSet 编码
     * @param localeOrSymbols 语言
     * @return Double 目标数据
     */
    public static final Double toDoubleObject(Object value, String charSet, Object localeOrSymbols)
            throws SQLException {
        return ValueFactory.newDouble(ValueConverter.toDouble(value, charSet, localeOrSymbols));
    }
    
    /**
     * Convert the given double to a Double object.
     * @param d the double value
     * @return Double 目标数据
     */
    public static final Double doubleObject(double d) {
        return ValueFactory.newDouble(d);
    }
    
    /**
     * Convert the given value to Double bits.
     * @param value value 原始数据
     * @param charSet 编码
     * @param localeOrSymbols 语言
     * @return long of the Double bits
     */
    public static final long toDoubleBits(Object value, String charSet, Object localeOrSymbols)
            throws SQLException {
        return ValueConverter.doubleToLongBits(ValueConverter.toDouble(value, charSet, localeOrSymbols));
    }
    
    /**
     * Convert double to its long bit reprepsentation
     * @param d 原始数据
     * @return long
     */
    public static final long doubleToLongBits(double d) {
        return Double.doubleToLongBits(d);
    }
    
    /**
	 * Convert the given long bits to a Double object.
	 * 
	 * @param bits
	 * @return Double
	 */
    public static final Double longToDoubleObject(long bits) {
        return ValueFactory.newDoubleFromBits(bits);
    }
    
    /**
     * Convert the given value to a double value.
     * @param value 原始数据
     * @param charSet 编码
     * @param localeOrSymbols 语言
     * @return double 值
     */
    public static final double toDouble(Object value, String charSet, Object localeOrSymbols) throws SQLException {
        // Float is left out so it goes through its text: 0.1f gives 0.1 rather than the widened
        // 0.10000000149011612.
        if ((value instanceof Number) && !(value instanceof Float))
            return ((Number) value).doubleValue();
        else if (value == null)
            return (double) 0;
        
        String str = ValueConverter.toTrimmedString(value, charSet);
        // A blank string reads as 0.
        if (str.length() == 0) {
            return (double) 0;
        }
        if (localeOrSymbols == null) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException nfe) {
            } // fall through.
        } else {
            if (localeOrSymbols instanceof Locale) {
                // A Locale or DecimalFormatSymbols is turned into a format. If getInstance returns
                // no DecimalFormat, or some other object was passed, nothing is parsed and the
                // value is rejected.
                localeOrSymbols = NumberFormat.getInstance((Locale) localeOrSymbols);
            } else if (localeOrSymbols instanceof DecimalFormatSymbols) {
                DecimalFormat temp_format = new DecimalFormat();
                temp_format.setDecimalFormatSymbols((DecimalFormatSymbols) localeOrSymbols);
                localeOrSymbols = temp_format;
            }
            if (localeOrSymbols instanceof DecimalFormat) {
                ParsePosition pp = new ParsePosition(0);
                Number retval = ((DecimalFormat) localeOrSymbols).parse(str, pp);
                // The whole string must be used up. With Locale.GERMANY "1.234,5" gives 1234.5,
                // while "12abc" stops at index 2 and is rejected.
                if (pp.getIndex() == str.length()) {
                    return retval.doubleValue();
                }
            }
        }
        throw SQLState.transferValueException(value, "a double value");
    }
    
    /**
     * Convert the given value to a Float object.
     * @param value 原始数据
     * @param charSet 编码
     * @return Float 目标数据
     */
    public static final Float toFloatObject(Object value, String charSet) throws SQLException {
        return new Float(ValueConverter.toFloat(value, charSet));
    }
    
    /**
     * Convert the given value to a float value.
     * @param value 原始数据
     * @param charSet 编码
     * @return float 目标数据
     */
    public static final float toFloat(Object value, String charSet) throws SQLException {
        // Null and blank text give 0. A Number uses floatValue, so a double beyond the float range
        // becomes infinity.
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).floatValue();
        String str = ValueConverter.toTrimmedString(value, charSet);
        if (str.length() == 0) {
            return (float) 0;
        }
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException nfe) {
            throw SQLState.transferValueException(value, "a float value");
        }
    }
    
    /**
     * Checks whether a string is a floating point representation (i.e.,
     * contains a '.' decimal separator or uses "e" scientific notation).
     * @param aString 字符串
     * @return boolean 是否是小数
     */
    private static final boolean containsDecimalOrExponent(String aString) {
        // Only '.' counts as a decimal mark. Text with any other separator takes the integer path
        // in the callers.
        return ((aString.indexOf(".") >= 0) || (aString.indexOf("e") >= 0) || (aString.indexOf("E") >= 0));
    }
    
    /**
     * Convert the given int to an Integer object.
     * @param i 原始数据
     * @return Integer 目标数据
     */
    public static final Integer integerObject(int i) {
        return ValueFactory.newInteger(i);
    }
    
    /**
     * Convert the given value to an Integer object.
     * @param value 原始数据
     * @param charSet 编码
     * @return Integer 目标数据
     */
    public static final Integer toIntegerObject(Object value, String charSet) throws SQLException {
        // Only Long is range-checked. Other Number types are narrowed with intValue, so a Double
        // 3.9 gives 3. Blank text gives null, where toInt gives 0.
        if (value instanceof Integer || value == null)
            return (Integer) value;
        else if (value instanceof Number) {
            if (value instanceof Long) {
                long lval = ((Number) value).longValue();
                if (lval < Integer.MIN_VALUE || lval > Integer.MAX_VALUE)
                    throw SQLState.transferValueException(value, "an int object");
                return ValueFactory.newInteger((int) lval);
            } else
                return ValueFactory.newInteger(((Number) value).intValue());
        }
        String str = ValueConverter.toTrimmedString(value, charSet);
        if (str.length() == 0) {
            return null;
        }
        if (ValueConverter.containsDecimalOrExponent(str)) {
            // Text with a decimal point or exponent goes through a double and is truncated toward
            // zero: "12.7" gives 12 and "-1e3" gives -1000. Values outside the int range fall
            // through to the exception.
            double dval = ValueConverter.toDouble(str, charSet, null);
            if (dval >= Integer.MIN_VALUE && dval <= Integer.MAX_VALUE)
                return ValueFactory.newInteger((int) dval);
        } else {
            try {
                return ValueFactory.newInteger(Integer.parseInt(str));
            }
            // On failure, retry without a leading '+' sign and leading zeros.
            catch (NumberFormatException nfe) {
                // An all-zero or lone "+" string is used up entirely and reads as null here. An i
                // of 0 means nothing was skipped, so the original failure stands.
                int i = ValueConverter.skipLeadingSignAndZeros(str);
                if (i == str.length()) {
                    return null;
                } else if (i > 0)
                    try {
                        return ValueFactory.newInteger(Integer.parseInt(str.substring(i)));
                    } catch (NumberFormatException nfe2) {
                    } // Fall through to the exception below.
            }
        }
        throw SQLState.transferValueException(value, "an int object");
    }
    
    /**
     * Convert the given value to an int value.
     * @param value 原始数据
     * @param charSet 编码
     * @return int 目标数据
     */
    public static final int toInt(Object value, String charSet) throws SQLException {
        // Same rules as toIntegerObject, but null and blank text give 0 instead of null.
        if (value instanceof Integer)
            return ((Number) value).intValue();
        else if (value == null)
            return 0;
        else if (value instanceof Number) {
            if (value instanceof Long) {
                long lval = ((Number) value).longValue();
                if (lval < Integer.MIN_VALUE || lval > Integer.MAX_VALUE)
                    throw SQLState.transferValueException(value, "an int value");
                return (int) lval;
            } else
                return ((Number) value).intValue();
        }
        String str = ValueConverter.toTrimmedString(value, charSet);
        if (str.length() == 0) {
            return 0;
        }
        if (ValueConverter.containsDecimalOrExponent(str)) {
            double dval = ValueConverter.toDouble(str, charSet, null);
            if (dval >= Integer.MIN_VALUE && dval <= Integer.MAX_VALUE)
                return (int) dval;
        } else {
            try {
                return Integer.parseInt(str);
            }
            // On failure, retry without a leading '+' sign and leading zeros.
            catch (NumberFormatException nfe) {
                // A string used up entirely by the skip reads as 0. An i of 0 leads to the
                // exception below.
                int i = ValueConverter.skipLeadingSignAndZeros(str);
                if (i == str.length()) {
                    return 0;
                } else if (i > 0)
                    try {
                        return Integer.parseInt(str.substring(i));
                    } catch (NumberFormatException nfe2) {
                    } // Fall through to the exception below.
            }
        }
        throw SQLState.transferValueException(value, "an int value");
    }
    
    /**
     * Returns the index after a leading '+' sign and the leading zeros of a
     * number string.
     * @param value 原始数据
     * @return int 跳过的首零前缀
     */
    private static final int skipLeadingSignAndZeros(String value) {
        // pos marks the last skipped character and starts before the string. The final increment
        // turns it into the first index kept. Examples: "+007" gives 3, "00" gives 2 (the whole
        // length), "+" gives 1 (the whole length), and "-5" gives 0 because '-' is not skipped.
        int pos = 0;
        pos--;
        if ((value.length() > (pos + 1)) && (((value.charAt(pos + 1)) == '+')))
            pos++;
        while (value.length() > (pos + 1) && ((value.charAt(pos + 1) == '0')))
            pos++;
        pos++;
        return pos;
    }
    
    /**
     * Convert the given long to a Long object.
     * @param l 原始数据
     * @return Long 目标数据
     */
    public static final Long longObject(long l) {
        return ValueFactory.newLong(l);
    }
    
    /**
     * Convert the given value to a Long value.
     * @param value 原始数据
     * @param charSet 编码
     * @return Long 目标数据
     */
    public static final Long toLongObject(Object value, String charSet) throws SQLException {
        // Any Number is narrowed with longValue, without a range check. Blank text gives null.
        if (value instanceof Long || value == null)
            return (Long) value;
        else if (value instanceof Number)
            return ValueFactory.newLong(((Number) value).longValue());
        String str = ValueConverter.toTrimmedString(value, charSet);
        if (str.length() == 0) {
            return null;
        }
        if (ValueConverter.containsDecimalOrExponent(str)) {
            double dval = ValueConverter.toDouble(str, charSet, null);
            if (dval >= Long.MIN_VALUE && dval <= Long.MAX_VALUE)
                return ValueFactory.newLong((long) dval);
        } else {
            try {
                return ValueFactory.newLong(Long.parseLong(str));
            }
            // On failure, retry without a leading '+' sign and leading zeros.
            catch (NumberFormatException nfe) {
                // A string used up entirely by the skip reads as null. An i of 0 leads to the
                // exception below.
                int i = ValueConverter.skipLeadingSignAndZeros(str);
                if (i == str.length()) {
                    return null;
                } else if (i > 0)
                    try {
                        return ValueFactory.newLong(Long.parseLong(str.substring(i)));
                    } catch (NumberFormatException nfe2) {
                    } // Fall through to the exception below.
            }
        }
        throw SQLState.transferValueException(value, "a long object");
    }
    
    /**
     * Convert the given value to a long value.
     * @param value 原始数据
     * @param charSet 编码
     * @return long 目标数据
     */
    public static final long toLong(Object value, String charSet) throws SQLException {
        // Null and blank text give 0. A Number is narrowed with longValue.
        if (value == null)
            return (long) 0;
        else if (value instanceof Number)
            return ((Number) value).longValue();
        String str = ValueConverter.toTrimmedString(value, charSet);
        if (str.length() == 0) {
            return (long) 0;
        }
        if (ValueConverter.containsDecimalOrExponent(str)) {
            double dval = ValueConverter.toDouble(str, charSet, null);
            if (dval >= Long.MIN_VALUE && dval <= Long.MAX_VALUE)
                return (long) dval;
        } else {
            try {
                return Long.parseLong(str);
            }
            // On failure, retry without a leading '+' sign and leading zeros.
            catch (NumberFormatException nfe) {
                // A string used up entirely by the skip reads as 0. An i of 0 leads to the
                // exception below.
                int i = ValueConverter.skipLeadingSignAndZeros(str);
                if (i == str.length()) {
                    return 0;
                } else if (i > 0)
                    try {
                        return Long.parseLong(str.substring(i));
                    } catch (NumberFormatException nfe2) {
                    } // Fall through to the exception below.
            }
        }
        throw SQLState.transferValueException(value, "a long value");
    }
    
    /**
     * Convert the given value to a short value.
     * @param value 原始数据
     * @param charSet 编码
     * @return short 目标数据
     */
    public static final short toShort(Object value, String charSet) throws SQLException {
        // A Number is first narrowed with intValue and then checked against -32768..32767, so
        // Integer 40000 throws while Double 12.9 gives 12.
        if (value == null)
            return (short) 0;
        else if (value instanceof Number) {
            int ival = ((Number) value).intValue();
            if (ival >= Short.MIN_VALUE && ival <= Short.MAX_VALUE)
                return (short) ival;
        } else {
            String str = ValueConverter.toTrimmedString(value, charSet);
            if (str.length() == 0) {
                return (short) 0;
            }
            if (containsDecimalOrExponent(str)) {
                double dval = ValueConverter.toDouble(str, charSet, null);
                if (dval >= Short.MIN_VALUE && dval <= Short.MAX_VALUE)
                    return (short) dval;
            } else {
                try {
                    return Short.parseShort(str);
                }
                // On failure, retry without a leading '+' sign and leading zeros.
                catch (NumberFormatException nfe) {
                    // A string used up entirely by the skip reads as 0. An i of 0 leads to the
                    // exception below.
                    int i = ValueConverter.skipLeadingSignAndZeros(str);
                    if (i == str.length()) {
                        return 0;
                    } else if (i > 0)
                        try {
                            return Short.parseShort(str.substring(i));
                        } catch (NumberFormatException nfe2) {
                        } // Fall through to the exception below.
                }
            }
        }
        throw SQLState.transferValueException(value, "a short value");
    }
    
    /**
     * Convert the given value to a byte value.
     * @param value 原始数据
     * @param charSet 编码
     * @return byte 目标数据
     */
    public static final byte toByte(Object value, String charSet) throws SQLException {
        // Range -128..127. There is no retry with the sign or zeros stripped, so any text that
        // Byte.parseByte rejects throws.
        if (value == null)
            return (byte) 0;
        else if (value instanceof Byte)
            return ((Byte) value).byteValue();
        else if (value instanceof Number) {
            int ival = ((Number) value).intValue();
            if (ival >= Byte.MIN_VALUE && ival <= Byte.MAX_VALUE)
                return (byte) ival;
        } else {
            String str = ValueConverter.toTrimmedString(value, charSet);
            if (str.length() == 0) {
                return (byte) 0;
            }
            if (containsDecimalOrExponent(str)) {
                double dval = ValueConverter.toDouble(str, charSet, null);
                if (dval >= Byte.MIN_VALUE && dval <= Byte.MAX_VALUE)
                    return (byte) dval;
            } else {
                try {
                    return Byte.parseByte(str);
                }
                catch (NumberFormatException nfe) {
                } // Fall through to the exception below.
            }
        }
        throw SQLState.transferValueException(value, "a byte value");
    }
	
	/**
	 * Convert the given value to a char[] object. Byte arrays are decoded
	 * with the given charSet, other values are converted to a string first.
	 * 
	 * @param value
	 * @param charSet the charSet used to decode byte arrays.
	 * @return char[] 目标数据
	 */
    public static final char[] toCharArray2(Object value, String charSet) throws SQLException {
        // char[] and null pass through as the same reference. Bytes are decoded with charSet.
        char[] charArray;
        if ((value instanceof char[]) || value == null) {
            charArray = (char[]) value;
        } else if (value instanceof byte[]) {
            charArray = StringCodec.decodeChars((byte[]) value, charSet);
        } else {
            charArray = toStringValue(value, charSet).toCharArray();
        }
        return charArray;
    }
    
    /**
     * Convert the supplied value into a stream of bytes.
     * @param value 原始数据
     * @param charSet 编码
     * @return InputStream 目标数据
     */
    public static final InputStream toInputStream(Object value, String charSet) throws SQLException {
        if (value == null) {
            return null;
        }
        // An InputStream comes back as the same object, not copied or buffered.
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        // bytes are streamed as they are, whatever the charset
        if (value instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) value);
        }
        try {
            return new LowByteStringInputStream(toStringValue(value, charSet));
        } catch (SQLException x) {
            throw SQLState.transferValueException(value, "an input stream");
        }
    }
	
	/**
	 * char[] to String conversion (explicit for char[] and negative testing)
	 * 
	 * @param value
	 * @return String
	 */
    public static final String charsToString(char[] value) {
        return ValueFactory.newString(value, 0, value.length);
    }
    
    /**
     * Returns the String value of a char[] with a specific offset/length.
     * @param value
     * @param offset
     * @param length
     * @return String 目标数据
     */
    public static final String charsToString(char[] value, int offset, int length) {
        return ValueFactory.newString(value,offset,length);
    }
    
	/**
	 * Convert the given value to a string value.
	 * <p>
	 * Lots of conversions are supported.
	 * 
	 * @param value
	 * @param charSet
	 * @return String 目标数据
	 */
    public static final String toStringValue(Object value, String charSet) throws SQLException {
        // Text is returned as is, not trimmed. Bytes and Blobs are decoded with charSet. Clob and
        // Blob are read whole from position 1, their length cast to int. Unsupported types throw.
        if ((value instanceof String) || (value == null))
            return (String) value;
        else if (value instanceof byte[]) {
            return StringCodec.decode((byte[]) value, charSet);
        } else if (value instanceof char[])
            return ValueConverter.charsToString((char[]) value);
        else if (value instanceof StringBuffer || value instanceof Marker || value instanceof Boolean
                || value instanceof Number || value instanceof java.util.Date) {
            return value.toString();
        } else if (value instanceof SerialBuffer) {
            SerialBuffer buff = ((SerialBuffer) value);
            return toStringValue(buff.toByteArray(), charSet);
        } else if (value instanceof Clob) {
        	Clob clob = (Clob)value;
        	return clob.getSubString(1, (int)clob.length());
        } else if (value instanceof Blob) {
        	Blob blob = (Blob)value;
        	byte[] bytes = blob.getBytes(1, (int)blob.length());
        	return StringCodec.decode(bytes, charSet);
        } else if (value instanceof Object[]) {
            Object[] valArray = (Object[]) value;
            StringBuffer valStr = new StringBuffer();
            valStr.append('[');
            for (int i = 0; i < valArray.length; i++) {
                // StringBuffer, byte[], char[] and date elements are quoted, with single quotes
                // doubled. Plain strings and numbers are not quoted. Example: 1, "x" and a char[]
                // holding a'b give [1,x,'a''b']. Nested arrays recurse.
                if ((valArray[i] instanceof StringBuffer) || (valArray[i] instanceof byte[]) || (valArray[i] instanceof char[])
                    || (valArray[i] instanceof java.util.Date)) {
                    // quoted, with single quotes doubled
                    valStr.append('\'');
                    valStr.append(StringCodec.replace(toStringValue(valArray[i], charSet), "'", "''"));
                    valStr.append('\'');
                } else {
                    valStr.append(toStringValue(valArray[i], charSet));
                }
                if (i != (valArray.length - 1)) // don't insert extra ',' at end.
                    valStr.append(',');
            }
            valStr.append(']');
            return valStr.toString();
        } else
            throw SQLState.transferValueException(value, "a string value");
    }
    
    /**
     * The value a memo read from its file on demand stands for in expressions, sorts and groups:
     * the text of a Clob, the bytes of a Blob; any other value as it is.
     */
    public static final Object lobContent(Object value) throws SQLException {
        // Clob is checked first, and values that are neither come back unchanged. A null charSet
        // goes to both conversions.
        if (value instanceof Clob) {
            return toStringValue(value, null);
        }
        return value instanceof Blob ? toBytes(value, null) : value;
    }

    /**
     * Serialize the received object, for java.sql public API.
     * 
     * @param value
     * @return byte[]
     */
    public static final byte[] serialize(Serializable value, int approxLength) throws SQLException {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        try {
            // approxLength only sizes the first buffer, which grows as needed. A negative value
            // makes the ByteArrayOutputStream constructor throw IllegalArgumentException.
            baos = new ByteArrayOutputStream(approxLength);
            // a memo read from its file on demand (a Clob or Blob that can't be serialized) is
            // written as its text or bytes (lobContent)
            oos = new ObjectOutputStream(baos) {
                {
                    // replaceObject is called only once replacement is enabled, and
                    // enableReplaceObject is protected, hence the initializer in this subclass.
                    enableReplaceObject(true);
                }

                protected Object replaceObject(Object obj) throws IOException {
                    try {
                        // Serializable objects are written unchanged, and a Clob or Blob that is
                        // not Serializable is swapped for its text or bytes. Any other object
                        // stays as is and makes writeObject fail with NotSerializableException,
                        // which ends up as the SQLException below.
                        return obj instanceof Serializable ? obj : lobContent(obj);
                    } catch (SQLException e) {
                        // replaceObject may throw only IOException, so the SQLException travels as
                        // its message.
                        throw new IOException(e.getMessage());
                    }
                }
            };
            oos.writeObject(value);
            oos.flush();
            baos.flush();
            return baos.toByteArray();
        } catch (IOException ioe) {
            throw SQLState.transferValueException(value, "a byte[] object");
        } finally {
            // Close failures are ignored so they cannot replace the result or the exception
            // already thrown.
            try {
                if (oos != null)
                    oos.close();
            } catch (IOException e) {
            }
            try {
                if (baos != null)
                    baos.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Return a deserialized object, as byte[] or Blob
     * @param value 原始数据
     * @return Object 目标数据
     */
    public static final Object deserialize(Object value) throws SQLException {
        // Only byte[] and Blob are read, and any other value comes back unchanged. If reading
        // fails with an IOException, ret still holds the input, so the original bytes or Blob are
        // returned.
        Object ret = value;
        if (value instanceof byte[] || value instanceof Blob) {
            ObjectInputStream ois = null;
            InputStream is = null;
            try {
                
                if (value instanceof Blob) {
                    is = ((Blob) value).getBinaryStream();
                } else {
                    is = new ByteArrayInputStream((byte[]) value);
                }
                ois = new ObjectInputStream(is);
                ret = ois.readObject();
            } catch (ClassNotFoundException cnfe) {
                throw SQLState.SQLException("Class not found: " + cnfe.toString() + " while reading serialized object",
                        393216);
            } catch (IOException ioe) {
            } finally {
                try {
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                }
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }
    
    /**
     * Convert the supplied value into a stream of bytes.
     * @param value 原始数据
     * @param charSet 编码
     * @return InputStream 目标数据
     */
    public static final InputStream toByteArrayInputStream(Object value, String charSet) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        try {
            return new ByteArrayInputStream(toBytes(value, charSet));
        } catch (SQLException x) {
            throw SQLState.transferValueException(value, "an input stream");
        }
    }

    /**
     * Convert the supplied value into a stream of ascii bytes.
     * @param value 原始数据
     * @param charSet 编码
     * @return InputStream 目标数据
     */
    public static final InputStream toAsciiStream(Object value, String charSet) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        try {
            if ((value instanceof String) || (value instanceof StringBuffer)) {
                return new StringBytesInputStream(toStringValue(value, charSet));
            } else {
                return new TwoByteInputStream(toBytes(value, charSet));
            }
        } catch (SQLException x) {
            throw SQLState.transferValueException(value, "an input stream");
        }
    }
    /**
     * Convert the supplied value into a Reader.
     * @param value 原始数据
     * @param charSet 编码
     * @return Reader 目标数据
     */
    public static final Reader toReader(Object value, String charSet) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof Reader) {
            return (Reader) value;
        }
        if (value instanceof char[]) {
            // CharArrayReader reads the array itself, so later changes to it show through the
            // reader.
            return new CharArrayReader((char[]) value);
        }
        try {
            return new StringReader(toStringValue(value, charSet));
        } catch (SQLException x) {
            throw SQLState.transferValueException(value, "a characterStream");
        }
    }
                                      
    /**
     * Convert the supplied value to a URL.
     * 
     * @param value
     * @return URL 目标数据
     */
    public static final URL toUrl(Object value, String charSet) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof URL) {
            return (URL) value;
        }
        try {
            return new URL(toStringValue(value, charSet));
        } catch (MalformedURLException mfe) {
            throw SQLState.transferValueException(value, "a java.net.URL object");
        }
    }
    
    /**
     * Convert the supplied value to a Blob.
     * @param value 原始数据
     * @return Blob 目标数据
     */
    public static final Blob toBlob(Object value, String charSet) throws SQLException {
        if (value == null) {
            return null;
        } else if (value instanceof Blob) {
            return (Blob) value;
        }
        try {
            return new SerialBlob(value, charSet);
        } catch (SQLException sqle) {
            throw SQLState.transferValueException(value, "a java.sql.Blob object");
        }
    }
    
    /**
     * Convert the supplied value to a Clob.
     * 
     * @param value
     * @return Clob 目标数据
     */
    public static final Clob toClob(Object value, String charSet) throws SQLException {
        if (value == null) {
            return null;
        } else if (value instanceof Clob) {
            return (Clob) value;
        }
        try {
            return new StringClob(value, charSet);
        } catch (SQLException sqle) {
            throw SQLState.transferValueException(value, "a java.sql.Clob object");
        }
    }
    
    /**
     * Create a new object (column) from the byte array, based on the
     * column type.
     * @param byteArrayType 
     * @param byteOrder  : true = descending, false = ascending
     * @param byteArrayCell
     * @param startPos
     * @param byteLen
     * @param charSet
     * @return Object 目标数据
     */
    public static final Object fromBytes(int byteArrayType,
    		boolean byteOrder,
            byte[] byteArrayCell,
            int startPos,
            int byteLen, String charSet) throws SQLException {
        // descending order: invert every byte first.
        if (byteOrder) {
            // flip the bytes.
            for (int i = 0; i < byteLen; i++) {
                // 255 - b is the bitwise complement of b: 0x01 becomes 0xFE and 0x00 becomes 0xFF.
                // The flip happens in place, so the caller's array stays changed. Only byteLen
                // bytes from startPos are touched.
                byteArrayCell[startPos + i] = (byte) (255 - byteArrayCell[startPos + i]);
            }
        }
        return decodeSortableBytes(byteArrayType, byteArrayCell, startPos, byteLen, charSet);
    }
    /**
     * Undo the sortable encoding of signed and floating point values, then
     * create the object.
     * 
     * @param byteArrayType -
     *            SQL type code
     * @param byteArrayCell -
     *            byte array cell
     * @param startPos -
     *            start position in byte array cell
     * @param byteLen -
     *            length of fixedprecision datatype.
     * @return Object restored from byte array
     */
    private static final Object decodeSortableBytes(int byteArrayType,
            byte[] byteArrayCell,
            int startPos,
            int byteLen, String charSet) throws SQLException {
        // Undoes the write-side mapping in place, like fromBytes. The date types are in the signed
        // group because they are written with writeSortableLong.
        switch (byteArrayType) {
        // SIGNED datatypes.
        // flip the sign bit.
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case 1116:
            // A set top bit means the value was non-negative when written, so clearing it restores
            // the original sign bit. A clear top bit means a negative whose sign bit was cleared,
            // so setting it restores it.
            if ((byteArrayCell[startPos] & 0x80) != 0) // had been negated.
                byteArrayCell[startPos] &= 0x7f; // invert the sign bit
            else
                byteArrayCell[startPos] |= 0x80; // negative number
            break;

        // FLOATING POINT values.
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case 1112:
            // Mirrors writeDouble. A set top bit means a non-negative double whose sign bit was
            // set, so clearing it is enough. A clear top bit means every bit was inverted, so all
            // byteLen bytes are inverted back.
            if ((byteArrayCell[startPos] & 0x80) != 0) // had been negated.
                byteArrayCell[startPos] &= 0x7f; // invert the sign bit
            else {
                for (int i = 0; i < byteLen; i++)
                    byteArrayCell[startPos + i] ^= 0xff;
            }
            break;
        default:
            break;
        }
        return objectFromBytes(byteArrayType, byteArrayCell, startPos, byteLen, charSet);
    }
    
    /**
     * Create an object of the appropriate type from bytes which have been extracted from a
     * sorted byte array.
     * @param byteArrayType 
     * @param byteArrayCell 
     * @param startPos
     * @param byteLen
     * @param charSet
     */
    public static final Object objectFromBytes(int byteArrayType,
            byte[] byteArrayCell,
            int startPos,
            int byteLen, String charSet) throws SQLException {
        long decodedLong;
        // Expects bytes in plain form, as written by writeObject or as restored by
        // decodeSortableBytes.
        switch (byteArrayType) {
        // SIGNED INTEGRAL DATATYPES.
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case 1116:
            // TINYINT and SMALLINT come back as Integer, not as Byte or Short.
            return integerObject(ByteCodec.readInt(byteArrayCell, startPos, byteLen));

        // DATETIME datatypes.
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            decodedLong = ByteCodec.readLong(byteArrayCell, startPos, byteLen);
            // Long.MIN_VALUE is the null marker that writeSortableObject, writeObject and
            // objectToBytes store for a null date, time or timestamp.
            if (decodedLong == Long.MIN_VALUE)
                return null;
            switch (byteArrayType) {
            case Types.DATE:
                return ValueFactory.newDate(decodedLong);
            case Types.TIME:
                return new Time(decodedLong);
            default:
                return ValueFactory.newTimestamp(decodedLong);
            }

        // long datatype
        case Types.BIGINT:
            return ValueFactory.newLong(ByteCodec.readLong(byteArrayCell, startPos, byteLen));

        // Floating Point and fixed precision datatypes, stored as double bits.
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.REAL:
        case Types.FLOAT:
        case 1112:
            // All these types come back as a Double built from the stored bits, REAL and DECIMAL
            // included. A DECIMAL keeps only double precision.
            decodedLong = ByteCodec.readLong(byteArrayCell, startPos, byteLen);
            return ValueFactory.newDoubleFromBits(decodedLong);

        // CHAR datatypes.
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR: // decode into a string.
            // scan back to the last non-zero byte.
            int end = byteLen-1;
            // Trailing 0x00 bytes are padding from copyPadded and are dropped. A cell of only zero
            // bytes gives null, so an empty string and null read back the same. Padding with any
            // other byte stays part of the text.
            for (; end >= 0 && (byteArrayCell[startPos + end] == 0); end--) {
                ;
            }
            if (end < 0) {
                return null;
            } else {
            	String str = StringCodec.decodeRange(byteArrayCell, startPos, end+1, charSet);
                return str;
            }

        // VARBINARY datatypes.
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return ArrayUtil.copyTrimmed(byteArrayCell, startPos, byteLen, (byte) 0x00);

        // BOOLEAN datatypes.
        case Types.BIT:
        case Types.BOOLEAN:
            // One byte: 0 means null and '1' means true. Every other byte, '0' included, reads as
            // false.
            switch (byteArrayCell[startPos]) {
            case (byte) 0:
                return null;
            case (byte) 0x31:
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
            }
        // BINARY and other fixed length binary datatypes.
        case Types.BINARY:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
            return ArrayUtil.copyRange(byteArrayCell, startPos, byteLen);
        default:
            break;
        }
        // Type codes not listed above end here, including JAVA_OBJECT, BLOB and CLOB, which the
        // write methods accept.
        throw SQLState.SQLException("Failed to transfer byte[] to object because data type is " + byteArrayType + ".",
        		139264);
    }

    /**
     * Write an int so that the unsigned byte order matches the numeric order.
     * 
     * @param i
     * @param byteCell -
     *            byte array cell
     * @param startPos -
     *            start position in byte array cell, cell
     * @param byteLen -
     *            length occupied by integer.
     * @return void
     */
    public static final void writeSortableInt(int i, byte[] byteCell, int startPos, int byteLen) {
        // Flip the sign bit so that the bytes compare as unsigned values in numeric order.
        i = (i >= 0 ? (0x80000000 | i) : (0x7fffffff & i));
        // Worked values: 0 becomes 0x80000000, 5 becomes 0x80000005, -1 (0xFFFFFFFF) becomes
        // 0x7FFFFFFF and Integer.MIN_VALUE becomes 0. Read as unsigned bytes, the order is then
        // MIN_VALUE, -1, 0, 5, the same as the numeric order.
        ByteCodec.writeInt(i, byteCell, startPos, byteLen);
    }

    /**
     * Write a long so that the unsigned byte order matches the numeric order.
     * 
     * @param i
     * @param byteCell -
     *            byte array cell
     * @param startPos -
     *            start position in byte array cell, cell
     * @param byteLen -
     *            length occupied by integer.
     * @return void
     */
    public static final void writeSortableLong(long i, byte[] byteCell, int startPos, int byteLen) {
        // Same mapping as writeSortableInt on 64 bits. Long.MIN_VALUE maps to 0, so a null date,
        // stored as Long.MIN_VALUE, comes out as all zero bytes and sorts below every real date.
        i = (i >= 0 ? (0x8000000000000000L | i) : (0x7fffffffffffffffL & i));
        ByteCodec.writeLong(i, byteCell, startPos, byteLen);
    }
    
   /**
     * Convert the long to a double, and store in the byte array
     * by calling writeDouble.
	 * 
	 * @param i
	 * @param byteCell -
	 *            byte array cell
	 * @param startPos -
	 *            start position in byte array cell, cell
	 * @param byteLen -
	 *            length occupied by double.
	 * @return void
	 */
    public static final void writeLongAsDouble(long i, byte[] byteCell, int startPos, int byteLen) {
        // i is taken as the raw IEEE 754 bits, not converted by value. 0x3FF0000000000000L writes
        // the same bytes as writeDouble(1.0), while 1L writes the smallest positive subnormal.
        writeDouble(Double.longBitsToDouble(i), byteCell, startPos, byteLen);
    }
    
    /**
     * Write a double so that the unsigned byte order matches the numeric order.
     * 
     * @param d
     * @param byteCell -
     *            byte array cell
     * @param startPos -
     *            start position in byte array cell, cell
     * @param byteLen -
     *            length occupied by double.
     * @return void
     */
    public static final void writeDouble(double d, byte[] byteCell, int startPos, int byteLen) {
        // flip the sign bits.
        // long.... start at the upper word.-----------------------------
        long longInput = Double.doubleToLongBits(d);
        // The branch below takes the top bit of byteCell[startPos] as the sign of d.
        ByteCodec.writeLong(longInput, byteCell, startPos, byteLen);
        // ---------------------------------------------------------------
        if ((byteCell[startPos] & 0x80) == 0) // positive #, flip the sign bit.
        {
            // Non-negative: setting the sign bit lifts every such value above all negatives. 1.0
            // (0x3FF0000000000000) becomes 0xBFF0000000000000, and 0.0 becomes 0x8000000000000000.
            byteCell[startPos] |= 0x80;
        } else {
            // reverse all the bits.
            for (int i = 0; i < byteLen; i++) {
                // Negative: inverting every bit clears the sign bit and reverses the order among
                // negatives, so a larger magnitude gives smaller bytes. -1.0 (0xBFF0000000000000)
                // becomes 0x400FFFFFFFFFFFFF, below the 0xBFF0... of 1.0. -0.0 becomes
                // 0x7FFFFFFFFFFFFFFF, just below 0.0.
                int oldVal = byteCell[startPos + i];
                byteCell[startPos + i] = (byte) (oldVal = oldVal ^ 0xff);
            }
        }
    }

    /**
     * Write a value into the byte array in sortable form.
     * 
     * @param sqlTypeId -
     *            SQL type code
     * @param theObject -
     *            a user object to be placed in the data.
     * @param byteArrayCell -
     *            a division of the whole row into a cell for this
     *            type.
     * @param startPos -
     *            start position in the byte array cell.
     * @param maxTypeLength -
     *            # of bytes we have to work with.
     * @param padWith -
     *            byte to pad character and binary data with
     * @return void
     */
    public static final void writeSortableObject(int sqlTypeId, Object theObject, byte[] byteArrayCell,
            int startPos, int maxTypeLength, byte padWith, String charSet) throws SQLException {
        // Writes into byteArrayCell from startPos. Numbers and dates use fixed-width sortable
        // forms. Character and binary values are cut or padded to maxTypeLength, so every cell of
        // a type has the same width.
        switch (sqlTypeId) {
        // BOOLEAN datatypes.
        case Types.BIT:
        case Types.BOOLEAN:
            // The boolean takes one byte at startPos whatever maxTypeLength is: 0 for null, '1'
            // for true, '0' for false. Null therefore sorts first.
            byteArrayCell[startPos] = (theObject == null) ? (byte) 0 : (ValueConverter.toBoolean(theObject) ? (byte) 0x31
                    : (byte) 0x30);
            break;

        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case 1116:
            // toInt(null) is 0, so a null number is written the same as zero. Only booleans and
            // dates keep a null marker.
            writeSortableInt(toInt(theObject, charSet), byteArrayCell, startPos, maxTypeLength);
            break;

        case Types.BIGINT:
            writeSortableLong(toLong(theObject, charSet), byteArrayCell, startPos, maxTypeLength);
            break;

        // CHAR, BINARY and object datatypes.
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
        case Types.JAVA_OBJECT:
        case Types.BLOB:
        case Types.CLOB:
            // toBytes encodes text with charSet, so truncation at maxTypeLength counts bytes, not
            // characters.
            copyPadded(toBytes(theObject, charSet), byteArrayCell, startPos, maxTypeLength, padWith);
            break;

        // FLOATING POINT and fixed precision datatypes.
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case 1112:
            writeDouble(toDouble(theObject, charSet, null), byteArrayCell, startPos, maxTypeLength);
            break;

        // DATETIME datatypes - DATE, TIME and TIMESTAMP
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            long dateVal;
            // Long.MIN_VALUE marks null. Its sortable form is all zero bytes.
            if (theObject == null) {
                dateVal = Long.MIN_VALUE;
            } else {
                java.util.Date date = ValueConverter.toUtilDate(theObject, charSet);
                switch (sqlTypeId) {
                case Types.DATE:
                    dateVal = DateUtil.toDateMillis(date);
                    break;
                case Types.TIME:
                    // The stored TIME value is always a multiple of 1000 ms.
                    dateVal = DateUtil.toTimeSeconds(date) * 1000;
                    break;
                default:
                    dateVal = date.getTime();
                    break;
                }
            }
            writeSortableLong(dateVal, byteArrayCell, startPos, maxTypeLength);
            break;
        default:
        	throw SQLState.SQLException("Failed to transfer class " + theObject.getClass().getName() + ": " + theObject
                    + " to byte[] because data type is " + sqlTypeId + ".", 139264);
        }
    }

    /**
     * Write a value into the byte array in plain (unsorted) form.
     * 
     * @param sqlTypeId -
     *            SQL type code
     * @param theObject -
     *            a user object to be placed in the data.
     * @param byteArrayCell -
     *            a division of the whole row into a cell for this
     *            type.
     * @param startPos -
     *            start position in the byte array cell.
     * @param maxTypeLength -
     *            # of bytes we have to work with.
     * @return void
     */
    public static final void writeObject(int sqlTypeId, Object theObject, byte[] byteArrayCell,
            int startPos, int maxTypeLength, String charSet) throws SQLException {
        // Plain form, with no sign-bit flip. Unsigned byte order of these cells does not follow
        // numeric order.
        switch (sqlTypeId) {
        case Types.TINYINT:
            // toByte range-checks to -128..127 before the value is widened to an int.
            ByteCodec.writeInt(toByte(theObject, charSet), byteArrayCell, startPos, maxTypeLength);
            break;

        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case 1116:
            switch (sqlTypeId) {
            case Types.INTEGER:
                ByteCodec.writeInt(toInt(theObject, charSet), byteArrayCell, startPos, maxTypeLength);
                break;
            case Types.SMALLINT:
            case 1116:
                // SMALLINT and 1116 are range-checked through toShort here, while the sortable
                // form takes any int.
                ByteCodec.writeInt(toShort(theObject, charSet), byteArrayCell, startPos, maxTypeLength);
                break;
            case Types.BIGINT:
                ByteCodec.writeLong(toLong(theObject, charSet), byteArrayCell, startPos, maxTypeLength);
                break;
            }
            break;
        // DATETIME datatypes - DATE, TIME and TIMESTAMP
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            long dateVal;
            switch (sqlTypeId) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // Unlike the sortable form, all three types keep the full getTime() milliseconds.
                // Null is still Long.MIN_VALUE.
                dateVal = (theObject == null) ? Long.MIN_VALUE : (ValueConverter.toUtilDate(
                		theObject, charSet)).getTime();
                break;
            default:
                dateVal = 0;
            }
            ByteCodec.writeLong(dateVal, byteArrayCell, startPos, maxTypeLength);
            break;

        // FLOATING POINT and fixed precision datatypes close to a long.
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case 1112:
            // The raw double bits are stored, matching the newDoubleFromBits read in
            // objectFromBytes.
            ByteCodec.writeLong(Double.doubleToLongBits(toDouble(theObject, charSet, null)), byteArrayCell, startPos,
                    maxTypeLength);
            break;

        // BOOLEAN datatypes.
        case Types.BIT:
        case Types.BOOLEAN:
            byteArrayCell[startPos] = (theObject == null) ? (byte) 0 : (ValueConverter.toBoolean(theObject) ? (byte) 0x31
                    : (byte) 0x30);
            break;

        // CHAR datatypes.
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        	byte[] arrayData = toBytes(theObject, charSet);
        	// Always padded with 0x00, which objectFromBytes strips again for the character types.
        	copyPadded(arrayData, byteArrayCell, startPos, maxTypeLength, (byte) 0);
        	break;
        // BINARY datatypes.
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
        	byte[] bytedata = toBytes(theObject, charSet);
        	copyPadded(bytedata, byteArrayCell, startPos, maxTypeLength, (byte) 0);
        	break;
        default:
        	throw SQLState.SQLException("Failed to transfer class " + theObject.getClass().getName() + ": " + theObject
                    + " to byte[] because data type is " + sqlTypeId + ".",
                    139264);
        }
    }
    
    /**
     * Output to a byte array in sortable form.
     * @param sqlTypeId -
     *            SQL type code
     * @param theObject -
     *            a user object to be placed in the data.
     * @return byte[]
     */
    public static byte[] objectToBytes(int sqlTypeId, Object theObject, String charSet) throws SQLException {
        byte[] byteArrayCell = null;
    
        // Returns a new array sized per type: 1 byte for booleans, 4 for the int types, 8 for
        // BIGINT, dates and doubles. Character and binary values are returned at their encoded
        // length with no padding.
        switch (sqlTypeId) {
        // BOOLEAN datatypes.
        case Types.BIT:
        case Types.BOOLEAN:
            byteArrayCell = new byte[1];
            byteArrayCell[0] = (theObject == null) ? (byte) 0 : (ValueConverter.toBoolean(theObject) ? (byte) 0x31
                    : (byte) 0x30);
            break;

        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case 1116:
            byteArrayCell = new byte[4];
            writeSortableInt(toInt(theObject, charSet), byteArrayCell, 0, 4);
            break;
        case Types.BIGINT:
            byteArrayCell = new byte[8];
            writeSortableLong(toLong(theObject, charSet), byteArrayCell, 0, 8);
            break;
        // DATETIME datatypes - DATE, TIME and TIMESTAMP
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            long dateVal;
            if (theObject == null) {
                dateVal = Long.MIN_VALUE;
            } else {
                java.util.Date date = ValueConverter.toUtilDate(theObject, charSet);
                switch (sqlTypeId) {
                case Types.DATE:
                    dateVal = DateUtil.toDateMillis(date);
                    break;
                case Types.TIME:
                    dateVal = DateUtil.toTimeSeconds(date) * 1000;
                    break;
                default:
                    dateVal = date.getTime();
                    break;
                }
            }
            byteArrayCell = new byte[8];
            writeSortableLong(dateVal, byteArrayCell, 0, 8);
            break;

        // FLOATING POINT and fixed precision datatypes close to a long.
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case 1112:
        	byteArrayCell = new byte[8];
            writeDouble(toDouble(theObject, charSet, null), byteArrayCell, 0, 8);
            break;
        // OTHER datatypes.
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
        case Types.JAVA_OBJECT:
        case Types.BLOB:
        case Types.CLOB:
        	// Null when theObject is null, because toBytes passes null through.
        	byteArrayCell = toBytes(theObject, charSet);
        	break;
        default:
        	throw SQLState.SQLException("Failed to transfer class " + theObject.getClass().getName() + ": " + theObject
                    + " to byte[] because data type is " + sqlTypeId + ".", 139264);
        }
        
        return byteArrayCell;
    }
    
    /**
     * Copy a byte array to a position in another array and pad
     * the end of the copy with a constant.
     * @param from -
     *            copy from here
     * @param to -
     *            this is the byte array being written.
     * @param startPos -
     *            this where the write starts
     * @param length -
     *            this is the # bytes in the copy + pad.
     * @param padWith -
     *            byte to pad the copy with
     */
    private static final void copyPadded(byte[] from, byte[] to, int startPos, int length, byte padWith) {
        // Example: a 3-byte from into length 5 copies 3 bytes and pads 2. A 7-byte from copies
        // only its first 5. A null from pads the whole length.
        int copyLen = 0;
        if (from != null) {
            if (from.length >= length) {
                copyLen = length;
            } else {
                copyLen = from.length;
            }
            System.arraycopy(from, 0, to, startPos, copyLen);        
        }
        ArrayUtil.fill(to, startPos+copyLen, length-copyLen, padWith);
    }

    /**
     * The hashing function used for character strings.
     * 
     * @param chars the character array to compute the hash code of
     * @param off the start index of the characters being included in the hash
     * @param len the number of characters to include
     * 
     * @return the resulting hash code.
     */
    public static int hashChars(char[] chars, int off, int len)  {
        // h = h * 32 + c, with int overflow wrapping: "ab" gives 97 * 32 + 98 = 3202. This differs
        // from String.hashCode, which multiplies by 31, so the two do not match.
        int h = 0;
        if (off == 0) {
            for (int i = 0; i < len; i++) {
                h = (h << 5) + chars[i];
            }
        } else {
            for (int i = 0; i < len; i++) {
                h = (h << 5) + chars[off+i];
            }
        }
        return h;
    }
    
    /**
     * Convert value object to the Java type of the given SQL type.
     * @param value
     * @param typeId
     * @return Object 目标数据
     */
    public static Object convertToType(Object value, int typeId, String charSet) throws SQLException {
        Object ret = null;
        // Most branches pass null on as null. BIT and BOOLEAN give FALSE, TINYINT and SMALLINT a
        // zero Byte or Short, and FLOAT, DOUBLE and REAL a zero Double or Float. Types not listed,
        // VARBINARY and LONGVARBINARY included, return value unchanged.
        switch (typeId) {
        case Types.BIGINT:
            ret = toLongObject(value, charSet);
            break;
        case Types.BIT:
            ret = ret = toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
            break;
        case Types.BOOLEAN:
            ret = ret = toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
            break;
        case Types.TINYINT:
            ret = new Byte(toByte(value, charSet));
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            ret = toBigDecimal(value, charSet);
            break;
        case Types.VARCHAR:
        case Types.CHAR:
            ret = toStringValue(value, charSet);
            break;
        case Types.BINARY:
            ret = toBytes(value, charSet);
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
        case 1112:
            ret = ValueConverter.toDoubleObject(value, charSet, null);
            break;
        case Types.REAL:
            ret = ValueConverter.toFloatObject(value, charSet);
            break;
        case Types.INTEGER:
            ret = ValueConverter.toIntegerObject(value, charSet);
            break;
        case Types.DATE:
            ret = ValueConverter.toSqlDate(value, charSet, null);
            break;
        case Types.SMALLINT:
        case 1116:
            ret = new Short(ValueConverter.toShort(value, charSet));
            break;
        case Types.LONGVARCHAR:
            // LONGVARCHAR comes back as char[], not String.
            ret = toCharArray2(value, charSet);
            break;
        case Types.CLOB: ret = ValueConverter.toClob(value, charSet); break;
        case Types.BLOB:ret = ValueConverter.toBlob(value, charSet); break;
        case Types.TIME:
        	ret = ValueConverter.toSqlTime(value, charSet, null);
        	break;
        case Types.TIMESTAMP:
        	ret = ValueConverter.toSqlTimestamp(value, charSet, null);
        	break;
        default:
            ret = value;
            break;
        }
        return ret;
    }

    /**
     * Parse a number string to a BigDecimal; a leading '+' is removed.
     * Commas are skipped and an exponent is applied when the plain
     * constructor fails.
     * @param numberValue
     * @return new BigDecimal(numberValue), or null if it is not a number
     */
    public final static BigDecimal parseBigDecimal(String numberValue) {
        // Strip the plus from a number.
        if (numberValue.length() > 0 && (numberValue.charAt(0) == '+')) {
            // A lone '+' is not a number.
            if (numberValue.length() <= 1) {
                return null;
            }
            numberValue = numberValue.substring(1);
        }
        // These shapes are turned down before BigDecimal is tried: empty, a leading '*' or '!', a
        // trailing NUL or '-', or a single '.'.
        if (numberValue.length() == 0 || (numberValue.charAt(0) == '*')
        		|| numberValue.charAt(numberValue.length() - 1) == 0x00
                || (numberValue.charAt(numberValue.length() - 1) == '-')
                || (numberValue.charAt(0) == '!') || 
                (numberValue.charAt(0) == '.') && (numberValue.length() == 1)) {
            return null;
        } else {
            try {
                return new BigDecimal(numberValue);
            } catch (java.lang.NumberFormatException e) {
                // The retry goes through toDigitBytes, which drops commas: "1,234.50" becomes
                // 1234.50. It admits a sign only at index 0, so an exponent with its own sign, as
                // in "1,5E-2", makes it return null.
                byte[] bytes = toDigitBytes(numberValue);
                if (bytes == null) {
                    return null;
                }
                // The search runs from length-2 down to 1, so an 'E' in the first or last place is
                // not taken as an exponent.
                int pos = bytes.length - 2;
                //move from the end to find the 'E' or 'e'
                for (; pos >=1; pos--) {
                    if (bytes[pos] == 'E' || bytes[pos] == 'e') {
                        break;
                    }
                }
                if (pos < 1) { //no 'E' or 'e'
                    // Without an exponent the comma-free text is parsed directly. "1,0E" arrives
                    // here as "10E", and its NumberFormatException reaches the caller, as do those
                    // of the parses below.
                    return new BigDecimal(new String(bytes));
                } else { //"E" was found
                    //try to get the base
                    BigDecimal ret = new BigDecimal(new String(bytes, 0, pos));
                    //we have now the base
                    //lets get exponent
                    if (bytes[pos + 1] == '+') { //if we had plus, forget this
                        pos++; //so only the rest is left; constructor wants no sign;
                    }
                    //assuming valid format now
                    int scale = Integer.parseInt(new String(bytes, pos + 1, bytes.length - pos - 1));
                    boolean neg = scale < 0;
                    if (neg) {
                        scale = -scale; //positive again
                    }
                    // A '1' followed by scale zeros is 10^scale: exponent 3 gives "1000". The
                    // array is as long as the exponent is large.
                    bytes = new byte[scale + 1];
                    bytes[0] = '1';
                    for (int i = 1; i < bytes.length; i++) {
                        bytes[i] = '0';
                    }
                    if (neg) //exponent less then 0, scale down
                    {
                        return ret.divide(new BigDecimal(new String(bytes)), BigDecimal.ROUND_HALF_EVEN);
                    } else // or scale up if positive
                    {
                        return ret.multiply(new BigDecimal(new String(bytes)));
                    }
                }
            }
        }
    }

    /**
     * Keep digits, a leading sign, '.' and 'E'/'e' of a number string and
     * skip commas. At most one '.' and one exponent are allowed.
     * @param numberValue
     * @return the kept characters as bytes, or null if it is not a number
     */
    private static byte[] toDigitBytes(String numberValue) {
        // Keeps sign, digits, '.' and 'E'/'e' in order and drops commas: "-1,234.5" gives the
        // bytes of "-1234.5". Any other character, or a sign after index 0, gives null.
        if (numberValue == null || numberValue.length() == 0) {
            return null;
        }
        int dotCount = 0;
        int eCount = 0;
        SerialBuffer sbb = new SerialBuffer(numberValue.length());
        for (int i = 0; i < numberValue.length(); i++) {
            char c = numberValue.charAt(i);
           
            switch (c) {
            case '-':
            case '+':
                if (i > 0) { //only at the begin
                    return null;
                }
                //else FALLTHRU
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                //these chars must be here
                break;
            case '.':
                //one dot allowed
                dotCount++;
                break;
            case 'E':
            case 'e':
                //one E allowed
                eCount++;
                break;
            case ',':
                //comma not interesting, skip
                continue;

            default:
                return null;
            }
            // Only ASCII characters get this far, so each fits in one byte.
            sbb.writeByte((byte) c);
        }
        //presence of dots or e not needed. If no dot it is integer
        if (dotCount >1 || eCount > 1 || sbb.size() == 0) {
            // The counts are checked only after the scan. "1.2.3" and "1e2e3" give null, and so
            // does a string of commas only, which keeps nothing.
            return null;
        }
        return sbb.toByteArray();
    }
    
    public static final boolean isZeroOrBlank(Object value, String charSet) throws SQLException {
        // True for null, a false Boolean, a Number with no digit 1 to 9 (0, 0.0, -0.0), and text
        // of only spaces, tabs, CR, LF and NUL. The string "0" is not blank, since '0' is not in
        // that set. Other types, such as dates, give false.
        boolean valueIsZeroOrBlank = true;
        if (value == null) {
            valueIsZeroOrBlank = true; // null can be set to zero.
        } else if (value instanceof Boolean) {
            valueIsZeroOrBlank = !((Boolean) value).booleanValue();
        } else if (value instanceof Number) {
            value = value.toString();
            for (int i = 0; i < ((String) value).length(); i++) {
                char ch = ((String) value).charAt(i);
                if (ch > '0' && ch <= '9') {
                    valueIsZeroOrBlank = false;
                    break;
                }
            }
        } else if (value instanceof String || value instanceof byte[] || value instanceof char[]) {

            // Bytes are decoded with charSet before the scan.
            char[] valArray = ValueConverter.toCharArray2(value, charSet);
            for (int i = 0; i < valArray.length; i++) {
                if (valArray[i] != ' ' && valArray[i] != '\t' && valArray[i] != '\r'
                    && valArray[i] != '\n' && valArray[i] != 0x00) {
                    valueIsZeroOrBlank = false;
                    break;
                }
            }
        } else
            valueIsZeroOrBlank = false;

        return valueIsZeroOrBlank;
    }
    
    /**
    *
    * Get a Locale object given its name. The names correspond to the fields
    * in the java.util.Locale class.
    *
    * @param localeName the name of the Locale.
    * @return a Locale object but only if found, null if not found.
    *
    */
    public static Locale localeFromName(String localeName) {
    
        // Matches the names of Locale constants case-insensitively, so "us" gives Locale.US. Null
        // or an unknown name gives null.
        Locale locale = null;
       
        if(localeName != null)
        {
            if(localeName.equalsIgnoreCase("US"))
                locale = Locale.US;
            else if(localeName.equalsIgnoreCase("ENGLISH"))
                locale = Locale.ENGLISH;
            else if(localeName.equalsIgnoreCase("CANADA"))
                locale = Locale.CANADA;
            else if(localeName.equalsIgnoreCase("CANADA_FRENCH"))
                locale = Locale.CANADA_FRENCH;
            else if(localeName.equalsIgnoreCase("CHINA"))
                locale = Locale.CHINA;
            else if(localeName.equalsIgnoreCase("CHINESE"))
                locale = Locale.CHINESE;
            else if(localeName.equalsIgnoreCase("FRANCE"))
                locale = Locale.FRANCE;
            else if(localeName.equalsIgnoreCase("FRENCH"))
                locale = Locale.FRENCH;
            else if(localeName.equalsIgnoreCase("GERMAN"))
                locale = Locale.GERMAN;
            else if(localeName.equalsIgnoreCase("GERMANY"))
                locale = Locale.GERMANY;
            else if(localeName.equalsIgnoreCase("ITALIAN"))
                locale = Locale.ITALIAN;
            else if(localeName.equalsIgnoreCase("ITALY"))
                locale = Locale.ITALY;
            else if(localeName.equalsIgnoreCase("JAPAN"))
                locale = Locale.JAPAN;
            else if(localeName.equalsIgnoreCase("JAPANESE"))
                locale = Locale.JAPANESE;
            else if(localeName.equalsIgnoreCase("KOREA"))
                locale = Locale.KOREA;
            else if(localeName.equalsIgnoreCase("KOREAN"))
                locale = Locale.KOREAN;
            else if(localeName.equalsIgnoreCase("PRC"))
                locale = Locale.PRC;
            else if(localeName.equalsIgnoreCase("SIMPLIFIED_CHINESE"))
                locale = Locale.SIMPLIFIED_CHINESE;
            else if(localeName.equalsIgnoreCase("TAIWAN"))
                locale = Locale.TAIWAN;
            else if(localeName.equalsIgnoreCase("TRADITIONAL_CHINESE"))
                locale = Locale.TRADITIONAL_CHINESE;
            else if(localeName.equalsIgnoreCase("UK"))
                locale = Locale.UK;
        }
       
        return locale;        	
    }
    
    /** Converts the scaled long to BigDecimal. */
	public static BigDecimal scaledLongToBigDecimal(long val) {
		// val counts ten-thousandths: 12345 gives 1.2345 at scale 4. The long goes through double
		// first, so magnitudes beyond 2^53 can be rounded before the division.
		BigDecimal bdVal = new BigDecimal((double) val);
		return bdVal.divide(new BigDecimal(10000.00D), 4,
				BigDecimal.ROUND_HALF_EVEN);
	}

	/** Converts the value to a scaled long with 4 decimal places;
	 * Long.MIN_VALUE for null.
	 */
	public static long toScaledLong(Object theObject, String charSet) throws SQLException {
		long i = Long.MIN_VALUE;
		// Rounded to 4 places with HALF_EVEN, then scaled: 1.23456 becomes 1.2346 and then 12346.
		// longValue keeps only the low 64 bits when the product is too large.
		BigDecimal bdVal = toScaledBigDecimal(theObject, 4, charSet);
		if (bdVal != null) {
			bdVal = bdVal.multiply(new BigDecimal(10000.00D));
			i = bdVal.longValue();
		}
		return i;
	}
}
