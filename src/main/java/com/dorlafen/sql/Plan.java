package com.dorlafen.sql;

/**
 * Holder of a registry handle that is given back once, either explicitly or at finalization with
 * id -1.
 */
abstract class Plan
{
    protected transient HandleRegistry handle = null;

    protected void finalize()
    {
        releaseHandle(-1);
    }

    /**
     * After the first call the handle is null, so later calls do nothing.
     */
    protected void releaseHandle(int id)
    {
        if (handle != null)
        {
            handle.add(id);
            handle = null;
        }
    }
}
