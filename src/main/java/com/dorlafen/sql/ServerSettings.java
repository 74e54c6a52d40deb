package com.dorlafen.sql;

/**
 * Settings of the process the driver runs in.
 */
final class ServerSettings {

    /**
     * 1 when the driver serves remote clients, which keep using the temporary ids of rows
     * inserted in a transaction after it commits: the isolation cursors then map those ids to the
     * real row numbers. 0 for the embedded driver.
     */
    static int mode = 0;

    /**
     * Never instantiated; only the static field is used.
     */
    private ServerSettings() {
    }
}
