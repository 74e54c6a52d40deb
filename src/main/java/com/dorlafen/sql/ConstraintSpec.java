/*
 * Sorts column-level and table-level constraint definitions into groups by kind, and turns the key
 * and index groups into one CREATE INDEX statement. groupConstraints first turns the PRIMARY KEY
 * and UNIQUE flags of the column list into ConstraintSpec objects. It then checks each table
 * constraint's column names against that list and files the constraint by tokenType into an array
 * indexed by the INDEX_* constants. buildCreateIndexSql reads slots 0 to 2 of that array. It names
 * each index from its columns or from its own name, and lists either the quoted columns or a
 * target descriptor's text, followed by key modifiers.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnRef;

import java.sql.SQLException;

/**
 * Holds one table or column constraint. tokenType selects its group in groupConstraints: 141
 * primary key, 116 unique, 142 ordered, 197 foreign, 138 check.
 */
public class ConstraintSpec {

    public int tokenType;   // constraint type (116, 142, etc.)
    public String name;     // constraint or index name
    public com.dorlafen.global.ObjectList columns;
    public String comment; 
    public com.dorlafen.global.ObjectList options;
    public int length;

    public ConstraintSpec(int tokenType, String name, com.dorlafen.global.ObjectList columns) {
        this.tokenType = tokenType;
        this.name = name;
        this.columns = columns;
    }

    /**
     * Returns null when no group has an entry; otherwise returns five slots, with null for each
     * empty group. Example: columns id PRIMARY KEY and code UNIQUE, plus a table FOREIGN KEY, give
     * slot 0 [PK(id)], slot 1 [UNIQUE(code)] and slot 3 [fk], with slots 2 and 4 null.
     */
    public static com.dorlafen.global.ObjectList[] groupConstraints(com.dorlafen.global.ObjectList defaultColumns,com.dorlafen.global.ObjectList constraints) throws SQLException {

        ConstraintSpec primary = null;
        com.dorlafen.global.ObjectList uniqueList = new com.dorlafen.global.ObjectList();
        com.dorlafen.global.ObjectList orderedList = new com.dorlafen.global.ObjectList();
        com.dorlafen.global.ObjectList foreignList = new com.dorlafen.global.ObjectList();
        com.dorlafen.global.ObjectList checkList = new com.dorlafen.global.ObjectList();
        // Look at the primary key and unique columns
        if (defaultColumns != null) {
            for (int i = 0; i < defaultColumns.getCount(); i++) {
                com.dorlafen.sql.common.ColumnInfo column = (com.dorlafen.sql.common.ColumnInfo) defaultColumns.get2(i);

                if (column.isPrimaryKey()){
          
                    // col1 PRIMARY KEY
                    if (primary != null)
                        throw SQLState.SQLException("More than one primary key definition: " + column.getColumnName(),
                                                 270337);
                    // A column-level primary key becomes an unnamed spec holding only that
                    // column's name.
                    primary = new ConstraintSpec(
                        141,
                        null,  // no name
                        new com.dorlafen.global.ObjectList());
                    primary.columns.add((Object) column.getColumnName());
                }
                // Each UNIQUE column gets its own single-column spec, so two UNIQUE columns yield
                // two specs rather than one composite.
                if (column.isUnique()){
                    // col1 UNIQUE
                    ConstraintSpec unique = new ConstraintSpec(
                        116,
                        null,
                        new com.dorlafen.global.ObjectList());
                    unique.columns.add((Object) column.getColumnName());
                    uniqueList.add(unique);
                }
            }
        }

        if (constraints != null) {
            for (int i = 0; i < constraints.getCount(); i++) {
                ConstraintSpec constraint = (ConstraintSpec) constraints.get2(i);
                // Check if all constraint columns match actual columns
                if (constraint.columns != null) {
                    for (int c = 0; c < constraint.columns.getCount(); c++) {
                        String colName = (String) constraint.columns.get2(c);
                        // Names are checked only when a column list is given, and they match
                        // ignoring case; constraints with null columns skip the check.
                        if (defaultColumns != null && indexOfColumn(defaultColumns, colName) < 0) {
                            throw SQLState.SQLException("Invalid column name: " + colName,
                                                     213249);
                        }
                    }
                }

                // A constraint whose tokenType matches none of these cases is put in no group and
                // is dropped.
                switch (constraint.tokenType) {
                    case SymbolID.UNIQUE:
                        uniqueList.add(constraint);
                        break;
                    case SymbolID.FOREIGN_KEY:
                        foreignList.add(constraint);
                        break;
                    case SymbolID.INDEX:
                        orderedList.add(constraint);
                        break;
                    case SymbolID.PRIMARY_KEY:
                        // Column-level keys are collected first, so a table-level PRIMARY KEY
                        // after a column PRIMARY KEY throws, as does a second table-level one.
                        if (primary == null)
                            primary = constraint;
                        else {
                            throw SQLState.SQLException("More than one primary key definition",
                                                     270337);
                        }
                        break;
                    case SymbolID.CHECK:
                        checkList.add(constraint);
                        break;
                }
            }
        }

        com.dorlafen.global.ObjectList[] result = null;
        // create an array specifying each constraint group.
        if (primary != null
                || uniqueList.getCount() != 0
                || foreignList.getCount() != 0
                || orderedList.getCount() != 0
                || checkList.getCount() != 0) {

            result = new com.dorlafen.global.ObjectList[5];

            if (primary != null) {
                result[INDEX_PRIMARY_KEY] = new com.dorlafen.global.ObjectList();
                result[INDEX_PRIMARY_KEY].add(primary);
            }
            if (uniqueList.getCount() != 0) {
                result[INDEX_UNIQUE] = uniqueList;
            }
            if (orderedList.getCount() != 0) {
                result[INDEX_ORDERED] = orderedList;
            }
            if (foreignList.getCount() != 0) {
                result[INDEX_FOREIGN] = foreignList;
            }
            if (checkList.getCount() != 0) {
                result[INDEX_CHECK] = checkList;
            }
        }

        return result;
    }

