/*
 * Represents a column that a join exposes from another column: it copies that column's name and
 * data type, keeps it as target, and copies any distinct label.
 */
package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

class ColumnAlias extends ColumnMetaData
{
    protected ColumnMetaData target;

    ColumnAlias(JoinQuery joinquery, ColumnRef columnref, int i, ColumnMetaData columnmetadata)
    {
        super(joinquery, columnref, i, columnmetadata.getName(), columnmetadata, columnmetadata.getDataType());
        target = columnmetadata;
        if(!columnmetadata.getLabel().equals(columnmetadata.getName()))
            setLabel(columnmetadata.getLabel());
    }
}
