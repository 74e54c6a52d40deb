/*
 * Base class for index tree nodes: it records the owning index column, the parent node and the
 * node's file position, and checks the parent chain during construction. A node's depth is its
 * parent's depth plus one. Construction fails with a reindex error when a node has the same
 * position as its parent or when depth exceeds 768.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public abstract class IndexNode {

    protected IndexColumn table;

    public IndexNode parent = null;
    public long          position = 0;
    /**
     * A root node (no parent) stays at depth 0.
     */
    private int           depth = 0;
    private static final int MAX_DEPTH = 768;

    protected IndexNode(IndexColumn table, IndexNode parent,
                        long position) throws SQLException {

        this.table    = table;
        this.parent   = parent;
        this.position = position;

        if (parent != null) {
            depth = parent.depth + 1;

            // a node pointing at its parent's position or a too deep chain means a damaged index
            if (this.position == parent.position || depth > MAX_DEPTH) {
                // Depth is checked first, so a chain that is both too deep and self-pointing is
                // reported as too deep.
                if (depth > MAX_DEPTH) {
                    throw SQLState.SQLException(
                                                new StringBuffer().append(
                                                                          "Please reindex index expression ").append(
                                                                                                                     table.value).append(": Stopped at:").append(parent.position).append(" for node depth bigger than ").append(
                                                                                                                                                                                                           MAX_DEPTH).toString(),
                                                  143360);
                }
                throw SQLState.SQLException(
                                            new StringBuffer().append(
                                                                      "Please reindex index expression ").append(
                                                                                                                 table.value).append(": Found some recursive information at:").append(parent.position).toString(),
                                              143360);
            }
        }
    }
}
