package com.dorlafen.aggregate;

import java.sql.SQLException;

/**
 * The common type of expression nodes (columns, operators, function calls, aggregates, aliases,
 * named values, sequences). ExprFactory evaluates, sizes, types, copies and prints a node
 * through it. The int argument of getValue and getLength is the format option bits of the
 * connection (ConnectionSettings.flags), the String the charset of the data.
 */
public interface Constant {
    /**
     * ExprFactory.evaluate returns this value as it is; null stands for SQL NULL.
     */
    Object getValue(int options, String charset) throws SQLException;

    /** The java.sql.Types code (or driver type code) of the value. */
    int getSqlType();

    /** The size of the value in characters or bytes, for result columns and index keys. */
    int getDisplaySize(int options) throws SQLException;

    /** Appends the canonical SQL text of the node. */
    StringBuffer appendTo(StringBuffer buffer);

    /**
     * Declared here so that ExprFactory.copyValue can call clone on any node; Object.clone is
     * protected.
     */
    Object clone();
}
