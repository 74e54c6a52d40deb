package com.dorlafen.sql;

import com.dorlafen.storage.ByteRangeMap;
import com.dorlafen.storage.RandomAccessStore;

/**
 * A memo value read from its file on demand: the read-only Blob over the ranges of the memo file.
 */
public class LazyBlob extends ReadOnlyBlob {

    public LazyBlob(RandomAccessStore store, ByteRangeMap map) {
        super(store, map);
    }
}
