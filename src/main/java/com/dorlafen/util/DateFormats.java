/*
 * Provides two shared formatters with fixed patterns, one whose pattern is supplied on each call,
 * and a helper that renders an exception's stack trace as a string. For SQL exceptions the helper
 * walks the whole chain of linked exceptions.
 */
package com.dorlafen.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {

  public static final SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd");

  public static final SimpleDateFormat dateTimeFormat =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Shared instance whose pattern is replaced on every call, so formatWithPattern holds its lock
   * while applying the pattern and formatting.
   */
  public static final SimpleDateFormat patternFormat =
    new SimpleDateFormat();

  public static String formatDate(Date date) {
    return dateFormat.format(date);
  }

  public static String formatDateTime(Date date) {
    return dateTimeFormat.format(date);
  }

  public static String formatWithPattern(String pattern, Date date) {
    synchronized (patternFormat) {
      patternFormat.applyPattern(pattern);
      return patternFormat.format(date);
    }
  }

  /**
   * Construct a string containing an exception's stack trace.
   */
  public static String stackTraceToString(Exception e) {
    PrintWriter p = null;
    try {
      StringWriter s = new StringWriter();
      p = new PrintWriter(s);

      // For an SQLException, each exception in the getNextException chain is written in order: its
      // message, vendor error code, SQL state and stack trace. The loop stops when the chain
      // returns null.
      if (e instanceof java.sql.SQLException) {
        SQLException e2 = (SQLException) e;
        while (e2 != null) {
          p.println(e2.getMessage());
          p.println("Error Code:" + e2.getErrorCode());
          p.println("SQL State:" + e2.getSQLState());
          e2.printStackTrace(p);
          e2 = e2.getNextException();
        }
      }
      else {
        e.printStackTrace(p);
      }

      return s.toString();
    }
    catch (Exception e2) {
      return "";
    }
    finally {
      // The writer is closed on every path; the text was already taken from the StringWriter
      // before this runs.
      if (p != null) {
        p.close();
      }
    }
  }

}
