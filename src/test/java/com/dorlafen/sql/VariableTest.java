package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * Session variables: SET, DECLARE, SELECT ... INTO and the FoxPro memory-variable file the
 * memoryFile property loads; SQL reads a variable by its name where no column has that name.
 */
public class VariableTest extends TableFixture {

    /** The values of the first row. */
    private Object[] row(String sql) throws SQLException {
        // Only the first row is read; a query that returns no rows fails the assertTrue.
        ResultSet rs = stmt.executeQuery(sql);
        assertTrue(rs.next());
        Object[] values = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rs.getObject(i + 1);
        }
        rs.close();
        return values;
    }

    @Test
    public void setDeclareAndSelectInto() throws Exception {
        assertEquals(0, stmt.executeUpdate("SET @x = 2"));
        // t has no column named @x, so @x reads the session variable set above.
        assertEquals("b", ((String) row("SELECT c FROM t WHERE n = @x")[0]).trim());
        // The right side sees the old @x, so @x goes from 2 to 3.
        stmt.executeUpdate("SET @x = @x + 1, @y = 'hi'");
        assertEquals("3 hi", row("SELECT @x, @y")[0] + " " + row("SELECT @x, @y")[1]);

        // a declared variable keeps its type
        stmt.executeUpdate("DECLARE z, w INT DEFAULT '7'");
        // Both z and w are declared INT, so the text default '7' reads back as Integer 7; w names
        // no column of t.
        assertEquals(Integer.valueOf(7), row("SELECT w FROM t WHERE n = 1")[0]);
        // A String bound with setString is converted to z's declared INT type as well.
        PreparedStatement set = conn.prepareStatement("SET z = ?");
        set.setString(1, "8");
        set.executeUpdate();
        assertEquals(Integer.valueOf(8), row("SELECT z")[0]);

        // INTO stores the first row
        Object[] result = row("SELECT MAX(n), MIN(c) INTO mx, mn FROM t");
        // The SELECT still returns its row while INTO stores MAX(n) = 3 in mx and MIN(c) = 'a' in
        // mn.
        assertEquals("3 a", ((Number) result[0]).intValue() + " " + ((String) result[1]).trim());
        // mx and mn now serve as variables in a WHERE.
        assertEquals("c", ((String) row("SELECT c FROM t WHERE n = mx AND mn = 'a'")[0]).trim());
        try {
            stmt.executeQuery("SELECT c INTO a, b FROM t");
            fail("an INTO list longer than the select list");
        } catch (SQLException e) {
            assertTrue(e.getMessage().indexOf("INTO variable list must correspond to select list") >= 0);
        }
    }

    /**
     * The name must be ASCII and at most 11 characters so it stays clear of the type byte at
     * offset 11. Only the low byte of length is kept, so a length above 255 wraps.
     */
    private static void memHeader(OutputStream out, String name, char type, int length) throws IOException {
        byte[] header = new byte[32];
        System.arraycopy(name.getBytes("US-ASCII"), 0, header, 0, name.length());
        header[11] = (byte) (type | 0x80);
        header[16] = (byte) length;
        out.write(header);
    }

    /**
     * Lowest byte first; OutputStream.write keeps only the low 8 bits of each shifted value.
     */
    private static void memDouble(OutputStream out, double value) throws IOException {
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++) {
            out.write((int) (bits >>> (8 * i)));
        }
    }

    /**
     * A .MEM file as FoxPro writes it: per variable a 32-byte header (the name, zero-padded to 11
     * bytes; the type letter with its high bit set; at offset 16 the length, for C the text with
     * its closing zero) and the value (C text, N a little-endian double, D the Julian day as a
     * double, L one byte), then an end byte 0x1A.
     */
    @Test
    public void memoryFile() throws Exception {
        OutputStream out = new FileOutputStream(new File(folder.getRoot(), "vars.mem"));
        memHeader(out, "M_NAME", 'C', 6);
        out.write("Smith\0".getBytes("US-ASCII"));
        memHeader(out, "M_COUNT", 'N', 10);
        memDouble(out, 42.5);
        memHeader(out, "M_DAY", 'D', 8);
        // Julian day 2451545 is 2000-01-01, which the assertion below expects.
        memDouble(out, 2451545);
        memHeader(out, "M_OK", 'L', 1);
        out.write(1);
        out.write(0x1a);
        out.close();
        Properties properties = new Properties();
        properties.setProperty("memoryFile", "vars.mem");
        // memoryFile is a connection property, so a new connection is needed to load the file.
        reconnect(properties);
        // The names match case-insensitively. m_count is 42.5, so n * 14.5 > 42.5 holds only for n
        // = 3 (43.5), which is the row with c = 'c'.
        Object[] values = row("SELECT m_name, m_count, m_day, m_ok, c FROM t WHERE n * 14.5 > m_count");
        assertEquals("Smith", values[0]);
        assertEquals(42.5, ((Number) values[1]).doubleValue(), 0);
        assertEquals(Date.valueOf("2000-01-01"), values[2]);
        assertEquals(Boolean.TRUE, values[3]);
        assertEquals("c", ((String) values[4]).trim());
    }
}
