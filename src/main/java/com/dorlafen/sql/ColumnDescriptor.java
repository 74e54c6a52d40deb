/*
 * Describes one column: a type bit mask built from the FLAG_ constants, an index name kept as a
 * String or byte[], a value that may be an expression array, and further metadata. The static
 * helpers read the type mask, so getSqlType and isWideType are the same tests applied to this
 * column's own type. copyFrom moves the descriptive fields between descriptors, and convertStreams
 * turns an expression array into a composite value and its text.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.CompositeValue;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class ColumnDescriptor {
    /**
     * Bit values combined into type; isWide tests FLAG_2 and FLAG_4, and hasIndexFlag tests
     * FLAG_128 and FLAG_256.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;

    /**
     * 返回所存储的字段的SQL类型
     */
    public final int getSqlType() {
        return (sqlTypeOf(type));
    }

    /**
     * 返回指定字段类型对应的SQL类型
     */
    public static final int sqlTypeOf(int type) {
        // Every wide type maps to 96 and every other type to 99; for example type 6 (2|4) gives 96
        // and type 1 gives 99.
        return (isWide(type) ? 96 : 99);
    }

    /**
     * 返回当前字段的存储是否是宽字符
     */
    public boolean isWideType() {
        return (isWide(this.type));
    }

    /**
     * 返回指定的字段是否是宽字符
     */
    public static final boolean isWide(int type) {
        // Either bit is enough, so the test is the same as (type & 6) != 0; type 3 is wide and
        // type 9 is not.
        return ((type & FLAG_2) != 0 || (type & FLAG_4) != 0);
    }

    /**
     * 返回指定类型是否含有 128 或 256 标志
     */
    public static final boolean hasIndexFlag(int type) {
        // Same shape as isWide, with bits 128 and 256; type 130 has the flag and type 64 does not.
        return ((type & (FLAG_128)) != 0 || (type & (FLAG_256)) != 0);
    }

    public int getType() {
        return this.type;
    }

    /**
     * Returns the index name, decoding it with the given encoding when stored as bytes.
     */
    public String getStringValue(String encoding) {
        // Any value that is not a String is cast to byte[]; setIndexName stores only a String, a
        // byte[] or null, and it turns a char[] into a String first.
        if (this.indexName instanceof String) {
            return ((String)this.indexName);
        } else {
            return (StringCodec.decode((byte[])this.indexName, encoding));
        }
    }

    /**
     * Sets the index name; accepts a String, byte[], char[] or null.
     * 
     * @exception SQLException
     *                for any other type
     */
    public void setIndexName(Object name) throws SQLException {
        if (name instanceof String || name instanceof byte[] || name == null) {
            this.indexName = name;
        } else if (name instanceof char[]) {
            // A char[] is stored as a String, so getStringValue later returns it without decoding.
            this.indexName = ValueConverter.charsToString((char[])name);
        } else {
            throw SQLState.SQLException(
                    "Inner error: unexpected index name object type "
                            + ValueConverter.toStringValue(name, null),
                                139264);
        }
    }

    /**
     * Only these seven fields are copied, and value, filter and length keep this object's own
     * values. nullFlags and indices are array references, so both descriptors then share the same
     * arrays.
     */
    public void copyFrom(ColumnDescriptor a) {
        this.type = a.type;
        this.indexName = a.indexName;
        this.stringValue = a.stringValue;
        this.label = a.label;
        this.nullFlags = a.nullFlags;
        this.indices = a.indices;
        this.precision = a.precision;
    }

    /**
     * Wraps an expression array into a composite value and refreshes its text form.
     */
    public void convertStreams() throws SQLException {
        // Acts only while value is an AliasedExpression[]. After the first call value is a
        // CompositeValue, so a second call changes nothing and stringValue keeps the formatted
        // text.
        if (this.value instanceof AliasedExpression[]) {
            this.value = new CompositeValue(
                    22, (AliasedExpression[])this.value);
            this.stringValue = ExprFactory.format(this.value);
        }
    }

    /**
     * Bit mask of the FLAG_ constants that the static type helpers read.
     */
    public int type;

    /**
     * Holds a String, a byte[] or null when set through setIndexName.
     */
    public Object indexName;

    public String stringValue;

    public String label = null;

    public boolean[] nullFlags;

    public int[] indices;

    public Object value;

    public Object filter = null;

    public int precision;

    public int length;

}
