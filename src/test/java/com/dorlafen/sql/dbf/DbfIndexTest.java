package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertEquals;

import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.SqlParser;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.StorageFile;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One table per index format: the index is made by the project's index code (DBFIndex.createIndex)
 * over a few rows, more rows come through JDBC, and SELECTs whose WHERE the key covers read
 * through the index: a range gives the rows in key order (not in record order), an equality finds
 * its rows, and an UPDATE moves a key. A second connection opens the index from the files. The
 * 'R' index layout, which the project's index code does not make, is written byte by byte.
 */
public class DbfIndexTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection connect(String version) throws Exception {
        return connect(folder.getRoot(), "versionNumber", version);
    }

    /**
     * A connection to the database dir with the properties given as name, value pairs; a pair
     * whose value is null is left out, and a later pair overrides an earlier one.
     */
    static Connection connect(java.io.File dir, String... properties) throws Exception {
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        Properties props = new Properties();
        for (int i = 0; i < properties.length; i += 2)
            if (properties[i + 1] != null)
                props.setProperty(properties[i], properties[i + 1]);
        return DriverManager.getConnection("jdbc:dbf:" + dir.getPath(), props);
    }

    /** Makes an index of the table with DBFIndex.createIndex, as a CREATE INDEX would. */
    static void createIndex(java.io.File dir, String table, int type, String file, boolean compact, String tag,
            String expr) throws Exception {
        createIndex(dir, table, type, file, compact, model(tag, expr, null, 0));
    }

    /** The same with the tags of models, in one index file. */
    static void createIndex(java.io.File dir, String table, int type, String file, boolean compact,
            ColumnDescriptor... models) throws Exception {
        ConnectionSettings cfg = new ConnectionSettings(0, null, null, null);
        StorageFile f = new DiskStorageFile(dir, cfg).resolveUri(table, "dbf");
        DbfTable t = DbfTable.openTable(0, f, 3, cfg);
        try {
            t.awaitOpen(cfg);
            t.validate(3);
            DBFIndex.createIndex(false, t, table, compact, type, null, DBFIndex.DEFAULT_EXTENSIONS, (short) 5,
                    file, false, models, 0, cfg);
        } finally {
            t.release(1, -1);
        }
    }

    /** A tag: its key expression, its FOR filter or null, and its type (4 a candidate key). */
    static ColumnDescriptor model(String tag, String expr, String filter, int type) throws Exception {
        ColumnDescriptor model = new ColumnDescriptor();
        model.setIndexName(tag);
        model.stringValue = expr;
        model.value = SqlParser.parse(2, expr, 32, null);
        model.nullFlags = new boolean[] {false};
        model.type = type;
        if (filter != null) {
            model.label = filter;
            model.filter = SqlParser.parse(2, filter, 32, null);
        }
        return model;
    }

    static List<String> column(Statement st, String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        ResultSet rs = st.executeQuery(sql);
        while (rs.next())
            values.add(rs.getString(1).trim());
        rs.close();
        return values;
    }

    /** 150 names in a random order, some repeated; each row's qty is its position. */
    static List<String> names() {
        Random r = new Random(7);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 150; i++) {
            StringBuilder s = new StringBuilder().append((char) ('A' + r.nextInt(26)));
            for (int k = r.nextInt(8); k > 0; k--)
                s.append((char) ('a' + r.nextInt(26)));
            names.add(i % 25 == 24 ? names.get(i - 20) : s.toString());
        }
        return names;
    }

    static String insert(List<String> names, int from, int to) {
        StringBuilder sql = new StringBuilder("INSERT INTO people VALUES (");
        for (int i = from; i < to; i++)
            sql.append(i == from ? "" : ",").append("('").append(names.get(i)).append("',").append(i).append(")");
        return sql.append(")").toString();
    }

    /**
     * The table gets 20 rows, then the index, then 130 rows through JDBC; a range and an equality
     * on NAME read through the index, an UPDATE moves Zoe's key to the front, and a new
     * connection reads the files again.
     */
    private void checkFormat(String version, int type, String file, boolean compact) throws Exception {
        List<String> names = names();
        Connection c = connect(version);
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE people (name CHAR(10), qty NUMERIC(5,0))");
        st.executeUpdate(insert(names, 0, 20));
        createIndex(folder.getRoot(), "people", type, file, compact, "NAMES", "NAME");
        st.executeUpdate(insert(names, 20, 150));
        st.executeUpdate("INSERT INTO people VALUES ('Zoe', 150)");

        List<String> sorted = new ArrayList<String>(names);
        sorted.add("Zoe");
        Collections.sort(sorted);
        assertEquals(sorted, column(st, "SELECT name FROM people WHERE name > ' '"));
        // equal keys come in record order or the reverse, as the format keeps them
        List<String> qty = column(st, "SELECT qty FROM people WHERE name = '" + names.get(4) + "'");
        Collections.sort(qty);
        assertEquals("[24, 4]", qty.toString());

        assertEquals(1, st.executeUpdate("UPDATE people SET name = 'AAA' WHERE name = 'Zoe'"));
        c.close();
        DbfTable.clearCache();

        c = connect(version);
        st = c.createStatement();
        sorted.remove("Zoe");
        sorted.add("AAA");
        Collections.sort(sorted);
        assertEquals(sorted, column(st, "SELECT name FROM people WHERE name > ' '"));
        assertEquals("[150]", column(st, "SELECT qty FROM people WHERE name = 'AAA'").toString());
        c.close();
    }

    /**
     * The index selector (AbstractTable.updateIndexes) over the tags of one CDX file: two indexed
     * terms read one chain, the rows of both in the key order of the first tag; in a self-join each
     * cursor takes only the terms on its own columns; a term on the first field of the key
     * CITY+NAME reads the rows in the order of that key (each field at its full width, so NAME
     * sorts within one CITY), a term on the whole key (which SQL evaluates over trimmed fields)
     * every record; the tag FOR NOT DELETED() serves only while deleted records are hidden.
     */
    @Test
    public void selectorOverTags() throws Exception {
        List<String> names = names();
        Connection c = connect(null);
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE people (name CHAR(10), qty NUMERIC(5,0), city CHAR(8))");
        st.executeUpdate(insert(names, 0, 40).replace("people VALUES", "people (name, qty) VALUES"));
        st.executeUpdate("UPDATE people SET city = 'Oslo' WHERE qty < 20");
        c.close();
        createIndex(folder.getRoot(), "people", DBFIndex.TYPE_CDX, null, false, model("NAMES", "NAME", "NOT DELETED()", 0),
                model("QTYS", "QTY", null, 0), model("CN", "CITY+NAME", null, 0));
        DbfTable.clearCache();

        c = connect(null);
        st = c.createStatement();
        List<String> chain = new ArrayList<String>();
        for (int i = 21; i < 40; i++)
            if (names.get(i).compareTo("K") > 0)
                chain.add(names.get(i));
        Collections.sort(chain);
        assertEquals(chain, column(st, "SELECT name FROM people WHERE name > 'K' AND qty > 20"));
        assertEquals("[" + names.get(4) + "]", column(st, "SELECT a.name FROM people a, people b"
                + " WHERE a.name = b.name AND a.qty < 5 AND b.qty > 20").toString());
        List<String> oslo = new ArrayList<String>(names.subList(0, 20));
        Collections.sort(oslo);
        assertEquals(oslo, column(st, "SELECT name FROM people WHERE city = 'Oslo'"));
        assertEquals("[4]", column(st, "SELECT qty FROM people WHERE city+name = 'Oslo" + names.get(4) + "'").toString());
        assertEquals(1, st.executeUpdate("DELETE FROM people WHERE qty = 0"));
        assertEquals(39, column(st, "SELECT name FROM people WHERE name > ' '").size());
        c.close();
        DbfTable.clearCache();
        Properties props = new Properties();
        props.setProperty("deletesAreVisible", "true");
        c = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath(), props);
        assertEquals(40, column(c.createStatement(), "SELECT name FROM people WHERE name > ' '").size());
        c.close();
    }

    @Test
    public void cdxProductionIndex() throws Exception {
        checkFormat(null, DBFIndex.TYPE_CDX, "people", false);
    }

    @Test
    public void compactIdx() throws Exception {
        checkFormat("F5", DBFIndex.TYPE_IDX, "people_name", true);
    }

    @Test
    public void plainIdx() throws Exception {
        checkFormat("03", DBFIndex.TYPE_IDX, "people_name", false);
    }

    @Test
    public void mdxProductionIndex() throws Exception {
        checkFormat("03", DBFIndex.TYPE_MDX, "people", false);
    }

    @Test
    public void ndx() throws Exception {
        checkFormat("03", DBFIndex.TYPE_NDX, "people_name", false);
    }

    @Test
    public void ntx() throws Exception {
        checkFormat("03", DBFIndex.TYPE_NTX, "people_name", false);
    }

    /** Keys of a BIGINT expression beyond the int range, in a plain IDX and in a CDX tag. */
    @Test
    public void bigintKeys() throws Exception {
        String key = "CAST(n AS BIGINT) * 3";
        for (int type : new int[] {DBFIndex.TYPE_IDX, DBFIndex.TYPE_CDX}) {
            java.io.File dir = folder.newFolder();
            Statement st = connect(dir, "version", "30").createStatement();
            st.executeUpdate("CREATE TABLE big (n INTEGER)");
            st.executeUpdate("INSERT INTO big VALUES ((2000000000),(1),(-2000000000))");
            createIndex(dir, "big", type, "big_n", false, "N", key);
            st.executeUpdate("INSERT INTO big VALUES (1500000000)");
            assertEquals(Arrays.asList("1", "1500000000", "2000000000"), column(st, "SELECT n FROM big WHERE " + key + " > 0"));
            assertEquals(Arrays.asList("1500000000"), column(st, "SELECT n FROM big WHERE " + key + " = 4500000000"));
            st.getConnection().close();
        }
    }

    /**
     * Writes people_name.idx in the 'R' layout as DbfIndexHeader.open and DbfIndexNode.loadNode
     * read it, and names it in the CGP file: a 1024-byte header (key NAME of 10 bytes, 1024-byte
     * items, the root at item 1, 4 keys a node), then one node an item, each given as "child
     * items;name record name record ...": the key count, 5 child pointers, 4 record numbers and
     * 4 keys.
     */
    private File rIndex(String... nodes) throws Exception {
        byte[] b = new byte[1024 * (nodes.length + 1)];
        b[0] = b[512] = 'R';
        b[2] = 10;
        b[8] = 4;
        b[19] = 1;
        b[27] = 4;
        System.arraycopy("NAME".getBytes(), 0, b, 82, 4);
        for (int n = 0; n < nodes.length; n++) {
            int at = 1024 * (n + 1);
            String[] child = nodes[n].split(";")[0].split(" "), entry = nodes[n].split(";")[1].split(" ");
            b[at + 3] = (byte) (entry.length / 2);
            for (int i = 0; i < child.length; i++)
                b[at + 7 + 4 * i] = Byte.parseByte(child[i]);
            for (int i = 0; i < entry.length / 2; i++) {
                b[at + 27 + 4 * i] = Byte.parseByte(entry[2 * i + 1]);
                System.arraycopy(String.format("%-10s", entry[2 * i]).getBytes(), 0, b, at + 40 + 10 * i, 10);
            }
        }
        File file = new File(folder.getRoot(), "people_name.idx");
        Files.write(file.toPath(), b);
        OpenAPI.addIndexInfoToCGP(folder.getRoot().getPath(), "people", file.getName());
        DbfTable.clearCache();
        return file;
    }

    private void peopleNamed(String names) throws Exception {
        Connection c = connect("03");
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE people (name CHAR(10))");
        st.executeUpdate("INSERT INTO people VALUES " + names);
        c.close();
    }

    /** The names a range on NAME reads through the index, on a new connection. */
    private String rangeOnNewConnection() throws Exception {
        DbfTable.clearCache();
        Connection c = connect("03");
        try {
            return column(c.createStatement(), "SELECT name FROM people WHERE name > ' '").toString();
        } finally {
            c.close();
        }
    }

    /**
     * A hand-written 'R' index of one node of three keys, room for four: a key before the others,
     * a fifth key that splits the node, a repeat of the last key, and a key moved out of the
     * middle keep every key with its record, in the connection and in the file.
     */
    @Test
    public void rIndexInsertSplitUpdate() throws Exception {
        peopleNamed("(('Bob'), ('Kim'), ('Mia'))");
        rIndex("0;Bob 1 Kim 2 Mia 3");
        Connection c = connect("03");
        Statement st = c.createStatement();
        st.executeUpdate("INSERT INTO people VALUES ('Al')");
        assertEquals("[Bob]", column(st, "SELECT name FROM people WHERE name = 'Bob'").toString());
        st.executeUpdate("INSERT INTO people VALUES (('Zoe'), ('Zoe'))");
        assertEquals(1, st.executeUpdate("UPDATE people SET name = 'Ann' WHERE name = 'Bob'"));
        assertEquals("[Al, Ann, Kim, Mia, Zoe, Zoe]", column(st, "SELECT name FROM people WHERE name > ' '").toString());
        c.close();
        assertEquals("[Al, Ann, Kim, Mia, Zoe, Zoe]", rangeOnNewConnection());
    }

    /**
     * A hand-written 'R' index of two levels, the root Dan, Kim over the leaves Al, Eve and Zoe:
     * a range that ends inside the tree reads each key once; moving Kim away keeps its child Eve;
     * moving Al away drops its emptied leaf and keeps Dan; the next split takes the freed block,
     * the one after a new block; moving the keys of the rightmost leaf away drops it, and their
     * new key goes into the leaf left of Kim. Each step reads the same from the file.
     */
    @Test
    public void rIndexReusesFreedBlock() throws Exception {
        peopleNamed("(('Al'), ('Dan'), ('Kim'), ('Eve'), ('Zoe'))");
        File file = rIndex("2 3 4;Dan 2 Kim 3", "0;Al 1", "0;Eve 4", "0;Zoe 5");
        Connection c = connect("03");
        assertEquals("[Al, Dan, Eve]", column(c.createStatement(), "SELECT name FROM people WHERE name < 'F'").toString());
        c.close();
        String[] steps = {"UPDATE people SET name = 'Max' WHERE name = 'Kim'", "UPDATE people SET name = 'Pia' WHERE name = 'Al'",
                "INSERT INTO people VALUES (('Ray'), ('Sam'))", "INSERT INTO people VALUES (('Tom'), ('Uma'))",
                "UPDATE people SET name = 'Fay' WHERE name > 'T'"};
        String[] names = {"[Al, Dan, Eve, Max, Zoe]", "[Dan, Eve, Max, Pia, Zoe]", "[Dan, Eve, Max, Pia, Ray, Sam, Zoe]",
                "[Dan, Eve, Max, Pia, Ray, Sam, Tom, Uma, Zoe]", "[Dan, Eve, Fay, Fay, Fay, Max, Pia, Ray, Sam]"};
        int[] blocks = {5, 5, 5, 6, 6};
        for (int i = 0; i < steps.length; i++) {
            DbfTable.clearCache();
            c = connect("03");
            c.createStatement().executeUpdate(steps[i]);
            c.close();
            assertEquals(steps[i], names[i], rangeOnNewConnection());
            assertEquals(steps[i], blocks[i] * 1024, file.length());
        }
    }
}
