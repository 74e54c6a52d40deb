package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.RandomAccessStore;

import java.sql.SQLException;
import java.sql.Types;

/**
 * An index kept in its own store, the base of the temporary index files IndexFile and PageFile.
 * The key width is precision, the part widths are indices and the descending flags nullFlags
 * (the ColumnDescriptor fields); value is the key expression and filter the FOR condition.
 */
public abstract class IndexBase extends IndexColumn {

    /** The store holding the header and the pages. */
    protected RandomAccessStore index;

    /** Page size in bytes, read from the header. */
    protected int columnId;

    /** Byte that pads short keys: a blank for character keys, otherwise 0. */
    public byte padByte;

    protected IndexBase(RandomAccessStore index, boolean useHashTable) {
        super(useHashTable);
        this.index = index;
    }

    public RandomAccessStore getIndex() {
        return index;
    }

    protected int getPageSize() {
        return columnId;
    }

    /**
     * The SQL type of the key; a composite key (an array of expressions) is an ARRAY.
     */
    public int getDataType() {
        return value instanceof Object[] ? Types.ARRAY : TypeUtil.typeOf(value);
    }

    /**
     * The SQL types of the parts of a composite key.
     */
    public int[] getColumnTypes() {
        // The cast fails unless value is an array, so call this only for composite keys.
        Object[] parts = (Object[]) value;
        int[] types = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            types[i] = TypeUtil.typeOf(parts[i]);
        return types;
    }

    /** Reads the header of this index. */
    protected abstract void prepareIndex(String charset) throws SQLException;

    /** Removes the key of value for the record. */
    protected abstract boolean checkMatch(Object value, int record, String charset) throws SQLException;

    /** Adds the key of value for the record. */
    protected abstract boolean checkValue(Object value, int record, String charset) throws SQLException;

    public abstract IntList searchIndex(SqlExpression condition, byte[][] keys) throws SQLException;

    public abstract int findPosition(byte[] key) throws SQLException;

    /** Loads the sorted keys of the sorter into the empty index. */
    public abstract void setListener(ExternalSorter sorter) throws SQLException;

    /**
     * The key bytes of a value, as the sorter writes them for a bulk load (SourceCache.writeRow):
     * the sortable bytes of the key type padded to precision, part by part for a composite key.
     */
    public byte[] readBytes(Object value, String charset) throws SQLException {
        byte[] key = new byte[precision];
        if (getDataType() == Types.ARRAY) {
            int[] types = getColumnTypes();
            Object[] parts = (Object[]) value;
            int pos = 0;
            for (int i = 0; i < parts.length; i++) {
                ValueConverter.writeSortableObject(types[i], parts[i], key, pos, indices[i], padByte, charset);
                // Each part starts where the previous part's width ends, so parts lie end to end;
                // widths 4 and 6 put the second part at bytes 4 to 9.
                pos += indices[i];
            }
        } else {
            // A single key fills the whole width of precision bytes from offset 0.
            ValueConverter.writeSortableObject(getDataType(), value, key, 0, precision, padByte, charset);
        }
        return key;
    }

    /** Parses the key expression text (stringValue) into value, and the FOR text (label) into filter. */
    protected void parseIndexExpression(String charset) throws SQLException {
        Object key = SqlParser.parse(1, stringValue, 0, charset);
        // Without a FOR text there is no condition, and filter is null.
        filter = label == null ? null : SqlParser.parse(1, label, 0, charset);
        // Runs after filter is set; it stores the key and derives padByte from it.
        initTypes(key);
    }

    /** Sets the key expression, whose types the keys follow. */
    protected void initTypes(Object value) throws SQLException {
        this.value = value;
        computeValueType();
    }

    /** Derives padByte from the key expression: blanks pad character keys, zeros the others. */
    protected void computeValueType() throws SQLException {
        int type = getDataType();
        if (type == Types.ARRAY) {
            // A composite key takes its pad byte from the first part's type only, so a character
            // part after a numeric first part is padded with zeros. An empty composite key has no
            // first part and fails here.
            type = getColumnTypes()[0];
        }
        padByte = ExprFactory.isCharacterType(type) ? (byte) ' ' : 0;
    }

    /** Prepares the index for a bulk load: the cached pages, which the load rewrites, are dropped. */
    public void beginLoad() throws SQLException {
        clearCache();
    }

    /** Locks the header page of the store while keys are changed; readOnly takes a shared lock. */
    public LockHandle openScan(boolean readOnly, int lockMode) throws SQLException {
        // columnId must already hold the page size from the header, because before that it is 0
        // and the locked region is empty.
        return index.lockRegion(this, 0, getPageSize(), readOnly, lockMode);
    }
}
