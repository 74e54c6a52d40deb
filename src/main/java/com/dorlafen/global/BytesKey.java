/*
 * Wraps a byte array as a hash key whose hash is supplied by the caller rather than computed from
 * the bytes.
 */
package com.dorlafen.global;

/**
 * 字节数组键，带有预先计算的哈希值和一个附加标记.
 */
public class BytesKey {

    public byte[] data;
    public int hash;
    public int tag;

    public BytesKey(byte[] k, int hash, int tag) {
        this.data = k;
        this.hash = hash;
        this.tag = tag;
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o instanceof BytesKey) {
            BytesKey k = (BytesKey) o;

            // The stored hash is compared first as a cheap reject, then bytes and tag; changing
            // data or hash after the key is placed in a hash table breaks its lookup.
            return hash == k.hash
                   && (ArrayUtil.arrayEquals(data, k.data) && tag == k.tag);
        }

        return false;
    }
}
