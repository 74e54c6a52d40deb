/*
 * Loads short tables through ByteCodec once, at class initialization, for package and subclass
 * use.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

/**
 * 由 ByteCodec 解码得到的短整数表
 */
class SqlCodeTable {

    /**
     * Only the first row of the loaded table is kept.
     */
    protected static final short[] encodedKeys = ByteCodec.load("")[0];
    protected static final short[] encodedValues = ByteCodec.load("")[0];

    /**
     * Unlike the two fields above, this one keeps every row.
     */
    protected static final short[][] encodedTable = ByteCodec.load("");
}
