/*
 * Reads and writes index headers in a paged RandomAccessStore. Either one header describes a
 * single index, or a root header lists several named indexes, each with its own header. openPages
 * checks the flag byte at offset 14 to choose the layout, and prepareIndex parses each 512-byte
 * header into fields. Headers opened under a root delegate page allocation and the offset-4 slot
 * to it, and flush writes the parent's buffer before its own.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.RandomAccessStore;

import java.sql.SQLException;

public class IndexFile extends IndexBase
{

    /**
     * In-memory copy of the first 512 header bytes at pageNumber. allocatePage and setRootPage
     * edit it, and flush writes it back.
     */
    public byte buffer[];

    public int pageNumber;

    public int recordCount;

    public int index2;

    /**
     * The root header object when this header was opened as one entry of a root's list; null for a
     * root or single header.
     */
    private IndexFile parent;

    protected IndexPage tree;

    static final int NONE = -1;

    protected int payloadSize;

    protected int innerSize;

    private static final short FLAG_HIGH = 128;

    private static final short FLAG_MID = 64;

    private static final short FLAG_LOW = 32;

    /**
     * The highest of the bits 128, 64 and 32 set in the flag byte, or 0 when none is. 128 marks a
     * root header whose text area is not parsed.
     */
    private short keyFlag;

    protected int flagByte;

    protected int formatCode;

    private boolean dirty;

    private int rootPage;

    private int lastPage;

    public IndexFile getRoot()
    {
        return parent != null ? parent : this;
    }

    protected boolean checkMatch(Object obj, int i, String s)
        throws SQLException
    {
        return tree.removeKey(readBytes(obj, s), i);
    }

    protected boolean checkValue(Object obj, int i, String s)
        throws SQLException
    {
        return tree.insertRecord(readBytes(obj, s), i);
    }

    /**
     * Rounds the store size up to a multiple of i and writes one zero byte at the end of that
     * block to extend the store, e.g. size 1000 and i 512 give j 1024 and a write at 1535.
     */
    protected synchronized int allocateSpace(int i)
        throws SQLException
    {
        int j = (int)index.size();
        if(j % i != 0)
            j += i - j % i;
        index.writeByteAt(j + i - 1, 0);
        return j;
    }

    protected synchronized int allocatePage()
        throws SQLException
    {
        // Only a header without a parent allocates; the others delegate, so every index in the
        // store draws on one header's counters.
        if(parent == null)
        {
            int j = rootPage;
            // With the offset-4 slot at -1, a new block of columnId bytes is appended and its end
            // is stored at offset 8. Otherwise the page held in the slot is returned and the slot
            // is reset to -1.
            if(rootPage == -1)
            {
                j = allocateSpace(columnId);
                lastPage = j + columnId;
                ByteCodec.writeNumber(lastPage, buffer, 8, 4);
                dirty = true;
            } else
            {
                rootPage = -1;
                ByteCodec.writeNumber(rootPage, buffer, 4, 4);
                dirty = true;
            }
            return j;
        } else
        {
            return parent.allocatePage();
        }
    }

    protected synchronized void setRootPage(int i)
        throws SQLException
    {
        if(parent == null)
        {
            if(rootPage != i)
            {
                rootPage = i;
                ByteCodec.writeNumber(rootPage, buffer, 4, 4);
                dirty = true;
            }
        } else
        {
            parent.setRootPage(i);
        }
    }

    protected synchronized boolean flush()
        throws SQLException
    {
        boolean flag = false;
        if(parent != null)
            flag = parent.flush();
        if(dirty)
        {
            index.writeAt(pageNumber, buffer);
            dirty = false;
            return true;
        } else
        {
            return flag;
        }
    }

    public void setListener(ExternalSorter crosstab)
        throws SQLException
    {
        com.dorlafen.sql.IndexPage.bulkLoadFrom(tree, crosstab, precision);
        flush();
    }

    public IntList searchIndex(SqlExpression sqlexpression, byte keys[][])
        throws SQLException
    {
        IntList intlist = new IntList(5);
        tree.scan(intlist, sqlexpression, keys);
        return intlist;
    }

    public int findPosition(byte key[])
        throws SQLException
    {
        return tree.findRecordId(key);
    }

    public IndexFile(RandomAccessStore randomaccessstore, int i, IndexFile indexfile, byte nameBytes[], int j, String s)
        throws SQLException
    {
        super(randomaccessstore, true);
        pageNumber = 0;
        recordCount = 0;
        index2 = 0;
        parent = null;
        tree = null;
        flagByte = 0;
        formatCode = 0;
        dirty = false;
        rootPage = 0;
        lastPage = 0;
        pageNumber = i;
        parent = indexfile;
        // The name is set before prepareIndex runs. When no name bytes are given, it is replaced
        // afterwards by the expression text that prepareIndex decoded.
        setIndexName(nameBytes);
        index2 = j;
        prepareIndex(s);
        if(nameBytes == null)
            setIndexName(stringValue);
    }

    protected void prepareIndex(String s)
        throws SQLException
    {
        buffer = new byte[512];
        // The header layout read here is: offset 0 recordCount, 4 rootPage, 8 lastPage, 12
        // two-byte precision, 14 flag byte, 15 format code and 36 two-byte page size.
        index.readAt(pageNumber, buffer);
        recordCount = ByteCodec.readNumber(buffer, 0, 4);
        rootPage = ByteCodec.readNumber(buffer, 4, 4);
        lastPage = ByteCodec.readNumber(buffer, 8, 4);
        precision = ByteCodec.readNumber(buffer, 12, 2);
        flagByte = buffer[14];
        // Flag bit 4 wins over bit 1, and with neither the type is 1, e.g. flag 0x21 gives type 2.
        if((flagByte & 4) != 0)
            super.type = 4;
        else
        if((flagByte & 1) != 0)
            super.type = 2;
        else
            super.type = 1;
        if((flagByte & 128) != 0)
            keyFlag = 128;
        else
        if((flagByte & 64) != 0)
            keyFlag = 64;
        else
        if((flagByte & 32) != 0)
            keyFlag = 32;
        // Only a top-level header repairs its counters. A zero slot at offset 4 becomes -1, and a
        // last page of 0, or more than columnId bytes past the store's end, is reset to the store
        // size.
        if(parent == null)
        {
            if(rootPage == 0)
                rootPage = -1;
            int i = (int)index.size();
            if(lastPage == 0 || lastPage > i + columnId)
                lastPage = i;
        }
        formatCode = buffer[15];
        // Format code 5 adds bit 8 to type 1, giving 9. This matches writePage, which writes 5
        // when the column type has bit 8.
        if(formatCode == 5 && super.type == 1)
            super.type |= 8;
        columnId = ByteCodec.readNumber(buffer, 36, 2);
        if(columnId == 0)
            columnId = 512;
        payloadSize = columnId - 12;
        innerSize = columnId - 24;
        if(keyFlag != 128)
        {
            nullFlags = (new boolean[] {
                (buffer[502] & 1) != 0
            });
            indices = (new int[] {
                precision
            });
            // Text lengths are stored plus one, at 506 for the label and at 510 for the
            // expression. The text sits in the 512 bytes after the header, with the expression at
            // byte 0 and the label right after it, e.g. a 5-byte expression is stored as 6 and the
            // label starts at byte 6.
            int i1 = ByteCodec.readNumber(buffer, 506, 2);
            int k = ByteCodec.readNumber(buffer, 510, 2);
            byte exprBuffer[] = new byte[512];
            index.readAt(pageNumber + 512, exprBuffer);
            if(k > 1)
            {
                stringValue = StringCodec.decode(exprBuffer, 0, k - 1, s);
                if(i1 > 1)
                    label = StringCodec.decode(exprBuffer, k, i1 - 1, s);
            }
            parseIndexExpression(s);
        } else
        {
            initTypes("");
            nullFlags = (new boolean[] {
                false
            });
            indices = (new int[] {
                precision
            });
        }
    }

    public static IndexFile[] openPages(RandomAccessStore randomaccessstore, String s)
        throws SQLException
    {
        // Bit 128 of the flag byte selects the multi-index layout, and bit 64 or 32 a single
        // index. Otherwise the returned array holds one null entry.
        int i = randomaccessstore.readByteAt(14L);
        if((i & 128) != 0)
        {
            IndexPage indexpage = new IndexPage(new IndexFile(randomaccessstore, 0, null, null, 1, s));
            IntList intlist = indexpage.toRecordIdList();
            // Each record id becomes a header position and the matching collected bytes become the
            // index name. Every entry gets the root file as parent and a 1-based index2. An empty
            // list falls through to the single layout.
            if(intlist != null && intlist.size() > 0)
            {
                IndexFile files[] = new IndexFile[intlist.size()];
                AbstractObjectList abstractobjectlist = indexpage.toRowCollector();
                for(int j = 0; j < files.length; j++)
                {
                    byte raw[] = (byte[])abstractobjectlist.get2(j);
                    byte trimmed[] = ArrayUtil.copyRange(raw, 0, raw.length, (byte)0);
                    files[j] = new IndexFile(randomaccessstore, intlist.lookup(j), (IndexFile)indexpage.table, trimmed, j + 1, s);
                    files[j].tree = new IndexPage(files[j]);
                }

                return files;
            }
        }
        IndexFile single[] = new IndexFile[1];
        if((i & 64) != 0 || (i & 32) != 0)
        {
            single[0] = new IndexFile(randomaccessstore, 0, null, null, 1, s);
            single[0].tree = new IndexPage(single[0]);
        }
        return single;
    }

    public static final void createPages(RandomAccessStore randomaccessstore, boolean flag, ColumnDescriptor columns[], String s)
        throws SQLException
    {
        ColumnDescriptor column = new ColumnDescriptor();
        column.precision = 10;
        // Root keys are always column.precision, 10 bytes, long. i becomes the widest column
        // precision and only selects the page size.
        int i = column.precision;
        for(int j = 0; j < columns.length; j++)
            if(i < columns[j].precision)
                i = columns[j].precision;

        int k = pageSizeFor(i);
        int l = 1024;
        if(l % k != 0)
            l = l / k + k;
        writePage(0, randomaccessstore, flag, column, true, l, k, s);
        IndexPage indexpage = new IndexPage(new IndexFile(randomaccessstore, 0, null, null, 1, s));
        byte key[] = new byte[column.precision];
        for(int i1 = 0; i1 < columns.length; i1++)
        {
            byte tagName[] = ValueConverter.toBytes(columns[i1].getStringValue(s), s);
            int k1 = tagName.length <= column.precision ? tagName.length : column.precision;
            for(int j1 = 0; j1 < k1; j1++)
                key[j1] = tagName[j1];

            for(int i2 = k1; i2 < column.precision; i2++)
                key[i2] = 0;

            // Each index takes a header of l bytes plus a first page of k bytes in slot i1 + 1
            // after the root, e.g. l and k of 1024 give positions 2048, 4096 and so on.
            int j2 = (l + k) * (i1 + 1);
            writePage(j2, randomaccessstore, flag, columns[i1], false, j2 + l, k, s);
            indexpage.insertRecord(key, j2);
        }

        indexpage.flushDirty();
    }

    protected static final void writePage(int i, RandomAccessStore randomaccessstore, boolean flag, ColumnDescriptor column, boolean isRoot, int j, int k, String s)
        throws SQLException
    {
        int l = 1024;
        if(l % k != 0)
            l = l / k + k;
        byte header[] = new byte[l];
        ByteCodec.writeNumber(j, header, 0, 4);
        ByteCodec.writeNumber(0, header, 4, 4);
        ByteCodec.writeNumber(0, header, 8, 4);
        ByteCodec.writeNumber(column.precision, header, 12, 2);
        if(isRoot)
        {
            // For a root header, flag byte 0xE0 sets bits 128, 64 and 32, and each stored text
            // length is 1, meaning empty.
            header[14] = -32;
            header[15] = 1;
            ByteCodec.writeNumber(k, header, 36, 2);
            header[504] = 1;
            header[506] = 1;
            header[510] = 1;
        } else
        {
            // For an index header, bit 32 is always set and 64 is added when it is not at offset
            // 0. Then bit 1 or 4 is added as prepareIndex reads them back, and 8 when a filter
            // exists.
            header[14] = 32;
            if(i != 0)
                header[14] |= 0x40;
            if(flag || (column.type & 2) != 0)
                header[14] |= 1;
            else
            if((column.type & 4) != 0)
                header[14] |= 4;
            if(column.filter != null)
                header[14] |= 8;
            header[15] = 2;
            if((column.type & 8) != 0)
                header[15] = 5;
            ByteCodec.writeNumber(k, header, 36, 2);
            if(column.nullFlags[0])
                header[502] |= 1;
            byte exprBytes[] = StringCodec.encode(column.stringValue, s);
            // The expression and label share the text area after the header. The label must fit in
            // 511 bytes minus the expression length plus one.
            if(exprBytes.length > 511)
                throw SQLState.SQLException("the length of " + column.stringValue + " expression is over 511 bytes limitation.", 139264);
            int i1 = exprBytes.length + 1;
            ByteCodec.writeNumber(i1, header, 510, 2);
            ByteCodec.writeNumber(i1, header, 504, 2);
            ArrayUtil.copyInto(exprBytes, header, 512);
            if(column.filter != null)
            {
                byte labelBytes[] = StringCodec.encode(column.label, s);
                if(labelBytes.length > 511 - i1)
                    throw SQLState.SQLException("the length of " + column.stringValue + " for " + column.label + " expression is over " + 510 + " bytes limitation.", 139264);
                ArrayUtil.copyInto(labelBytes, header, 512 + i1);
                ByteCodec.writeNumber(labelBytes.length + 1, header, 506, 2);
            } else
            {
                ByteCodec.writeNumber(1, header, 506, 2);
            }
        }
        byte firstPage[] = new byte[k];
        com.dorlafen.sql.IndexPage.initHeader(firstPage, 3, 0, k - 24, -1, -1, com.dorlafen.sql.IndexPage.bitLength(column.precision), 3);
        randomaccessstore.writePairAt(i, header, firstPage);
    }

    protected static int pageSizeFor(int i)
    {
        // Page size follows the longest key: up to 64 bytes gives 1024, up to 128 gives 2048, and
        // more gives 4096.
        if(i <= 64)
            return 1024;
        return i > 128 ? 4096 : 2048;
    }
}
