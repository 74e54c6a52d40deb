/*
 * Base type carrying parallel arrays of column type codes and values.
 */
package com.dorlafen.sql;

import com.dorlafen.global.StringAppender;

public abstract class ValueHolder implements StringAppender {

    public int[] types;
    public Object[] values=null;

}
