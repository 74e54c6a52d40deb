package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A savepoint whose id comes from one shared counter, with names compared without regard to case.
 */
class TransactionSavepoint {
    /**
     * A single lock for the whole class keeps ids from repeating across threads.
     */
    private static final transient Object LOCK = new Object();
    /**
     * The last id handed out, or 0 before the first.
     */
    private static transient int sequence = 0;

    // Returns the next savepoint id; the counter restarts after Integer.MAX_VALUE.
    private static int nextId() {
        synchronized (LOCK) {
            // Wrapping before the increment keeps ids positive: after Integer.MAX_VALUE the next
            // id is 1, so ids repeat only after about two billion savepoints.
            if (sequence == Integer.MAX_VALUE) {
                sequence = 0;
            }
            sequence += 1;
            return sequence;
        }
    }

    /**
     * Never null, because the constructor generates a name when none is given.
     */
    String name;
    int type;
    int holdability;
    int savepointId;


    /**
     * Constructs a new savepoint. When {@code transactionName} is null, a name is
     * generated from the savepoint id.
     */
    protected TransactionSavepoint(String transactionName, int type, int holdability) {
        // An id is taken even when a name is given, so every savepoint uses up one id.
        this.savepointId = nextId();
        // A generated name joins a prefix with the id, so id 7 yields "_Dorlafen_SVPT7".
        this.name =
                (transactionName == null ? "_Dorlafen_SVPT" + this.savepointId : transactionName);
        this.type = type;
        this.holdability = holdability;
    }

    /**
     * Returns the generated id of this savepoint.
     */
    public int getSavepointId() throws SQLException {
        return savepointId;
    }

    /**
     * Returns the name of this savepoint.
     */
    public String getName() throws SQLException {
        return name;
    }

    public String toString() {
        return "Savepoint [name=" + name + "]";
    }

    public int hashCode() {
        // The hash is taken of the lower-cased name so that names differing only in case hash
        // alike.
        return name.toLowerCase().hashCode();
    }

    public boolean equals(Object oth) {
        // A savepoint equals a String matching its name in any case, but equals another savepoint
        // only when it is the same object; the relation is not symmetric.
        return (oth instanceof String ? ((String)oth).equalsIgnoreCase(name) : this == oth);
    }

}
