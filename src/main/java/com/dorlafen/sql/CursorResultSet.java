package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Cursor over an AbstractCacheTable that can keep loaded rows in a cache keyed by row number.
 */
public class CursorResultSet extends BaseTable {

    /**
     * cache of loaded rows
     */
    private CompactHashMap rowCache = new CompactHashMap();

    protected CursorResultSet(Transaction transSession,String name, ColumnRef columns, int cursorMode,ConnectionSettings connSettings)
    {

        super(transSession,name, columns, cursorMode,connSettings);
    }

    protected AbstractCacheTable getStatementImpl() throws SQLException
    {
        AbstractCacheTable sd = (AbstractCacheTable) requireStore();

        return sd;
    }

    /**
     * Negative row ids are rejected before the table is asked.
     */
    protected boolean checkRow(int lookupRowId) throws SQLException
    {
        return lookupRowId<0?false:getStatementImpl().hasRow(lookupRowId);
    }

    /**
     * Returns false when the row id is invalid or the lock fails; the SQLException is not passed
     * on.
     */
    protected boolean decodeRow(Object rawData, byte[] currentRowId) throws SQLException
    {
        int rowId = ByteCodec.toInt(currentRowId);
        if(rowId<0|| !tryFetch(rowId))
            return false;
        try
        {
            getStatementImpl().lockRow(rawData,rowId, false, descriptor.lockType);
            return true;
        }
        catch (SQLException e)
        {
             return false;
        }
    }

    protected boolean encodeRow(Object rawData, byte[] currentRowId) throws SQLException
    {

        int rowId = ByteCodec.toInt(currentRowId);      // row number

        return getStatementImpl().unlockRowFor(rawData, rowId);
    }

    /**
     *  fills the given vector with the row locks of the underlying table, unless the
     *  table is read-only or closed.
     */
    public void loadRows(Vector srvBatches) throws SQLException {
        if (!isReadOnly())
        {
            getStatementImpl().fillRows(srvBatches);
        }
    }

    /**
     *  collects the rows with loadRows and returns them as a result set.
     */
    public ResultSet fetch() throws SQLException {

        Vector batches = new Vector();

        loadRows(batches);

        return getStatementImpl().buildResultSet(batches, schemaName);
    }

    protected int getRowPosition(FixedRecordBuffer fs)throws SQLException
    {
        return ((OffsetCounter) fs).offset;
    }

    /**
     * Offset 0 is the position before the first row, where getCachedValue returns null.
     */
    protected void resetRow(FixedRecordBuffer fs)
    {
        ((OffsetCounter) fs).offset = 0;
        fs.currentRow= 0 ;
        fs.validRows= 0;
    }

    /**
     * Offset is row count + 1, the position after the last row, and the buffer is emptied.
     */
    protected void moveAfterLast(FixedRecordBuffer fs) throws SQLException
    {
        ((OffsetCounter) fs).offset = countRows(false) + 1;
        fs.currentRow= 0;
        fs.validRows= 0 ;
    }

    /**
     * Moves by rows. It reuses the loaded buffer when the target is inside it and otherwise
     * reloads from the target.
     */
    protected boolean moveRelative(FixedRecordBuffer fs, int rows) throws SQLException
    {
        if (rows == 1)
        {
            // move forward-only if possible
            if (getRowPosition(fs) + 1 == countRows(false))
            {
                try
                {
                    countRows(true);
                }
                catch (SQLException e)
                {
                    if (e.getErrorCode() != 721152)
                    {
                        throw e;
                    }
                }
            }
        }

        // absolute row number
        int index = ((OffsetCounter) fs).offset + rows;

        // if within the range of the record set

        // reuse current record if absolute is current
        ((OffsetCounter) fs).offset -= fs.currentRow;

        // The target row lies in the buffer when start <= index < start + count.
        if (index < ((OffsetCounter) fs).offset + fs.validRows&& ((OffsetCounter) fs).offset <= index)
        {
            fs.currentRow= index - ((OffsetCounter) fs).offset;
            ((OffsetCounter) fs).offset = index;

            return true;
        }

            // out of range - force a move
            return moveTo(index, fs, fs.rowCount);
    }

    /**
     * Loads rows from index. Any index below 1 resets to before-first and returns false, as JDBC
     * expects.
     */
    protected boolean moveTo(int index, FixedRecordBuffer fs,int maxRows) throws SQLException
    {
        if (index < 1)
        {
            // normalize for JDBC
            resetRow(fs);

            return false;
        }

        // The full row count is fetched only for an index that is not a valid row.
        if (!tryFetch(index)
                && index > countRows(true))
        {
            moveAfterLast(fs);

            return false;
        }
        // Cache mode 4096 serves single rows from rowCache. Only single-row loads are cached.
        if (descriptor.dataFormat == 4096)
        {
            checkVersion();

            FixedRecordBuffer cachedRow = (FixedRecordBuffer) rowCache.get(index);

            if (cachedRow != null)
            {
                fs.copyFrom(cachedRow);

                return true;
            }

            // pre-load the cache and move row position
            if (maxRows == 1)
            {
                boolean movedTo = getStatementImpl().setRecordData(owner, index, fs, maxRows, descriptor.lockType);

                if (fs.validRows== 1)
                {
                    FixedRecordBuffer newRow = getStatementImpl().acquireBuffer(this, 1);

                    newRow.copyFrom(fs);

                    // When the cache goes over its limit it is emptied completely, not trimmed.
                    if (rowCache.size() > getBatchSize())
                    {
                        rowCache.clear();
                    }

                    // The key is the row id read from the record, not the requested index.
                    rowCache.put(newRow.readRecord(0), newRow);
                }

                return movedTo;
            }
        }

        // no cached row
        return getStatementImpl().setRecordData(owner, index, fs, maxRows, descriptor.lockType);
    }


