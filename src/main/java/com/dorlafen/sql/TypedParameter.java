/*
 * Base for typed parameter values. Subclasses supply the SQL type, the value, and the conversion
 * and encoding steps, while this class caches a type code of the value and serializes values to
 * bytes, arrays element by element. findRows asks an index parameter for the row ids that match an
 * index condition.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;
import java.sql.Types;

public abstract class TypedParameter {
    /**
     * Sentinel meaning the type code is not yet computed; getHashCode replaces it on the first
     * call.
     */
    private int cachedHash = -80298029;
    protected boolean readOnly = false;

    public abstract int getSqlType();

    protected abstract Object getValueObject();

    protected Object getDefaultValue() {
        return null;
    }

    /** Type code of the value, computed on the first call. */
    protected int getHashCode() {
        // Computed once from the value at that time, so a later change of value keeps the old
        // code; a value whose code equals the sentinel is recomputed on each call.
        if (cachedHash == -80298029) {
            cachedHash = TypeUtil.typeOf(getValueObject());
        }
        return cachedHash;
    }

    /**
     * Reset to default state.
     */
    protected abstract void reset();

    protected abstract IntList convert(SqlExpression le, Object[] qq, int type) throws SQLException;

    protected abstract int encodeValue(Object obj, String nFormat) throws SQLException;

    protected abstract void setIndexed(Object x, int parameterIndex, String nFormat) throws SQLException;

    protected abstract void setValue(Object value, int index, String nFormat) throws SQLException;

    /**
     * The row ids the index holds for the keys of an index condition; the index answers it
     * (convert) under the format options of the connection.
     */
    static IntList findRows(TypedParameter index, SqlExpression condition, Object[] keys, ConnectionSettings settings,
                            String charset) throws SQLException {
        return index.convert(condition, keys, settings.formatOptions);
    }

    /**
     * Serialize to bytes.
     *
     * @param previous The previous value, or null
     * @param index    String encoding
     */
    public abstract byte[] toBytes(Object previous, String index) throws SQLException;

    protected static byte[] serializeValue(TypedParameter paraParam, Object previous, String paraIndex, boolean customSerialization) throws SQLException {
        Object value = paraParam.getValueObject();
        if (value instanceof Object[]) {
            Object parameterValues[] = (Object[]) value;
            SerialBuffer buffer = new SerialBuffer();
            // Array values produce one encoded entry per element only when previous is also an
            // array with at least as many elements. Each entry is encoded with the type code of
            // the current element and the matching element of previous; otherwise the buffer stays
            // empty.
            if (previous instanceof Object[]) {
                Object previousValues[] = (Object[]) previous;
                for (int i = 0; i < parameterValues.length; i++) {
                    buffer.write(ValueConverter.objectToBytes(TypeUtil.typeOf(parameterValues[i]), previousValues[i], paraIndex));
                }
            }
            return buffer.toByteArray();
        } else {
            // Empty bytes are returned only for a VARCHAR AliasedExpression with no previous value
            // and customSerialization on; any other single value is encoded from previous with the
            // cached type code.
            if (previous != null || paraParam.getHashCode() != Types.VARCHAR || !customSerialization || !(value instanceof AliasedExpression)) {
                return ValueConverter.objectToBytes(paraParam.getHashCode(), previous, paraIndex);
            } else {
                return ProtocolConstants.EMPTY_BYTES;
            }
        }
    }
}
