package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.sql.common.ColumnRef;

/**
 * The table cursor (AbstractTableCursor over CursorResultSet) on a table larger than its row buffer:
 * moves inside a loaded page and across pages both ways, bookmarks, and writes in the middle of a
 * scan that leave the scan going on and later scans seeing them.
 */
public class TableCursorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** dBase III table ITEMS with one field NAME C(8) and records R1..R10, R6 deleted. */
    private void writeTable() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = new byte[32];
        head[0] = 0x03;
        head[1] = 120;
        head[2] = 1;
        head[3] = 1;
        // The record count matches the ten records the loop writes.
        head[4] = 10;
        // The header length 65 is the 32-byte header, one 32-byte field descriptor and the 0x0D
        // end byte. The record length 9 is the deletion flag plus the 8 characters of NAME.
        head[8] = 65;
        head[10] = 9;
        out.write(head, 0, 32);
        byte[] field = new byte[32];
        System.arraycopy("NAME".getBytes(), 0, field, 0, 4);
        field[11] = 'C';
        field[16] = 8;
        out.write(field, 0, 32);
        out.write(0x0D);
        for (int i = 1; i <= 10; i++) {
            // A leading * marks record 6 deleted and a space keeps the others. The name is padded
            // to 8 characters, so R10 fits.
            String rec = (i == 6 ? "*" : " ") + ("R" + i + "        ").substring(0, 8);
            out.write(rec.getBytes(), 0, 9);
        }
        // This end-of-file byte follows the last record.
        out.write(0x1A);
        FileOutputStream fos = new FileOutputStream(new File(folder.getRoot(), "items.dbf"));
        fos.write(out.toByteArray());
        fos.close();
    }

    private static String name(AbstractTableCursor t, ColumnMetaData name) throws Exception {
        // Values come back padded to the field width of 8, hence the trim.
        return ((String) t.getValue(name, 0, null)).trim();
    }

    /** The visible names from before the first row to the end, moving by one row. */
    private static List<String> scan(AbstractTableCursor t, ColumnMetaData name) throws Exception {
        List<String> names = new ArrayList<String>();
        t.beforeFirst();
        while (t.fetch(1)) {
            if (!t.isDeleted())
                names.add(name(t, name));
        }
        return names;
    }

    @Test
    public void movesBookmarksAndWritesAcrossPages() throws Exception {
        writeTable();
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        AbstractConnection conn = (AbstractConnection) DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        // Three records a buffer page, so the ten records take four pages.
        AbstractTableCursor t = conn.openUpdatableTable(76, new ColumnRef("items"), 3, 3, false);
        try {
            ColumnMetaData name = t.findColumn("name");
            assertNull(t.findColumn("nothere"));
            assertEquals(1, t.getColumnCount());
            assertEquals(10, t.getRowCount(false));
            assertEquals("[R1, R2, R3, R4, R5, R7, R8, R9, R10]", scan(t, name).toString());
            // After the last row, the position is one past the row count: 11.
            assertEquals(11, t.getRowPosition());

            // Backwards from after the last row, through every page.
            List<String> back = new ArrayList<String>();
            t.afterLast();
            // This loop doesn't test isDeleted, so R6 is expected here.
            while (t.fetch(-1))
                back.add(name(t, name));
            assertEquals("[R10, R9, R8, R7, R6, R5, R4, R3, R2, R1]", back.toString());
            assertEquals(0, t.getRowPosition());

            // Jumps inside a page and into other ones; a bookmark leads back to its row.
            assertTrue(t.fetch(5));
            assertEquals("R5", name(t, name));
            // The raw bytes of the current row serve as its bookmark.
            byte[] bookmark = t.getRawBytes();
            assertTrue(t.fetch(-3));
            assertEquals("R2", name(t, name));
            // 20 rows on from R2 is past the end.
            assertFalse(t.fetch(20));
            assertTrue(t.seek(bookmark));
            assertEquals(5, t.getRowPosition());
            assertEquals("R5", name(t, name));

            // An update and a delete in the middle of a scan; the scan goes on with the next row.
            List<String> seen = new ArrayList<String>();
            t.beforeFirst();
            while (t.fetch(1)) {
                String v = name(t, name);
                seen.add(v);
                // v is read before the update, so seen holds R3, not X3.
                if (v.equals("R3"))
                    assertTrue(t.evalWith(null, new Object[] {"X3"}, null, new int[] {0}, true));
                else if (v.equals("R8"))
                    assertTrue(t.evalBool(false));
            }
            // This loop keeps deleted rows too, so R6 and R8 are still listed.
            assertEquals("[R1, R2, R3, R4, R5, R6, R7, R8, R9, R10]", seen.toString());
            // An insert goes after the last record and hands back its row number.
            assertArrayEquals(ByteCodec.toBytes(11), t.encodeParams(new int[] {0}, new Object[] {"NEW"}, null));
            assertEquals(11, t.getRowCount(true));
            // X3 replaces R3 and R8 is gone, so a later scan sees the writes made during the
            // earlier one.
            assertEquals("[R1, R2, X3, R4, R5, R7, R9, R10, NEW]", scan(t, name).toString());
        } finally {
            // The cursor is released before its connection is closed.
            SqlExecutor.release(t, -1);
            conn.close();
        }
    }
}
