package com.dorlafen.aggregate;

/**
 * Several expressions folded into one index key; all elements share one type code
 * (ColumnDescriptor.convertStreams builds it with code 22).
 */
public final class CompositeValue {
    public final int typeCode;

    /**
     * The array is kept as given; later changes by the caller show through.
     */
    public final Object[] elements;

    public CompositeValue(int typeCode, Object[] elements) {
        this.typeCode = typeCode;
        this.elements = elements;
    }
}
