package com.dorlafen.sql;

/**
 * A joined row cursor that waits for the end of its transaction (JoinedRows.joinRow).
 */
public interface RowListener extends TransactionEndListener {
}
