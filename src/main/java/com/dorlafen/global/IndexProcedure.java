package com.dorlafen.global;

/**
 * Receives the row numbers an index scan or a row set hands out, one at a time.
 */
public interface IndexProcedure {

    /**
     * Called once for each row number handed out.
     */
    void add(int value);

}
