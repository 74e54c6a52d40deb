/*
 * Builds, on first use, a temporary index file sized to the value this column holds, and keeps a
 * PageFile over it in inner; on every call it then copies the descriptor's settings onto that
 * PageFile. prepareFor measures the value, giving one size per element for an Object[] and one
 * size otherwise, and sums the sizes into precision. It picks a page size from that sum with
 * pageSizeFor and has writeIndexPage write the header block and first page at offset 0. Later
 * calls skip the file creation because inner is already set, but they still refresh inner and give
 * it a new IdxIndexPage.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StoreFactory;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;

import java.sql.SQLException;

class IndexRowCursor extends PreparedBase {
    protected IndexRowCursor(int type, String name, Object defaultValue,
                                 ConnectionSettings connection)
                                  throws SQLException {
        super(type, name, defaultValue, connection);
    }

    protected void prepareFor(String codes) throws SQLException {
        // Only the first call creates the file and measures the value; once inner is set, a later
        // change to the value is not re-measured, while the copies below still run each time.
        if (inner == null) {
            Object value = getValueObject();
            if (value instanceof Object[]) {
                Object[] expressions = (Object[]) value;
                typeInfo.nullFlags = new boolean[expressions.length];
                typeInfo.indices = new int[expressions.length];
                typeInfo.precision = 0;
                // Each element's encoded size goes into indices, and the sizes add up to
                // precision; for sizes 8 and 30 precision is 38, and pageSizeFor then gives 2048.
                for (int i = 0; i < expressions.length; i++) {
                    typeInfo.indices[i] = ExprFactory.sizeOf(
                            expressions[i], connection.formatOptions);
                    typeInfo.precision += typeInfo.indices[i];
                }
            } else {
                typeInfo.nullFlags = new boolean[] { false };
                typeInfo.indices = new int[] { ExprFactory.sizeOf(value,
                        connection.formatOptions) };
                typeInfo.precision = typeInfo.indices[0];
            }
            RandomAccessStore file = StoreFactory.openTemp("TIDX",
                    connection);
            // The header is written with stringValue swapped for "1"; the finally restores the
            // caller's value even when writeIndexPage throws.
            String original = typeInfo.stringValue;
            typeInfo.stringValue = "1";
            try {
                writeIndexPage(file, false, typeInfo, pageSizeFor(
                        typeInfo.precision), codes);
            } finally {
                typeInfo.stringValue = original;
            }
            inner = new PageFile(file, 0,
                    ProtocolConstants.EMPTY_BYTES, codes);
            inner.initTypes(value);
        }
        // Runs on every call: inner is given the descriptor's current fields, and the IdxIndexPage
        // is built last, after those fields are in place.
        inner.prepareIndex(codes);
        inner.stringValue = typeInfo.stringValue;
        inner.value = typeInfo.value;
        inner.filter = typeInfo.filter;
        inner.nullFlags = typeInfo.nullFlags;
        inner.indices = typeInfo.indices;
        inner.precision = typeInfo.precision;
        inner.computeValueType();
        ((PageFile ) inner).pageTable = new IdxIndexPage((PageFile) inner);
    }

    private final void writeIndexPage(RandomAccessStore file, boolean ixFlag,
                                      ColumnDescriptor t, int pageSize, String context)
                                      throws SQLException {
        // pageSize here is always 1024, 2048 or 4096, so 512 % pageSize is 512 and pageLimit
        // becomes 0 + pageSize, making the header block one page long.
        int pageLimit = 512;
        if (pageLimit % pageSize != 0)
            pageLimit = pageLimit / pageSize + pageSize;
        // build the index header
        byte[] temp = new byte[pageLimit];
        // Header layout: bytes 0-3 hold pageLimit, 4-7 hold -1, 8-11 hold pageLimit + pageSize,
        // 12-13 hold precision, 14 holds flag bits, 15 holds the constant 1, the encoded
        // stringValue starts at 16, the label at 236, and pageSize sits at 457-458.
        ByteCodec.putInt(pageLimit, temp, 0, 4);
        ByteCodec.putInt(-1, temp, 4, 4);
        ByteCodec.putInt(pageLimit + pageSize, temp, 8, 4);
        ByteCodec.putInt(t.precision, temp, 12, 2);
        // Bit 1 takes precedence: bit 4 is set only when neither ixFlag nor type bit 2 is set, and
        // prepareFor always passes ixFlag as false.
        if (ixFlag || (t.type & 2) != 0)
            temp[14] |= 1;
        else if ((t.type & 4) != 0)
            temp[14] |= 4;
        if (t.filter != null)
            temp[14] |= 8;
        temp[15] = 1;
        // The 220-byte cap keeps the string inside bytes 16-235, so it cannot run into the label
        // at 236; longer text fails with 0x22000.
        byte[] box = StringCodec
				.toBytes(t.stringValue, context);
        if (box.length > 220)
            throw SQLState.SQLException(
                                new StringBuffer().append("the length of ")
                                                  .append(t.stringValue).append(
                                                           " expression is over 220 bytes limitation.")
                                                  .toString(), 0x22000);
        ArrayUtil.copyInto(box, temp, 16);
        if (t.filter != null) {
            byte[] dot3 = StringCodec.toBytes(t.label,
                    context);
            // The label's own 220-byte cap keeps it within bytes 236-455, below the page size
            // stored at 457.
            if (dot3.length > 220)
                throw SQLState.SQLException(
                        new StringBuffer().append("the length of ")
                                .append(t.label).append(
                                        " expression is over 220 bytes limitation.").toString(),
                        0x22000);
            ArrayUtil.copyInto(dot3, temp, 236);
        }
        ByteCodec.putInt(pageSize, temp, 457, 2);
        // write header page
        byte[] _trr = new byte[pageSize];
        // The header block and one empty page of pageSize bytes are written as a pair starting at
        // offset 0, the offset the PageFile is opened at.
        IdxIndexPage.writeHeader(_trr, 3, 0, -1, -1);
        file.writePairAt(0L, temp, _trr);
    }

    /**
     * Maps the summed key width to a page size: up to 32 bytes gives 1024, 33 to 64 gives 2048,
     * anything wider gives 4096; zero or a negative width also gives 1024.
     */
    protected static int pageSizeFor(int byteCount) {
        if (byteCount <= 32)
            return 1024;
        else if (byteCount <= 64)
            return 2048;
        return 4096;
    }
}