    /**
     *  adds all rows of the given result set to the underlying table.
     *
     * @param types   the sqlType of the columns
     *
     * @param subRes the result set whose rows are added
     * @return the amount of records fetched
     * @throws SQLException  from adding the rows, or getXXX from the
     *     ResultSet
     */
    protected int fetchRows(int[] types, ResultSet subRes) throws SQLException
    {

        // the table to execute our rows into.

        AbstractCacheTable result = getStatementImpl();

        result.prepareLoad();

        int loaded = 0;
        // One array is reused for every row, so executeBatch must not keep it.
        Object[] newObjects = new Object[types.length];
        boolean tableSchema=false;
        // Date values are converted to the option calendar's time zone only when a calendar is
        // set. Time and Timestamp are tested after java.sql.Date because both extend
        // java.util.Date.
        Calendar cal= descriptor.calendar;
        // for each row in the subresult
        while (subRes.next())
        {
            // extract all of the incoming columns to the objectarrays
            for (int j = 0; j < types.length; j++)
            {
                Object object = subRes.getObject(j + 1);

                if (object instanceof Date)
                {
                    // convert into the calendar time zone.
                    if (cal != null)
                    {
                        if (object instanceof java.sql.Date)
                        {
                            object = DateUtil.toDate((java.sql.Date) object, cal,tableSchema);
                        }
                        else if (object instanceof Time)
                        {
                            object = DateUtil.toTime((Time) object, cal,tableSchema);
                        }
                        else
                        {
                            object = DateUtil.toTimestamp((java.util.Date) object, cal,tableSchema);
                        }
                    }
                }

                newObjects[j] = object;
            }

            // insert the current row (through fetchBatch, where a transaction may hold it)
            fetchBatch(types, newObjects, null);

            loaded++;
        }

        return loaded;
    }

    /**
     * passes the given row values on to the underlying table.
     *
     * @param paramRowTypes   the types of the values
     *
     * @param paramRowValues  the value array for the new data.
     *
     * @param embeddedKeyTypes1 additional values, might be null
     * @return the result of the underlying table
     * @throws SQLException from the underlying table
     */
    protected int fetchBatch(int[] paramRowTypes, Object[] paramRowValues,Object[] embeddedKeyTypes1) throws SQLException
    {
        return getStatementImpl().executeBatch(this, paramRowTypes, paramRowValues, embeddedKeyTypes1, descriptor, schemaName);
    }

    protected boolean updateRowData(FixedRecordBuffer fs, int rowData, Object byteValues, Object[] extraData1,Object[] paramRowTypes, int[] columnIndexes, boolean onInsertRow1) throws SQLException
    {
        // The cached copy of the row is dropped before the update, so later reads load it again.
        cacheRow(rowData);

        return getStatementImpl().applyUpdate(this, rowData, fs, byteValues, extraData1, paramRowTypes, columnIndexes, onInsertRow1, descriptor,schemaName);
    }

    /**
     * removes the row from the cache and the underlying table.
     *
     * @param rowData the internal ID of the row
     * @throws SQLException from the underlying table
     */
    protected boolean deleteRows(int rowData, boolean existsByteValues) throws SQLException
    {
        cacheRow(rowData);

        return getStatementImpl().applyRemove(this, rowData, existsByteValues, descriptor,schemaName);
    }

    /**
     * returns the decoded value of a column in the current row of the record.
     *
     * @param fs the record to retrieve from.
     * @return the value, or null if there is no current row
     * @throws SQLException if the table has been closed
     */
    protected Object getCachedValue(FixedRecordBuffer fs, IndexedEntry d, int todoOffse, String string) throws SQLException
    {
        // Position 0 means there is no current row.
        if (getRowPosition(fs) == 0)
        {
            return null;
        }
        try
        {
            // When string mode is 2 and flag bit 1 is set, VARCHAR (12) and CHAR (1) values are
            // decoded on every call and never cached.
            if (((todoOffse & 1) != 0) && (d.getSqlType() == 12 || d.getSqlType() == 1)
                    && descriptor.stringMode == 2 )
            {
                return getStatementImpl().decodeValue(fs.data2,fs.currentRow*fs.recordSize,fs.lengths[fs.currentRow],d,todoOffse,string);
            }

            // Other values are decoded once for each buffer slot and column and then reused.
            if (fs.nullFlags[fs.currentRow][d.resultType] == false)
            {
                fs.data[fs.currentRow][d.resultType] =getStatementImpl().decodeValue(fs.data2,fs.currentRow*fs.recordSize,fs.lengths[fs.currentRow],d,todoOffse,string);
                fs.nullFlags[fs.currentRow][d.resultType] = true;
            }

            return fs.data[fs.currentRow][d.resultType];
        }
        catch (NullPointerException e)
        {
            throw SQLState.SQLException(
                    "You are trying to access a closed table " + getName(),
                    393216);
        }

    }

    /**
     * passes the event on to the underlying table.
     *
     * @param event the event
     */
    protected void prepareQuery(ResultTable event)
    {

        try
        {
            getStatementImpl().releaseBuffer(event);
        }
        catch (SQLException e)
        {
            // ignored
        }
    }

    /**
     * @param rowId the internal ID of the row.
     */
    protected void cacheRow(int rowId)
    {
        rowCache.remove(rowId);
    }

    protected void onReset()
    {
        rowCache.clear();
    }
}
