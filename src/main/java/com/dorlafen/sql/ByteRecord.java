package com.dorlafen.sql;

/**
 * Binding slot carrying a key and a value as raw byte arrays.
 */
abstract class ByteRecord extends BindingSlot
{
    public byte[] keyBytes;
    public byte[] valueBytes;
}
