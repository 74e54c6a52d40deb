package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Binds the column references of an index key expression and of its FOR filter to the columns of
 * the table, so that evaluating them reads the row held by the row writer.
 */
public final class ExpressionBinder {

    private ExpressionBinder() {
    }

    /**
     * @param rowWriter the row the expressions read, or null when they are only checked
     * @param table the table the index belongs to
     * @param fileName the index file, for messages
     * @param indexSet the index set of the table, or null
     * @param index the index, or null for a new index model
     * @param expression the key expression
     * @param filter the FOR filter, or null
     */
    public static void registerIndexKey(ByteWriter rowWriter, AbstractCacheTable table, String fileName,
            AbstractFileCache indexSet, IndexColumn index, Object expression, Object filter)
            throws SQLException {
        throw new UnsupportedOperationException("step 8: bind index expressions to the table");
    }
}
