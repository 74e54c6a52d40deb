package com.dorlafen.sql;

/**
 * <code>StatementKey</code> is a statement record that keeps a plan, a key
 * and the parameter values of a statement.
 */
class StatementKey extends BaseCursor {
    protected transient FilterState plan = null;

    protected transient Object argument = null;

    /**
     * Not cleared by release, unlike the other fields.
     */
    protected transient Object key;

    /** holds the transient parameter values. */
    protected transient Object[] paramValues = null;

    /** holds the transient parameter types. */
    protected transient int[] paramTypes = null;

    /** holds the transient parameter lengths. */
    protected transient int[] paramLengths = null;

    /**
     * Not transient, so it is the only field of this class kept when the object is serialized.
     */
    protected boolean cacheable = false;

    protected StatementKey(ColumnHolder s, FilterState plan, Object argument, Object key, Object[] paramValues, int[] paramTypes, int[] paramLengths, 
            boolean cacheable) {
        handle = s;
        this.plan = plan;
        this.argument = argument;
        this.key = key;
        this.paramValues = paramValues;
        this.paramTypes = paramTypes;
        this.paramLengths = paramLengths;
        this.cacheable = cacheable;
    }

    /**
     * paramLengths and argument are kept after release.
     */
    protected void release(int x) {
        super.release(x);
        plan = null;
        key = null;
        paramValues = null;
        paramTypes = null;
    }
}
