package com.dorlafen.sql.common;

import com.dorlafen.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * read-only result set which moves its cursor through abstract positioning methods
 *
 */
public abstract class AbstractResultSet extends BaseResultSet {
    public void updateArrays(boolean[] updated, Object[] objects) throws SQLException {
        // Every update entry point throws the same error with the same code, so callers see one
        // consistent failure whichever update method they use.
        throw SQLState.SQLException("ResultSet is not updatable.", 139264);
    }

    public void updateObjects(Object[] objects) throws SQLException {
        throw SQLState.SQLException("ResultSet is not updatable.", 139264);
    }

    /**
     * move the cursor by offset
     *
     * @param offset number of rows to move; positive moves forward, negative moves backward
     * @return true if the cursor is on a row after the move
     * @throws SQLException if any error occurs
     */
    protected abstract boolean moveByOffset(int offset) throws SQLException;

    /**
     * move the cursor to the beginning
     *
     * @throws SQLException if any error occurs
     */
    protected abstract void moveToBeforeFirst() throws SQLException;

    /**
     * move the cursor to the end
     *
     * @throws SQLException if any error occurs
     */
    protected abstract void moveToAfterLast() throws SQLException;

    /**
     * A read-only result set has no cursor name.
     *
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    public String getCursorName() throws SQLException {
        throw SQLState.SQLException(
                "That CONCUR_READ_ONLY resultSet hasn't cursorName.",
                393216);
    }

    public void insertRow() throws SQLException {
        throw SQLState.SQLException("Can't call ResultSet.insertRow() because it is not updatable.", 139264);
    }

    public void deleteRow() throws SQLException {
        throw SQLState.SQLException("Can't call ResultSet.deleteRow() because it is not updatable.", 139264);
    }

    public void refreshRow() throws SQLException {
    }

    public void updateRow() throws SQLException {
        throw SQLState.SQLException("Can't call ResultSet.updateRow() because it is not updatable.", 139264);
    }

    public void cancelRowUpdates() throws SQLException {
    }

    public void moveToInsertRow() throws SQLException {
        throw SQLState.SQLException("Can't use ResultSet.moveToInsertRow() when it is not updatable.", 139264);
    }

    public void moveToCurrentRow() throws SQLException {
    }

    /**
     * Moves the cursor to the front of
     * this <code>ResultSet</code> object, just before the
     * first row. Nothing happens if the cursor is already there.
     *
     * @throws java.sql.SQLException if a database access error occurs
     *                               or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */
    public void beforeFirst() throws SQLException {
        // A cursor already at index -1 is treated as before the first row, so repeated calls do
        // nothing and never raise the forward-only error.
        if (rowIndex != -1) {
            if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
                // Forward-only is only checked once the cursor has moved; a fresh forward-only set
                // accepts beforeFirst without error.
                throw SQLState.SQLException(
                        "Called ResultSet.beforeFirst() but this resultset is TYPE_FORWARD_ONLY.",
                        139264);
            }

            clearWarnings();
            moveToBeforeFirst();
            // The current row is cleared after repositioning so no stale row data can be read
            // while the cursor sits off the set.
            currentRow = null;
        }
    }

    /**
     * Moves the cursor to the end of
     * this <code>ResultSet</code> object, just after the
     * last row.
     *
     * @throws java.sql.SQLException if a database access error occurs
     *                               or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */
    public void afterLast() throws SQLException {
        // Unlike beforeFirst there is no "already there" shortcut, so a forward-only set always
        // throws here.
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                    "Called ResultSet.afterLast() but this resultset is TYPE_FORWARD_ONLY.",
                    139264);
        }

        clearWarnings();
        moveToAfterLast();
        currentRow = null;
    }

    /**
     * Indicates whether the cursor is after the last row in
     * this <code>ResultSet</code> object.
     *
     * @return <code>true<code> if the cursor index is not less than the row count
     * @throws java.sql.SQLException if a database access error occurs
     */
    public boolean isAfterLast() throws SQLException {
        // Compares against the total row count, so an empty set (count 0) reports after-last even
        // when the index is still -1.
        return rowIndex >= countRows(true);
    }

    /**
     * Indicates whether
     * the cursor is on the last row of
     * this <code>ResultSet</code> object.
     *
     * @return <code>true<code> if the cursor is on the last row;
     *         <code>false<code> otherwise
     * @throws java.sql.SQLException if a database access error occurs
     */
    public boolean isLast() throws SQLException {
        // A negative index means before the first row; checking it first avoids reporting the last
        // row of an empty set, where count - 1 is also -1.
        if (rowIndex < 0) {
            return false;
        }

        int rowCount = countRows(true);

        return rowIndex == rowCount - 1;
    }

    /**
     * Moves the cursor to the first row in
     * this <code>ResultSet</code> object.
     *
     * @return <code>true</code> if the cursor is on a valid row;
     *         <code>false</code> if there are no rows in the result set
     * @throws java.sql.SQLException if a database access error occurs
     *                               or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */

    public boolean first() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                    "Called ResultSet.first(), but this resultset is TYPE_FORWARD_ONLY.",
                    139264);
        }

        // Rewinding to before the first row and stepping one forward lands on row index 0, or
        // returns false when the set is empty.
        moveToBeforeFirst();
        return moveByOffset(1);
    }

    /**
     * Moves the cursor to the last row in
     * this <code>ResultSet</code> object.
     *
     * @return <code>true</code> if the cursor is on a valid row;
     *         <code>false</code> if there are no rows in the result set
     * @throws java.sql.SQLException if a database access error occurs
     *                               or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */

    public boolean last() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                    "Called ResultSet.last(), but this resultset is TYPE_FORWARD_ONLY.",
                    139264);
        }

        // Jumping past the end and stepping back one lands on the last row, or returns false when
        // the set is empty.
        moveToAfterLast();
        return moveByOffset(-1);

    }

    /**
     * Moves the cursor down one row from its current position.
     * The warning chain is cleared first.
     *
     * @return <code>true</code> if the new current row is valid;
     *         <code>false</code> if there are no more rows
     * @throws java.sql.SQLException if a database access error occurs
     */
    public boolean next() throws SQLException {
        // Warnings belong to the previous row, so they are dropped before every move.
        clearWarnings();
        return moveByOffset(1);
    }

    /**
     * Moves the cursor to the previous row in this
     * <code>ResultSet</code> object.
     *
     * @return <code>true</code> if the cursor is on a valid row;
     *         <code>false</code> if it is off the result set
     * @throws java.sql.SQLException if a database access error
     *                               occurs or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */
    public boolean previous() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                    "Called ResultSet.previous(), but this resultset is TYPE_FORWARD_ONLY.",
                    139264);
        }

        clearWarnings();
        return moveByOffset(-1);
    }

    /**
     * Moves the cursor a relative number of rows, either positive or negative.
     *
     * @param rows an <code>int</code> specifying the number of rows to
     *             move from the current row; a positive number moves the cursor
     *             forward; a negative number moves the cursor backward
     * @return <code>true</code> if the cursor is on a row;
     *         <code>false</code> otherwise
     * @throws java.sql.SQLException if a database access error
     *                               occurs or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */
    public boolean relative(int rows) throws SQLException {
        // Relative moves of zero are passed straight through, so moveByOffset decides what a zero
        // offset does.
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                    "Called ResultSet.relative(int row), but this resultset is TYPE_FORWARD_ONLY.",
                    139264);
        }

        clearWarnings();
        return moveByOffset(rows);
    }

    /**
     * Updating is not supported by a read-only result set.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @param x           the new column value
     * @throws java.sql.SQLException always
     */
    public void updateObject(int columnIndex, Object x)
            throws SQLException {

        throw SQLState.SQLException(
                "ResultSet is not updatable.",
                139264);
    }

    /**
     * Retrieves the concurrency mode of this
     * <code>ResultSet</code> object.
     *
     * @return always <code>ResultSet.CONCUR_READ_ONLY</code>
     * @throws java.sql.SQLException if a database access error occurs
     */

    public int getConcurrency()
            throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * Retrieves whether the current row has been updated.
     *
     * @return always <code>false</code>
     * @throws java.sql.SQLException if a database access error occurs
     * @see java.sql.DatabaseMetaData#updatesAreDetected
     */

    public boolean rowUpdated()
            throws SQLException {
        return false;
    }

    /**
     * Retrieves whether the current row has had an insertion.
     *
     * @return always <code>false</code>
     * @throws java.sql.SQLException if a database access error occurs
     * @see java.sql.DatabaseMetaData#insertsAreDetected
     */

    public boolean rowInserted()
            throws SQLException {
        return false;
    }

    /**
     * Retrieves whether a row has been deleted.
     *
     * @return always <code>false</code>
     * @throws java.sql.SQLException if a database access error occurs
     * @see java.sql.DatabaseMetaData#deletesAreDetected
     */

    public boolean rowDeleted()
            throws SQLException {
        return false;
    }

    /**
     * Moves the cursor to the given row number in
     * this <code>ResultSet</code> object.
     * <p/>
     * <p>A positive row number counts from the beginning of the result set,
     * the first row being row 1. A negative row number counts from
     * the end of the result set, -1 being the last row.
     * <p/>
     * <p>An attempt to position the cursor beyond the first/last row in
     * the result set leaves the cursor before/after the first/last
     * row, respectively.
     *
     * @param row the number of the row to which the cursor should move.
     *            A positive number indicates the row number counting from the
     *            beginning of the result set; a negative number indicates the
     *            row number counting from the end of the result set
     * @return <code>true</code> if the cursor is on the result set;
     *         <code>false</code> otherwise
     * @throws java.sql.SQLException if a database access error
     *                               occurs, row is <code>0</code>, or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */
    public boolean absolute(int row) throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                    "Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.",
                    139264);
        }

        // Row 0 names no row in either counting direction, so it is rejected rather than mapped to
        // a position.
        if (row == 0) {
            throw SQLState.SQLException(
                    "Row is 0 in ResultSet.absolute(int row).",
                    139264);
        }

        int newRow;

        clearWarnings();

        if (row > 0) {
            // Converts the 1-based row number to the 0-based index: row 1 becomes index 0.
            newRow = row - 1;
        } else {
            // Counts from the end: with 10 rows, -1 gives index 9 and -10 gives index 0.
            newRow = countRows(true) + row;
        }

        // Only in-range targets are reached by a relative move from the current index; with
        // rowIndex 2 and target 5 the offset is 3.
        if ((newRow >= 0) && (newRow < countRows(true))) {
            return moveByOffset(newRow - rowIndex);
        } else {
            // Out-of-range targets park the cursor before the first or after the last row and
            // report false, as the method documentation states.
            if (newRow < 0) {
                moveToBeforeFirst();
            } else {
                moveToAfterLast();
            }

            return false;
        }
    }
}
