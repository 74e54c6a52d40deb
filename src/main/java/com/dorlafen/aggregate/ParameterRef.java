package com.dorlafen.aggregate;

import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.TypeUtil;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A parameter marker of a statement: a '?' numbered from 0 in order of appearance, or a named
 * parameter. Its value is the one at its index in the current row of the parameter block it is
 * bound to.
 */
public class ParameterRef implements Constant, Serializable {

    private int index;

    private String name;

    /**
     * Not serialized, so a deserialized copy has no block and getValue throws until bind is called
     * again.
     */
    private transient CachedBlock block;

    public ParameterRef(int index) {
        this.index = index;
    }

    /**
     * @return the 0-based position of the parameter
     */
    public int getIndex() {
        return index;
    }

    public int getOrdinal() {
        return getIndex();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name of a named parameter, null for '?'
     */
    public String getLabel() {
        return name;
    }

    /**
     * Takes the values from block from now on.
     */
    public void bind(CachedBlock block) {
        this.block = block;
    }

    public Object getValue(int options, String charset) throws SQLException {
        if (block == null) {
            // The message counts from 1 while index counts from 0, so index 0 is reported as
            // parameter 1.
            throw SQLState.SQLException("No value is set for parameter " + (index + 1) + ".", 139299);
        }
        return block.valueAt(index);
    }

    /**
     * The type of the bound value; -80298029 before a value is bound.
     */
    public int getSqlType() {
        if (block == null) {
            // Returns a marker constant instead of throwing, so an unbound parameter can still be
            // typed.
            return ProtocolConstants.MAGIC_NUMBER;
        }
        return TypeUtil.typeOf(block.valueAt(index));
    }

    /**
     * The length of the bound value in characters or bytes, 0 without a value.
     */
    public int getDisplaySize(int options) throws SQLException {
        Object value = block == null ? null : block.valueAt(index);
        if (value == null) {
            return 0;
        }
        // Byte arrays report their byte count; any other value reports the length of its string
        // form.
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        return value.toString().length();
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        // Named parameters are also written as '?'.
        return buffer.append('?');
    }

    public Object clone() {
        ParameterRef copy = new ParameterRef(index);
        copy.name = name;
        // The copy shares the same block, so both read the same current row.
        copy.block = block;
        return copy;
    }

    public String toString() {
        return "?";
    }
}