    /**
     * Returns the position of the first column whose name matches ignoring case, or -1. Entries
     * that are not columns never match.
     */
    public static int indexOfColumn(com.dorlafen.global.ObjectList columns, String name) {
        for (int i = 0; i < columns.getCount(); i++) {
            Object obj = columns.get2(i);
            String colName = null;
            if (obj instanceof ColumnDef) {
                colName = ((ColumnDef) obj).getColumnName();
            } else if (obj instanceof com.dorlafen.sql.common.ColumnInfo) {
                colName = ((com.dorlafen.sql.common.ColumnInfo) obj).getColumnName();
            }
            if (name.equalsIgnoreCase(colName))
                return i;
        }
        return -1;
    }

    public static final int KIND_COLUMN  = 1;
    public static final int KIND_TABLE   = 2;

    public Object target; // ColumnDescriptor of an index constraint
    // positions of the constraint groups in the array returned by groupConstraints
    public static final int INDEX_PRIMARY_KEY = 0;
    public static final int INDEX_UNIQUE =      1;
    public static final int INDEX_ORDERED =     2;
    public static final int INDEX_FOREIGN =     3;
    public static final int INDEX_CHECK =       4;
    public static final int INDEX_NOT_NULL =    5;

    /**
     * Returns null unless slot 0 or 1 is filled, so an ordered group alone produces no SQL;
     * foreign and check groups are never read. Example: table ORDERS with catalog C, schema S, PK
     * (a,b) and UNIQUE code gives CREATE INDEX "a_b","code" of "ORDERS" ON "C/S"."ORDERS" ("a"+"b"
     * PRIMARY KEY,"code" UNIQUE );
     */
    public static final String buildCreateIndexSql(ColumnRef tableIdentifier,
                                                   com.dorlafen.global.ObjectList[] groupedConstraints) {
        String idxSql = null;

        if (groupedConstraints != null
                && (groupedConstraints[0] != null
                    || groupedConstraints[1] != null)) {
            com.dorlafen.global.ObjectList idxnames = new com.dorlafen.global.ObjectList();
            com.dorlafen.global.ObjectList idxcols = new com.dorlafen.global.ObjectList();
            for (int j = 0; j <= INDEX_ORDERED; j++) {
                if (groupedConstraints[j] != null) {
                    for (int i = 0; i < groupedConstraints[j].getCount(); i++) {
                        ConstraintSpec index = (ConstraintSpec) groupedConstraints[j].get2(i);
                        String idxn = "";
                        String idxc = "";
                        // Column names are joined with '_' to form the index name and quoted and
                        // joined with '+' to form the column text. Without columns, the target
                        // descriptor's stringValue is the column text and the name stays empty
                        // unless index.name is set.
                        if (index.columns != null) {
                            for (int col = 0; col < index.columns.getCount(); col++) {
                                if (col > 0) {
                                    idxn += '_';
                                    idxc += '+';
                                }
                                idxn += index.columns.get2(col);
                                idxc += "\"" + index.columns.get2(col) + "\"";
                            }
                        } else {
                            idxc = ((ColumnDescriptor)index.target).stringValue;
                        }
                        switch (j) {
                            case INDEX_PRIMARY_KEY:
                                idxc += " PRIMARY KEY";
                                break;
                            case INDEX_UNIQUE:
                                idxc += " UNIQUE";
                                break;
                            case INDEX_ORDERED:
                                // An ordered entry must carry a ColumnDescriptor target. Type bit
                                // 0x04 adds PRIMARY KEY, otherwise bit 0x02 adds UNIQUE, and a
                                // true nullFlags[0] adds DESC.
                                ColumnDescriptor desc = (ColumnDescriptor) index.target;
                                if ((desc.type & 0x04) != 0) {
                                    idxc += " PRIMARY KEY";
                                }
                                else  if ((desc.type & 0x02 ) != 0) {
                                    idxc += " UNIQUE";
                                }
                                if (desc.nullFlags[0])
                                    idxc += " DESC";
                                break;
                        }
                        // An explicit constraint name replaces the one built from the columns.
                        if (index.name != null) {
                            idxn = index.name; // constraint name is already the index name
                        }
                        idxnames.add((Object) ("\"" + idxn + "\""));
                        idxcols.add((Object) idxc);
                    }
                }
            }
            if (idxcols.getCount() > 0) {
                // CREATE INDEX
                StringBuffer buf = new StringBuffer();
                buf.append("CREATE INDEX ");
                for (int i = 0; i < idxnames.getCount(); i++) {
                    if (i > 0)
                        buf.append(',');
                    buf.append((String) idxnames.get2(i));
                }
                buf.append(" of \"" + tableIdentifier.getTableName() + "\"");
                buf.append(" ON ");
                String idxtname = "\"" + tableIdentifier.getTableName() + "\"";
                // A catalog alone stands in for the schema, both become "catalog/schema", and with
                // neither the table name is left unqualified.
                String schema = tableIdentifier.getSchema();
                if (tableIdentifier.getCatalog() != null) {
                    if (schema == null)
                        schema = tableIdentifier.getCatalog();
                    else
                        schema = tableIdentifier.getCatalog() + "/" + schema;
                }
                if (schema != null)
                    idxtname = "\"" + schema + "\"" + "."+ idxtname;
                buf.append(idxtname);
                buf.append(" (");
                for (int i = 0; i < idxcols.getCount(); i++) {
                    if (i > 0)
                        buf.append(',');
                    buf.append((String) idxcols.get2(i));
                }
                buf.append(" );");
                idxSql = buf.toString();
            }
        }
        return idxSql;
    }
}
