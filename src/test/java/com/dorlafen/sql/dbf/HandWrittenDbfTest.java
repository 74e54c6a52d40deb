package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.StorageFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DBF files as other programs write them: a dBase III file put together byte by byte is read and
 * appended to through JDBC, and the files CREATE TABLE makes for each version number are checked
 * byte by byte and read back.
 */
public class HandWrittenDbfTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection connect(String property, String value) throws Exception {
        return DbfIndexTest.connect(folder.getRoot(), property, value);
    }

    private static void field(ByteArrayOutputStream out, String name, char type, int length, int decimals) {
        byte[] d = new byte[32];
        System.arraycopy(name.getBytes(), 0, d, 0, name.length());
        d[11] = (byte) type;
        d[16] = (byte) length;
        d[17] = (byte) decimals;
        out.write(d, 0, 32);
    }

    /**
     * dBase III in code page 1252: NAME C(10), QTY N(5,0), BORN D; three records, the second one
     * deleted; byte 0x80 of the third name is the euro sign in that code page.
     */
    private File writeDbaseIII() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = new byte[32];
        head[0] = 0x03;
        head[1] = 124;
        head[2] = 5;
        head[3] = 6;
        head[4] = 3;
        head[8] = (byte) 129;
        head[10] = 24;
        // Language driver 0x03: code page 1252.
        head[29] = 0x03;
        out.write(head, 0, 32);
        field(out, "NAME", 'C', 10, 0);
        field(out, "QTY", 'N', 5, 0);
        field(out, "BORN", 'D', 8, 0);
        out.write(0x0D);
        String records = record(' ', "Apple", "12", "20010203") + record('*', "Gone", "99", "19990101")
                + record(' ', "Pear\u0080", "-7", "        ");
        out.write(records.getBytes("ISO-8859-1"), 0, records.length());
        out.write(0x1A);
        File file = new File(folder.getRoot(), "items.dbf");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(out.toByteArray());
        fos.close();
        return file;
    }

    /** A record of the dBase III table: delete flag, NAME left-aligned, QTY right-aligned, BORN. */
    private static String record(char flag, String name, String qty, String born) {
        return flag + (name + "          ").substring(0, 10) + ("     " + qty).substring(qty.length()) + born;
    }

    private static byte[] read(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        byte[] b = new byte[(int) raf.length()];
        raf.readFully(b);
        raf.close();
        return b;
    }

    @Test
    public void handWrittenDbaseIII() throws Exception {
        File file = writeDbaseIII();
        Connection conn = connect(null, null);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM items");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(3, md.getColumnCount());
        assertEquals("QTY", md.getColumnName(2).toUpperCase());
        assertEquals(Types.NUMERIC, md.getColumnType(2));
        assertEquals(Types.DATE, md.getColumnType(3));
        assertTrue(rs.next());
        assertEquals("Apple", rs.getString(1));
        assertEquals(new BigDecimal("12"), rs.getBigDecimal(2));
        assertEquals(Date.valueOf("2001-02-03"), rs.getDate(3));
        assertTrue(rs.next());
        assertEquals("Pear\u20AC", rs.getString("name"));
        assertEquals(-7, rs.getInt("qty"));
        assertNull(rs.getDate("born"));
        assertFalse(rs.next());
        rs.close();

        // An appended record goes after the last one, in the same layout, and the count grows.
        assertEquals(1, stmt.executeUpdate("INSERT INTO items VALUES ('Plum', 3, {d '2020-01-02'})"));
        conn.close();
        byte[] b = read(file);
        assertEquals(0x03, b[0]);
        assertEquals(4, b[4]);
        assertEquals(record(' ', "Plum", "3", "20200102"), new String(b, 129 + 3 * 24, 24, "ISO-8859-1"));
        assertEquals(0x1A, b[129 + 4 * 24]);

        // With deletesAreVisible the deleted record is listed too.
        conn = connect("deletesAreVisible", "true");
        rs = conn.createStatement().executeQuery("SELECT name FROM items");
        int rows = 0;
        while (rs.next())
            rows++;
        assertEquals(4, rows);
        conn.close();
    }

    /**
     * CREATE TABLE with each version number: the version byte (with a memo: 0x83 dBase III, 0x8C
     * dBase 7), the memo file kind, the descriptor layout, and the values read back.
     */
    @Test
    public void createdVersionsReadBack() throws Exception {
        check("03", 0x83, "dbt", 32, 32 + 4 * 32 + 1);
        check("F5", 0xF5, "fpt", 32, 32 + 4 * 32 + 1);
        // Visual FoxPro adds _NullFlags and the 263-byte backlink.
        check("30", 0x30, "fpt", 32, 32 + 5 * 32 + 1 + 263);
        check("DB2K", 0x8C, "dbt", 68, 68 + 4 * 48 + 1);
        // Clipper with SIx keeps its memos in an .smt file.
        check("E5", 0xE5, "smt", 32, 32 + 4 * 32 + 1);
    }

    private void check(String versionNumber, int versionByte, String memoExtension, int firstField, int headerLength)
            throws Exception {
        String table = "t" + versionNumber;
        Connection conn = connect("versionNumber", versionNumber);
        Statement stmt = conn.createStatement();
        assertEquals(1, stmt.executeUpdate("CREATE TABLE " + table + " (c CHAR(5), n NUMERIC(6,2), d DATE, m MEMO)"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO " + table + " VALUES ('abc', 12.5, {d '2024-02-29'}, 'memo text')"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO " + table + " (c) VALUES ('xyz')"));
        ResultSet rs = stmt.executeQuery("SELECT c, n, d, m FROM " + table);
        assertTrue(rs.next());
        assertEquals("abc", rs.getString(1));
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(2));
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate(3));
        assertEquals("memo text", rs.getString(4));
        assertTrue(rs.next());
        assertEquals("xyz", rs.getString(1));
        assertNull(rs.getBigDecimal(2));
        assertNull(rs.getDate(3));
        assertNull(rs.getString(4));
        assertFalse(rs.next());
        conn.close();

        byte[] b = read(new File(folder.getRoot(), table + ".dbf"));
        assertEquals(versionNumber, versionByte, b[0] & 0xFF);
        assertEquals(versionNumber, 2, b[4]);
        assertEquals(versionNumber, headerLength, (b[8] & 0xFF) + ((b[9] & 0xFF) << 8));
        // N(6,2) takes 7 bytes; the memo block number 4 bytes in Visual FoxPro, else 10 digits.
        assertEquals(versionNumber, 1 + 5 + 7 + 8 + (versionByte == 0x30 ? 4 + 1 : 10),
                (b[10] & 0xFF) + ((b[11] & 0xFF) << 8));
        assertEquals(versionNumber, "C", new String(b, firstField, 1, "ISO-8859-1"));
        assertEquals(versionNumber, 'N', b[firstField + (firstField == 68 ? 48 + 32 : 32 + 11)]);
        assertEquals(versionNumber, 0x0D, b[headerLength - 1 - (versionByte == 0x30 ? 263 : 0)]);
        assertTrue(versionNumber, new File(folder.getRoot(), table + "." + memoExtension).isFile());
    }

    /**
     * An .fpt that SIx wrote ("SIxMemo" at byte 8): its blocks hold a 2-byte type and the length
     * before the text, which is read back, and new memos are written and read in that layout.
     */
    @Test
    public void sixMemoBlocks() throws Exception {
        Connection conn = connect("versionNumber", "F5");
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("CREATE TABLE sx (m MEMO)");
        stmt.executeUpdate("INSERT INTO sx VALUES ('placeholder')");
        conn.close();
        DbfTable.clearCache();

        byte[] dbf = read(new File(folder.getRoot(), "sx.dbf"));
        int record = (dbf[8] & 0xFF) + ((dbf[9] & 0xFF) << 8);
        int block = Integer.parseInt(new String(dbf, record + 1, 10, "ISO-8859-1").trim());
        RandomAccessFile fpt = new RandomAccessFile(new File(folder.getRoot(), "sx.fpt"), "rw");
        fpt.seek(6);
        long pos = (long) block * fpt.readUnsignedShort();
        fpt.seek(8);
        fpt.write("SIxMemo".getBytes("ISO-8859-1"));
        fpt.seek(pos);
        fpt.writeShort(1);
        fpt.writeInt(8);
        fpt.write("SIx text".getBytes("ISO-8859-1"));
        fpt.close();

        conn = connect("versionNumber", "F5");
        stmt = conn.createStatement();
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 700)
            longText.append("memo ").append(longText.length());
        stmt.executeUpdate("INSERT INTO sx VALUES ('" + longText + "')");
        ResultSet rs = stmt.executeQuery("SELECT m FROM sx");
        assertTrue(rs.next());
        assertEquals("SIx text", rs.getString(1));
        assertTrue(rs.next());
        assertEquals(longText.toString(), rs.getString(1));
        rs.close();
        conn.close();
    }

    /** A table of version F5 with a memo column, its .fpt made a FlexFile ("FlexFile3" at byte 512). */
    private Connection flexFile(String table) throws Exception {
        Connection conn = connect("versionNumber", "F5");
        conn.createStatement().executeUpdate("CREATE TABLE " + table + " (m MEMO)");
        conn.close();
        DbfTable.clearCache();
        RandomAccessFile fpt = new RandomAccessFile(new File(folder.getRoot(), table + ".fpt"), "rw");
        fpt.setLength(1024);
        fpt.seek(512);
        fpt.write("FlexFile3\003".getBytes("ISO-8859-1"));
        fpt.close();
        return connect("versionNumber", "F5");
    }

    /** A FlexFile memo keeps an array with the type of each element, a date among them. */
    @Test
    public void flexFileArray() throws Exception {
        Connection conn = flexFile("fa");
        PreparedStatement ps = conn.prepareStatement("INSERT INTO fa VALUES (?)");
        ps.setObject(1, new Object[] {Date.valueOf("2024-02-29"), "x", 5});
        ps.executeUpdate();
        ResultSet rs = conn.createStatement().executeQuery("SELECT m FROM fa");
        assertTrue(rs.next());
        assertEquals("[2024-02-29, x, 5]", Arrays.toString((Object[]) rs.getObject(1)));
        conn.close();
    }

    /** A FlexFile memo keeps true and false as their own block types. */
    @Test
    public void flexFileBoolean() throws Exception {
        Connection conn = flexFile("fb");
        PreparedStatement ps = conn.prepareStatement("INSERT INTO fb VALUES (?)");
        ps.setObject(1, Boolean.TRUE);
        ps.executeUpdate();
        ps.setObject(1, Boolean.FALSE);
        ps.executeUpdate();
        ResultSet rs = conn.createStatement().executeQuery("SELECT m FROM fb");
        assertTrue(rs.next());
        assertEquals(Boolean.TRUE, rs.getObject(1));
        assertTrue(rs.next());
        assertEquals(Boolean.FALSE, rs.getObject(1));
        conn.close();
    }

    /**
     * A dBase 7 table whose version byte is 0x04 though it has a memo: its .dbt has the dBase 7
     * header, block size 1024 at byte 20, as with 0x8C.
     */
    @Test
    public void dbase7MemoUnderVersion04() throws Exception {
        Connection conn = DbfIndexTest.connect(folder.getRoot(), "versionNumber", "DB2K", "blockSize", "1024");
        conn.createStatement().executeUpdate("CREATE TABLE d7 (m MEMO)");
        conn.createStatement().executeUpdate("INSERT INTO d7 VALUES ('dBase 7 text')");
        conn.close();
        DbfTable.clearCache();
        RandomAccessFile dbf = new RandomAccessFile(new File(folder.getRoot(), "d7.dbf"), "rw");
        dbf.write(0x04);
        dbf.close();
        conn = connect(null, null);
        ResultSet rs = conn.createStatement().executeQuery("SELECT m FROM d7");
        assertTrue(rs.next());
        assertEquals("dBase 7 text", rs.getString(1));
        conn.close();
    }

    /** An .smt memo file emptied by flushBlocks keeps its block count as the reader takes it. */
    @Test
    public void smtFlushBlocks() throws Exception {
        Connection conn = connect("versionNumber", "E5");
        conn.createStatement().executeUpdate("CREATE TABLE sf (m MEMO)");
        conn.close();
        DbfTable.clearCache();
        ConnectionSettings cfg = new ConnectionSettings(0, null, null, null);
        StorageFile smt = new DiskStorageFile(folder.getRoot(), cfg).resolveUri("sf", "smt");
        smt.setFlags(4);
        DbfMemoFile memo = new DbfMemoFile(0xE5, false, smt, 3, 0, cfg);
        memo.flushBlocks();
        memo.close();
        conn = connect("versionNumber", "E5");
        conn.createStatement().executeUpdate("INSERT INTO sf VALUES ('after flush')");
        ResultSet rs = conn.createStatement().executeQuery("SELECT m FROM sf");
        assertTrue(rs.next());
        assertEquals("after flush", rs.getString(1));
        conn.close();
    }

    /**
     * Another program appends to t.dbf while a connection has it open: an update and a delete
     * through an updatable result set and an update committed later keep the record count the
     * file has, and the next autoincrement value follows the one the other program stored.
     */
    @Test
    public void anotherProgramAppends() throws Exception {
        Connection conn = connect(null, null);
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("CREATE TABLE t (id INTEGER AUTO_INCREMENT, name CHAR(10))");
        stmt.executeUpdate("INSERT INTO t (name) VALUES (('a'), ('b'))");
        ResultSet rs = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)
                .executeQuery("SELECT name FROM t");
        assertTrue(rs.next());
        otherProgramAppends(3, "c");
        rs.updateString(1, "x");
        rs.updateRow();
        assertTrue(rs.next());
        otherProgramAppends(4, "d");
        rs.deleteRow();
        rs.close();
        conn.setAutoCommit(false);
        stmt.executeUpdate("UPDATE t SET name = 'y' WHERE name = 'x'");
        otherProgramAppends(5, "e");
        conn.commit();
        conn.setAutoCommit(true);
        stmt.executeUpdate("INSERT INTO t (name) VALUES ('f')");
        rs = stmt.executeQuery("SELECT id, name FROM t");
        StringBuilder rows = new StringBuilder();
        while (rs.next())
            rows.append(rs.getInt(1)).append(rs.getString(2).trim()).append(' ');
        assertEquals("1y 3c 4d 5e 6f ", rows.toString());
        conn.close();
    }

    /** Appends the record id, name to t.dbf, its count and next autoincrement value as the program does. */
    private void otherProgramAppends(int id, String name) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(new File(folder.getRoot(), "t.dbf"), "rw");
        byte[] head = new byte[12];
        raf.readFully(head);
        byte[] rec = new byte[16];
        rec[0] = ' ';
        rec[1] = (byte) id;
        System.arraycopy(String.format("%-10s", name).getBytes(), 0, rec, 5, 10);
        raf.seek((head[8] & 0xFF | head[9] << 8) + head[4] * 16L);
        raf.write(rec);
        raf.write(0x1A);
        raf.seek(4);
        raf.write(head[4] + 1);
        raf.seek(32 + 19);
        raf.write(id + 1);
        raf.close();
    }
}
