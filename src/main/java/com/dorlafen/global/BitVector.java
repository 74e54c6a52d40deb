/*
 * Growable set of non-negative ints kept as 32-bit words, sized so that index k needs (k>>>5)+1
 * words. set and clear widen the array on demand. The static helpers build new vectors from
 * word-wise and/or or from index remapping. Traversals scan every bit position up to bitSize. A
 * cardinality value is cached in a field that getCardinality fills and setCardinality overwrites.
 */
package com.dorlafen.global;

/** 
 * bit vector
 */
public class BitVector implements IndexProcedure {

    int words[];
    /**
     * -1 means not yet counted; getCardinality computes and caches it, and setCardinality stores a
     * caller's value.
     */
    int cardinality = -1;

    public int[] getWords() {
        // Returns the live array, not a copy, so writes through it change this vector.
        return words;
    }

    public BitVector(int num_bits) {
        // One word per 32 bits plus one: 64 bits gives 3 words, and 31 bits gives 1.
        words = new int[(num_bits >>> 5) + 1];
    }

    public BitVector(int[] array) {
        // Keeps the caller's array itself, so later changes on either side are shared.
        words = array;
    }

    public BitVector(BitVector other) {
        int n = other.words.length;
        words = new int[n];
        // Copies the words only; the cached cardinality is not carried over and starts at -1.
        System.arraycopy(other.words, 0, words, 0, n);
    }

    public int bitSize() {
        return (words.length << 5);
    }

    public int length() {
        // Returns the cached count once one is stored, otherwise the word count rather than a bit
        // count.
        return (cardinality < 0) ? words.length : cardinality;
    }

    public int getCardinality() {
        if (cardinality < 0) {
            cardinality = BitUtil.cardinality(words);
        }
        return cardinality;
    }

    public void setCardinality(int c) {
        this.cardinality = c;
    }

    public void addAll(IntList list) {
        for (int k = 0; k < list.size(); ++k) {
            set(list.lookup(k));
        }
    }

    public void orWith(BitVector other) {
        if (other.words.length > words.length) {
            // Widens this array to the other's length first, so the word-wise or covers every word
            // of other.
            words = java.util.Arrays.copyOf(words, other.words.length);
        }
        BitUtil.orInPlace(words, other.words);
    }

    public void forEach(IntList list) {
        // Scans all bitSize positions in ascending order, so list receives set indices from low to
        // high.
        for (int k = 0, sz = bitSize(); k < sz; ++k) {
            if (BitUtil.testBit(words, k) == 1) {
                list.add(k);
            }
        }
    }

    public void forFirst(IndexProcedure sp) {
        for (int k = 0, sz = bitSize(); k < sz; ++k) {
            if (BitUtil.testBit(words, k) == 1) {
                // Only the lowest set bit is passed on, and the scan stops there.
                sp.add(k);
                return;
            }
        }
    }

    public int firstSetBit() {
        for (int i = 0, sz = bitSize(); i < sz; ++i) {
            if (BitUtil.testBit(words, i) == 1) {
                return i;
            }
        }
        // Integer.MIN_VALUE signals that no bit is set.
        return Integer.MIN_VALUE;
    }

    public void setFirstFrom(IntList v) {
        if (v.size() > 0) {
            set(v.lookup(0));
        }
    }

    public void set(int index) {
        try {
            BitUtil.setBitInArray(words, index);
        }
        catch (java.lang.ArrayIndexOutOfBoundsException ex) {
            // A negative index is dropped without error; a non-negative one widens the array to
            // (index>>>5)+1 words, e.g. index 100 on a 2-word vector gives 4 words, and the set is
            // retried.
            if (index >= 0) {
                int nw[] = new int[((index >>> 5) + 1)];
                System.arraycopy(words, 0, nw, 0, words.length);
                words = nw;
                BitUtil.setBitInArray(words, index);
            }
        }
    }

    /**
     * IndexProcedure: sets the bit of the row number.
     */
    public void add(int index) {
        set(index);
    }

    public void clear(int index) {
        try {
            BitUtil.clearBitInArray(words, index);
        }
        catch (java.lang.ArrayIndexOutOfBoundsException ex) {
            if (index >= 0) {
                // Same widening as set, so clearing a bit past the end still grows the array.
                int nw[] = new int[((index >>> 5) + 1)];
                System.arraycopy(words, 0, nw, 0, words.length);
                words = nw;
                BitUtil.clearBitInArray(words, index);
            }
        }
    }

    public static final BitVector intersectionOf(BitVector bv1, BitVector bv2) {
        // Passes both arrays unpadded, unlike unionOf.
        return new BitVector(BitUtil.and(bv1.words, bv2.words));
    }

    public static final BitVector unionOf(BitVector bv1, BitVector bv2) {
        int n = Math.max(bv1.words.length, bv2.words.length);
        // Both arrays are copied and padded to the longer length, so neither input changes and the
        // or sees equal-length arrays.
        return new BitVector(BitUtil.or(java.util.Arrays.copyOf(bv1.words, n), java.util.Arrays.copyOf(bv2.words, n)));
    }

    public static final BitVector mapIndices(BitVector bv, IntSequence map) {
        // The result has bv's word count, and copyBitIfPresent is called once for each map value,
        // from last to first.
        int[] array = new int[bv.words.length];
        for (int k = map.size() - 1; k >= 0; --k) {
            BitUtil.copyBitIfPresent(array, bv.words, map.lookup(k));
        }
        return new BitVector(array);
    }

}
