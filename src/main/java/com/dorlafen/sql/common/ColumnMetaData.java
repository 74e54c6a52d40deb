/*
 * Answers JDBC result-set metadata queries from an array of column definitions, with column
 * numbers starting at 1. Each per-column method goes through getColumn. It turns a bad column
 * number into an SQLException and a null array into a closed-result-set error. Catalog, schema and
 * table names come from the column's source reference, and a null becomes an empty string. Type
 * codes are mapped to JDBC types through ProtocolConstants, while precision, scale, sign and
 * fallback type names are worked out by TypeUtil.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ColumnMetaData implements
		ResultSetMetaData
{
	/**
	 * A null array is reported as a closed result set by getColumnCount and getColumn, which catch
	 * the resulting NullPointerException.
	 */
	private ColumnDef[] columns;
	private boolean readOnly;

	public ColumnMetaData(boolean isReadOnly, ColumnDef[] columns)
	{
		this.readOnly = isReadOnly;
		this.columns = columns;
	}

	public int getColumnCount()
			throws SQLException
	{
		try {
			return columns.length;
		} catch (NullPointerException ex) {
			throw SQLState
					.SQLException("Failed to access a closed resultSet.",
							147456);
		}
	}

	private ColumnDef getColumn(
			int column)
			throws SQLException
	{
		try {
			// JDBC column numbers start at 1, so column 1 reads element 0; column 0, or a number
			// past the end, lands in the invalid-index handler.
			return columns[column - 1];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw SQLState.SQLException("Invalid column index: " + column,
					217346);
		} catch (NullPointerException ex) {
			throw SQLState
					.SQLException("Failed to access a closed resultSet.",
							147456);
		}
	}

	private ColumnRef getColumnInfo(
			int column)
			throws SQLException
	{
		return getColumn(column).getSource();
	}

	public boolean isAutoIncrement(int i)
			throws SQLException
	{
		return getColumn(i).isAutoIncrement();
	}

	public boolean isCaseSensitive(int i)
			throws SQLException
	{
		// Case sensitivity is judged from the mapped JDBC type, not the raw protocol type code.
		return ColumnDef.isCaseSensitive(getColumnType(i));
	}

	public boolean isSearchable(int i)
			throws SQLException
	{
		return true;
	}

	public boolean isCurrency(int i)
			throws SQLException
	{
		// Only the raw type code 1112 counts as currency.
		return getColumn(i).getType() == 1112;
	}

	public int isNullable(int i)
			throws SQLException
	{
		return getColumn(i).getNullable();
	}

	public boolean isSigned(int i)
			throws SQLException
	{
		return TypeUtil.isSigned(getColumn(i).getType());
	}

	public int getColumnDisplaySize(int i)
			throws SQLException
	{
		return getColumn(i).getDisplaySize();
	}

	public String getColumnLabel(int i)
			throws SQLException
	{
		// The alias of the column, or its name when it has none.
		return getColumn(i).getLabel();
	}

	public String getColumnName(int i)
			throws SQLException
	{
		// The name comes from the column definition's toString, whereas getColumnLabel uses
		// getLabel.
		return getColumn(i).toString();
	}

	public String getSchemaName(int i)
			throws SQLException
	{
		String schema = getColumnInfo(i).getSchema();
		// Missing source names are reported as an empty string rather than null, as in
		// getTableName and getCatalogName.
		return (schema == null) ? "" : schema;
	}

	public int getPrecision(int i)
			throws SQLException
	{
		ColumnDef column = getColumn(i);
		return TypeUtil.getPrecision(column.getType(), column);
	}

	public int getScale(int i)
			throws SQLException
	{
		ColumnDef column = getColumn(i);
		return TypeUtil.getScale(column.getType(), column);
	}

	public String getTableName(int i)
			throws SQLException
	{
		String table = getColumnInfo(i).getTableName();
		return (table == null) ? "" : table;
	}

	public String getCatalogName(int i)
			throws SQLException
	{
		String catalog = getColumnInfo(i).getCatalog();
		return (catalog == null) ? "" : catalog;
	}

	public int getColumnType(int i)
			throws SQLException
	{
		return ProtocolConstants.toJdbcType(getColumn(i).getType());
	}

	public String getColumnTypeName(int i)
			throws SQLException
	{
		// A column without a type name of its own is named after its type code.
		ColumnDef column = getColumn(i);
		String name = column.getTypeName();
		return name != null ? name : TypeUtil.typeName(column.getType(), false);
	}

	public boolean isReadOnly(int i)
			throws SQLException
	{
		return getColumn(i).isReadOnly();
	}

	public boolean isWritable(int column)
			throws SQLException
	{
		// Writability is simply the negation of the column's read-only flag, the same as in
		// isDefinitelyWritable.
		return !isReadOnly(column);
	}

	public boolean isDefinitelyWritable(int column)
			throws SQLException
	{
		return !isReadOnly(column);
	}

	public String getColumnClassName(int column)
			throws SQLException
	{
		return getColumn(column).getClassName();
	}

	public boolean isWrapperFor(Class<?> iface)
			throws SQLException
	{
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface)
			throws SQLException
	{
		// Only a type this object itself implements can be unwrapped; any other type raises an
		// SQLException instead of returning null.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SQLState.SQLException("ResultSetMetaData is not a wrapper for "
				+ iface.getName() + ".", SQLState.JDBC_VERSION_UNSUPPORTED);
	}
}
