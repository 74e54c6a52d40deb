package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Told once when the transaction it was added to ends (Transaction.addListener).
 */
public interface TransactionEndListener {

    /**
     * Takes no arguments, so a listener must keep whatever it needs to act on.
     */
    void transactionEnded() throws SQLException;
}
