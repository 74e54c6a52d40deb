/*
 * Holds the metadata of one DBF table column and maps between DBF field type codes and SQL type
 * codes in both directions. Each instance wraps the DbfColumn that defines the column, and copies
 * share that DbfColumn reference. isBinaryType and toSqlType read an existing field's code
 * together with the code page, the version flag and the coded flag. configureColumn goes the other
 * way when a table is defined: it first normalizes the requested ColumnDef type, then chooses the
 * field type code, width and storage flags, and finally stores the definition and the encoded
 * upper-case name on the DbfColumn.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.ColumnMetaData;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.IndexedEntry;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.TypeUtil;

import java.sql.SQLException;

final class DbfColumnInfo extends IndexedEntry {
    /**
     * Shared with the table definition rather than copied; copyFrom hands the same reference to
     * clones, and getDisplaySize reads its hasIndex flag.
     */
    transient DbfColumn tableDef;
    /** A column of an index key: a CHAR field is read at its full width. */
    boolean fullWidth;

    protected DbfColumnInfo(Cursor cursor, int i, ColumnRef columnRef, DbfColumn tableDef, String s) {
        // The raw string s is decoded through the column's own DbfColumn, and the record length is
        // passed on, before any index key is set.
        super(cursor, i, columnRef, tableDef.recordLength, tableDef.decode(s), tableDef, s);
        this.tableDef = tableDef;
        // Only columns whose definition carries index bytes get an index key, built from those
        // bytes and s.
        if (tableDef.indexBytes != null)
            setIndexKey(StringCodec.convertBytes(tableDef.indexBytes, s));
    }

    private DbfColumnInfo() {
    }

    public Object clone() {
        // The private empty constructor skips the decoding done by the public one; copyFrom then
        // fills every field.
        DbfColumnInfo dbfColumnInfo = new DbfColumnInfo();
        dbfColumnInfo.copyFrom(this);
        return dbfColumnInfo;
    }

    public void copyFrom(ColumnMetaData columnMetaData) {
        super.copyFrom(columnMetaData);
        // The cast requires another DbfColumnInfo; any other ColumnMetaData throws
        // ClassCastException after the superclass copy has already run.
        tableDef = ((DbfColumnInfo) columnMetaData).tableDef;
        fullWidth = ((DbfColumnInfo) columnMetaData).fullWidth;
    }

    protected final static boolean isBinaryType(byte jrType, boolean codedJazz, short s, int i) {
        // Codes 77, 71, 80, 48 and 87 are always binary; 66 only with the coded flag or s == 139,
        // and 86 only when i > 4 and s != 50. For example, 66 with s = 0 and the flag off is not
        // binary.
        return jrType == 77 || jrType == 71 || jrType == 80 || jrType == 48 || jrType == 87 || jrType == 66 && (codedJazz || s == 139) || jrType == 86 && i > 4 && s != 50;
    }

    protected final static int toSqlType(byte dataType, boolean v8DBase, short codePage) {
        int i;
        switch (dataType) {
        case 67:
        case 99:
            // Code page 50 changes the result for 67/99 (1 instead of 12) and for 86 (12 instead
            // of -1).
            switch (codePage) {
            default:
                i = 12;
                break;
            case 50:
                i = 1;
                break;
            }
            break;
        case 86:
            switch (codePage) {
            default:
                i = -1;
                break;
            case 50:
                i = 12;
                break;
            }
            break;
        case 66:
            // Matches isBinaryType: with code page 139 or the version flag, code 66 maps to binary
            // -4; otherwise it maps to 8.
            i = !v8DBase && codePage != 139 ? 8 : -4;
            break;
        case 70:
        case 78:
        case 102:
        case 110:
            i = 2;
            break;
        case 89:
            i = 1112;
            break;
        case 49:
            i = -3;
            break;
        case 50:
            i = -2;
            break;
        case 71:
            i = 2000;
            break;
        case 81:
            i = -3;
            break;
        case 76:
        case 108:
            i = -7;
            break;
        case 68:
        case 100:
            i = 91;
            break;
        case 84:
        case 64:
            i = 93;
            break;
        case 77:
            i = -1;
            break;
        case 87:
            i = 2004;
            break;
        case 80:
            i = 1113;
            break;
        case 48:
            i = -4;
            break;
        case 43:
        case 73:
            i = 4;
            break;
        case 79:
            i = 8;
            break;
        default:
            // An unknown code yields -80298029, the same value DbfIndexHeader uses to mean that a
            // key type is not set yet.
            i = -80298029;
        }
        return i;
    }

    protected static void configureColumn(DbfColumn dbfColumn, ColumnDef columnDef, boolean v8DBase, boolean codedJazz, boolean flagsUnique, String s) throws SQLException {
        // Type 1111 is accepted only with the label Currency or Graphics, which turns it into 1112
        // or 1113; any other label fails.
        if (columnDef.getType() == 1111) {
            if ("Currency".equalsIgnoreCase(columnDef.getLabel())) {
                columnDef.setType(1112);
            } else if ("Graphics".equalsIgnoreCase(columnDef.getLabel())) {
                columnDef.setType(1113);
            } else {
                throw SQLState.SQLException("DBF driver don't know the SQL type " + columnDef.getLabel() + " of " + columnDef.getColumnName(), 139264);
            }
        } else if ((columnDef.getType() == 2 || columnDef.getType() == 3) && columnDef.getPrecision() <= 0) {
            // A 2 or 3 column with no positive precision is stored as type 8.
            columnDef.setType(8);
        }
        switch (columnDef.getType()) {
        case 92:
            columnDef.setType(93);
            break;
        case -6:
        case 5:
        case 1115:
        case 1116:
            // Falls through on purpose, so the narrowed types get the same handling as 4.
            columnDef.setType(4);
        case 4:
            // Without the version flag, a unique column of type 4 becomes type 2 with width and
            // precision 11. Otherwise it stays 4, and the next switch gives it a 4-byte field of
            // type 73.
            if (!v8DBase && flagsUnique) {
                columnDef.setType(2);
                columnDef.setLength(11);
                columnDef.setPrecision(11);
            }
            break;
        case -5:
            columnDef.setType(2);
            columnDef.setLength(20);
            columnDef.setPrecision(20);
            break;
        case 1114:
        case 1117:
        case 1118:
            columnDef.setType(2004);
            break;
        default:
            break;
        }
        // Runs on the type the previous switch left, so every mapped type lands on exactly one
        // case below or fails in default.
        switch (columnDef.getType()) {
        case 16:
        case -7:
            columnDef.setLength(1);
            dbfColumn.fieldType = 76;
            break;
        case -1:
        case 2005:
            // Memo-stored types keep only a reference in the record: 4 bytes with the coded flag,
            // 10 otherwise.
            if (codedJazz)
                columnDef.setLength(4);
            else
                columnDef.setLength(10);
            dbfColumn.fieldType = 77;
            dbfColumn.storedInMemo = true;
            dbfColumn.binaryField = true;
            break;
        case -4:
            if (codedJazz)
                columnDef.setLength(4);
            else
                columnDef.setLength(10);
            if (v8DBase)
                dbfColumn.fieldType = 66;
            else
                dbfColumn.fieldType = 48;
            dbfColumn.storedInMemo = true;
            dbfColumn.binaryField = true;
            break;
        case -3:
            if (columnDef.getLength() > 255)
                columnDef.setLength(255);
            dbfColumn.fieldType = 49;
            dbfColumn.binaryField = true;
            break;
        case -2:
            if (columnDef.getLength() > 255)
                columnDef.setLength(255);
            dbfColumn.fieldType = 50;
            dbfColumn.binaryField = true;
            break;
        case 1112:
            columnDef.setLength(8);
            columnDef.setScale(4);
            dbfColumn.fieldType = 89;
            dbfColumn.binaryField = true;
            break;
        case 1:
        case 12:
            // Character widths above 255 are cut to 255, or to 1024 for unique columns. For
            // example, 2000 with flagsUnique becomes 1024, and 300 without it becomes 255.
            if (columnDef.getLength() > 255) {
                if (flagsUnique) {
                    if (columnDef.getLength() > 1024)
                        columnDef.setLength(1024);
                } else {
                    columnDef.setLength(255);
                }
            }
            dbfColumn.fieldType = 67;
            break;
        case 8:
            // Without the version flag, case 8 falls through 6 into 7 and becomes an 8-byte field
            // 66. With the flag, 8 becomes field 79, and 6 becomes a numeric field 70 with width
            // 10, precision 9 and scale 3.
            if (v8DBase) {
                columnDef.setLength(8);
                dbfColumn.fieldType = 79;
                break;
            }
        case 6:
            if (v8DBase) {
                columnDef.setType(2);
                dbfColumn.fieldType = 70;
                columnDef.setLength(10);
                columnDef.setPrecision(9);
                columnDef.setScale(3);
                break;
            }
        case 7:
            columnDef.setLength(8);
            if (!v8DBase)
                dbfColumn.fieldType = 66;
            else
                dbfColumn.fieldType = 79;
            dbfColumn.binaryField = true;
            // Decimals are copied only for scales 0 to 18; other scales leave the DbfColumn's
            // decimals untouched.
            if (columnDef.getScale() >= 0 && columnDef.getScale() <= 18)
                dbfColumn.setDecimals(columnDef.getScale());
            break;
        case 4:
            columnDef.setLength(4);
            dbfColumn.fieldType = 73;
            dbfColumn.binaryField = true;
            break;
        case 93:
            columnDef.setLength(8);
            if (!v8DBase)
                dbfColumn.fieldType = 84;
            else
                dbfColumn.fieldType = 64;
            dbfColumn.binaryField = true;
            break;
        case 91:
            columnDef.setLength(8);
            dbfColumn.fieldType = 68;
            break;
        case 2000:
        case 2004:
            if (codedJazz)
                columnDef.setLength(4);
            else
                columnDef.setLength(10);
            dbfColumn.fieldType = 71;
            dbfColumn.storedInMemo = true;
            dbfColumn.binaryField = true;
            break;
        case 1113:
            if (codedJazz)
                columnDef.setLength(4);
            else
                columnDef.setLength(10);
            dbfColumn.fieldType = 80;
            dbfColumn.storedInMemo = true;
            dbfColumn.binaryField = true;
            break;
        case 2:
        case 3:
            // Width is the precision, plus one byte when there is a positive scale, and the scale
            // is capped at the precision.
            if (columnDef.getScale() <= 0) {
                columnDef.setScale(0);
                columnDef.setLength(columnDef.getPrecision());
            } else {
                if (columnDef.getScale() > columnDef.getPrecision())
                    columnDef.setScale(columnDef.getPrecision());
                columnDef.setLength(columnDef.getPrecision() + 1);
            }
            // The width is capped at 20. For example, precision 25 with scale 2 gives width 26,
            // which is cut to 20 with precision 19 and scale 2.
            if (columnDef.getLength() > 20) {
                columnDef.setLength(20);
                if (columnDef.getScale() == 0) {
                    columnDef.setPrecision(20);
                } else {
                    columnDef.setPrecision(19);
                }
                if (columnDef.getScale() > columnDef.getPrecision())
                    columnDef.setScale(columnDef.getPrecision());
            }
            dbfColumn.fieldType = columnDef.getType() == 2 ? (byte) 78 : (byte) 70;
            break;
        default:
            throw SQLState.SQLException(columnDef.getColumnName() + " has an unsupported SQL type:" + TypeUtil.sqlTypeName(columnDef.getType(), false), 139264);
        }
        // The definition is stored only after every adjustment above; the field name is then
        // upper-cased and encoded with charset s.
        dbfColumn.setDef(columnDef);
        dbfColumn.textBytes = StringCodec.encodeString(columnDef.getColumnName().toUpperCase(), s);
    }

    public int getDisplaySize(int i) throws SQLException {
        int size = super.getDisplaySize(i);
        // An indexed table widens every column with a positive display size by one.
        if (size > 0 && tableDef.hasIndex)
            size++;
        return size;
    }

    public int getStorageSize() {
        switch (getType()) {
        case 2:
        case 3:
            // Types 2 and 3 take one byte more than their width.
            return getLength() + 1;
        default:
            return getLength();
        }
    }
}
