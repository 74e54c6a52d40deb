/*
 * Column metadata that adds a type name and a label to ColumnInfo. It can print itself as an SQL
 * type and can write and read a list of columns as bytes. serialize writes a count followed by
 * each column's fields, and deserialize reads the same fields in the same order, so writeFields
 * and readFields must change together. The type name and label are transient, so default
 * serialization skips them, and this format writes them itself.
 */
package com.dorlafen.sql;

public class ColumnSpec extends com.dorlafen.sql.common.ColumnInfo
{
    private transient String typeName;
    private transient String label;
    private static final long VERSION = 2L;

    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * length1 sets both the precision and the display size; length2 sets the scale.
     */
    public ColumnSpec(int type, int length1, int length2, String label)
    {
        setSqlType(type);
        setPrecision(length1);
        setDisplaySize(length1);
        setScale(length2);
        this.label = label;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        if (typeName != null)
        {
            buffer.append(typeName);
            buffer.append(' ');
        }
        try
        {
            // A failure from TypeUtil.typeName is swallowed, leaving only the type name and any
            // size suffix.
            buffer.append(com.dorlafen.sql.common.TypeUtil.typeName(getSqlType(), isSigned()));
        }
        catch (java.sql.SQLException e)
        {
        }
        // For example, DECIMAL with precision 10 and scale 2 appends "(10,2)", VARCHAR with
        // precision 40 appends "(40)", and other types get no suffix.
        switch (getSqlType())
        {
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
            buffer.append("(" + getPrecision() + "," + getScale() + ")");
            break;
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
            buffer.append("(" + getPrecision() + ")");
        }
        return buffer.toString();
    }

    protected ColumnSpec(com.dorlafen.sql.common.ColumnDef column)
    {
        setColumn(column);
    }

    public void setColumn(com.dorlafen.sql.common.ColumnDef column)
    {
        // A null column leaves every field unset; deserialize relies on this by creating each
        // column with null before reading its fields.
        if (column != null)
        {
            super.copyFrom(column);
            typeName = column.getDataTypeName();
        }
    }

    public static com.dorlafen.global.AbstractObjectList deserialize(byte[] data, int offset, int length) throws java.sql.SQLException
    {
        com.dorlafen.global.ObjectList list = new com.dorlafen.global.ObjectList();
        try
        {
            java.io.ByteArrayInputStream byteStream = new java.io.ByteArrayInputStream(data, offset, length);
            java.io.ObjectInputStream input = new java.io.ObjectInputStream(byteStream);
            // The count comes first; a stream error, including one from readFields, becomes an
            // "Invalid data" SQLException.
            int count = input.readInt();
            for (int k = 0; k < count; k++)
            {
                ColumnSpec column = new ColumnSpec(null);
                column.readFields(input);
                list.add(column);
            }
        }
        catch (java.io.IOException e)
        {
            throw com.dorlafen.global.SQLState.SQLException("Invalid data", e, 139264);
        }
        return list;
    }

    public static byte[] serialize(com.dorlafen.global.AbstractObjectList list) throws java.sql.SQLException
    {
        try
        {
            java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream(2048);
            java.io.ObjectOutputStream output = new java.io.ObjectOutputStream(byteStream);
            output.writeInt(list.getSize());
            for (int i = 0; i < list.getSize(); i++)
            {
                ((ColumnSpec) list.get(i)).writeFields(output);
            }
            // push buffered stream data into the byte array before reading it
            output.flush();
            return byteStream.toByteArray();
        }
        catch (java.io.IOException e)
        {
            throw com.dorlafen.global.SQLState.SQLException("Invalid data", e, 139264);
        }
    }

    private void writeFields(java.io.ObjectOutputStream output) throws java.io.IOException
    {
        output.writeInt(getSqlType());
        output.writeInt(getPrecision());
        output.writeInt(getDisplaySize());
        output.writeInt(getScale());
        output.writeInt(getNullability());
        output.writeBoolean(isSigned());
        output.writeBoolean(hasDefaultValue());
        // The presence flag is written before the default value so that readFields knows whether
        // an object follows.
        if (hasDefaultValue())
        {
            output.writeObject(getDefaultValue());
        }
        output.writeBoolean(isAutoIncrement());
        output.writeBoolean(isCaseSensitive());
        output.writeObject(getTypeName());
        output.writeObject(getLabel());
    }

    private void readFields(java.io.ObjectInputStream input) throws java.io.IOException
    {
        try
        {
            setSqlType(input.readInt());
            setPrecision(input.readInt());
            setDisplaySize(input.readInt());
            setScale(input.readInt());
            setNullability(input.readInt());
            setSigned(input.readBoolean());
            if (input.readBoolean())
            {
                setDefaultValue(input.readObject());
            }
            setAutoIncrement(input.readBoolean());
            setCaseSensitive(input.readBoolean());
            setTypeName((String) input.readObject());
            label = (String) input.readObject();
        }
        catch (ClassNotFoundException e)
        {
            // The ClassNotFoundException is wrapped as an IOException so that deserialize's catch
            // reports it as invalid data.
            throw new java.io.IOException(e.getMessage());
        }
    }
}
