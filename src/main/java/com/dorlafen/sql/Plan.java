package com.dorlafen.sql;

/**
 * A planned statement part. It holds the statement's registry handle (the open table cursors,
 * the cache and the subqueries), which is given back once, either explicitly or at finalization
 * with id -1, and the tables it reads or writes.
 */
abstract class Plan
{
    protected transient ColumnHolder handle = null;

    /**
     * The tables of the plan; null for a plan that reads no table.
     */
    protected TableSource source = null;

    protected void finalize()
    {
        release(-1);
    }

    /**
     * After the first call the handle is null, so later calls do nothing.
     */
    protected void release(int id)
    {
        if (handle != null)
        {
            handle.release(id);
            handle = null;
        }
    }
}
