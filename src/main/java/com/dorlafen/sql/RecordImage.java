/*
 * Pairs an int id with key and value byte arrays taken through ArrayUtil.copyOf. count returns the
 * id, and equals compares only ids, so images with different bytes but equal ids are equal.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;

public class RecordImage extends Countable
{

    public int keyId;

    public final byte keyBytes[];

    public byte valueBytes[];

    public int count()
    {
        return keyId;
    }

    public RecordImage(int i, byte key[], byte value[])
    {
        keyId = i;
        keyBytes = ArrayUtil.copyOf(key);
        valueBytes = ArrayUtil.copyOf(value);
    }

    public boolean equals(Object obj)
    {
        if(obj instanceof RecordImage)
            return keyId == ((RecordImage)obj).keyId;
        else
            return false;
    }
}
