/*
 * Creates, drops and alters sequence files and reads their current and next values through a fixed
 * 39-byte header. The header holds a 4-byte type, then increment, start, min and max at 8 bytes
 * each, a 2-byte cache size and a 1-byte cycle flag. A static map serves as both a generator
 * registry and a lock table: the shared lock object marks an entry that is being loaded or is
 * exclusively held, and a SequenceGenerator marks a loaded sequence. getSequence loads a generator
 * once per name and waits while another caller holds the placeholder. Create, drop and alter claim
 * their key with acquireLock and remove that key in finally, which also discards any generator
 * stored under it.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;

import java.sql.SQLException;

public class SequenceManager {

    private transient static CaseFoldHashMap  openFiles =
        new CaseFoldHashMap(200, true);
    // placeholder entry while a sequence file is being loaded or locked
    private static final transient Object    lock = new Object();

    /**
     * Loops until it either claims the name and loads the generator itself, or finds an
     * already-loaded generator. While another caller holds the placeholder, it sleeps 5 ms and
     * retries with no timeout; interrupts are ignored.
     */
    protected static SequenceGenerator getSequence(
        SequenceValue sequence) throws
        SQLException {

        Object value;

        for (;;) {
            value = openFiles.putIfAbsent(sequence.sequenceName, lock);

            if (value == null) {
                try {

                    SequenceGenerator generator = new SequenceGenerator();

                    readCurrent(sequence, generator);

                    openFiles.put(sequence.sequenceName, generator);

                    return generator;
                } catch (SQLException e) {
                    // On a failed load the entry is set to null before the exception is rethrown.
                    openFiles.put(sequence.sequenceName, null);
                    throw e;
                }
            } else if (value instanceof SequenceGenerator) {
                return (SequenceGenerator) value;
            }
            try{
                Thread.sleep(5);
            }catch(InterruptedException ie){

            }

        }

    }

    /**
     * Under the map's monitor, claims the key when it is absent or holds a loaded generator,
     * replacing it with the lock object. Retries every 5 ms until the timeout is used up: timeout
     * 12 gives attempts at 12, 7 and 2, and a timeout of 0 still gets one attempt. An interrupted
     * sleep does not reduce the timeout.
     */
    protected static final boolean acquireLock(CaseFoldHashMap openFiles,
                                               String sequenceName,
                                               int timeout) {

        do {
            synchronized (openFiles) {
                Object o = openFiles.get(sequenceName);

                if (o == null || o instanceof SequenceGenerator) {
                    openFiles.put(sequenceName, lock);
                    return true;
                }
            }

            try {

                Thread.sleep(5);
                timeout -= 5;
            } catch (InterruptedException ex) {
            }

        } while (timeout > 0);

        return false;

    }

    /**
     * Offsets: type 0, increment 4, start 12, min 20, max 28, cache size 36 (2 bytes), cycle flag
     * 38; 39 bytes in all.
     */
    private static byte[] toBytes(SequenceOptions options) throws SQLException {

        byte[] b = new byte[4 + 8 + 8 + 8 + 8 + 2 + 1];

        ByteCodec.write(options.dataType,     b, 0,      4);
        ByteCodec.write(options.increment, b, 4,      8);
        ByteCodec.write(options.start,     b, 4 + 8,  8);
        ByteCodec.write(options.minValue,      b, 4 + 8 + 8,  8);
        ByteCodec.write(options.maxValue,        b, 4 + 8 + 8 + 8,  8);
        ByteCodec.write(options.cacheSize,      b, 4 + 8 + 8 + 8 + 8,  2);

        if (options.cycle) {
            b[b.length - 1] = 1;
        }

        return b;
    }

    /**
     * Mirrors toBytes. A stored cache size of 0 or less reads as 1, and any nonzero last byte
     * means cycle.
     */
    private static void fromBytes(SequenceOptions options, byte[] bytes) throws
        SQLException {

        options.dataType     = ByteCodec.readInt(bytes, 0, 4);
        options.increment = ByteCodec.readLong(bytes,     4, 8);
        options.start     = ByteCodec.readLong(bytes,     4 + 8, 8);
        options.minValue      = ByteCodec.readLong(bytes,     4 + 8 + 8, 8);
        options.maxValue        = ByteCodec.readLong(bytes,     4 + 8 + 8 + 8, 8);
        options.cacheSize      = ByteCodec.readInt(bytes,     4 + 8 + 8 + 8 + 8, 2);

        if (options.cacheSize<=0) options.cacheSize = 1;

        options.cycle     = bytes[bytes.length - 1] != 0;
    }

    /**
     * When the configured root is a file rather than a directory, sequences are placed beside it
     * in its parent directory.
     */
    protected static StorageFile getSequenceFile(AbstractConnection connection,
                                               ColumnRef sequence) throws
        SQLException {

        StorageFile db = connection.getSettings().rootDirectory;

        if (db != null && db.isPlainFile()) {

            db = db.getParent();

        }

        return AbstractConnection.resolveTableFile(connection, db, sequence,
            "SEQ", false);
    }

    /**
     * Options are parsed before the file is checked, so invalid options fail before any change. An
     * existing file returns 0 with ifNotExists and fails otherwise; a directory with that name
     * always fails. Returns 1 after writing the header.
     */
    protected static int createSequence(AbstractConnection connection,
                                       boolean ifNotExists,
                                       ColumnRef sequence,
                                       CompactHashMap optionsMap) throws
        SQLException {

        SequenceOptions options = SequenceOptions.parseOptions(optionsMap);
        StorageFile file = getSequenceFile(connection, sequence);

        if (file.exists()) {
            if (file.isPlainFile()) {
                if (ifNotExists) {
                    return 0;
                }

                throw SQLState.SQLException("Failed to create sequence " +
                    file + " because it exists.", 786710);
            }

            throw SQLState.SQLException(
                "Failed to create sequence " + file +
                " because there is a directory with the same name.", 245760);


        }

        String lockName = AbstractTable.makeSimpleKey(file,
            connection.getCacheSize());

        boolean locked = false;

        try {
            // The assignment records whether this call took the lock, which the finally block
            // relies on.
            if (locked = acquireLock(openFiles, lockName,
                            connection.getSettings().lockTimeout)) {
                StoreFactory.writeBytes(file, null, connection.getCacheSize(),
                                        connection.getSettings());
                RandomAccessStore ras = StoreFactory.open(file, 1,
                    connection.getCacheSize(),
                    new ConnectionSettings(0, null, null, null));

                try {
                    ras.writeAt(0, toBytes(options));
                } finally {
                    ras.close();
                    ras = null;
                }

                return 1;
            } else {
                throw SQLState.SQLException("Failed to create sequence " + file +
                                          " because it's open.", 4097);
            }
        } finally {
            // The lock entry is removed only when this call placed it, so an entry placed by
            // another holder stays.
            if (locked) {
                openFiles.remove(lockName);
            }
        }

    }

    /**
     * A missing file returns 0 with ifExists and fails otherwise. A directory fails. The file is
     * deleted only while the lock is held; returns 1.
     */
    protected final static int dropSequence(AbstractConnection connection,
                                            boolean ifExists,
                                            ColumnRef sequence) throws
        SQLException {

        StorageFile file = getSequenceFile(connection, sequence);

        if (!file.exists()) {
            if (ifExists) {
                return 0;
            }

            throw SQLState.SQLException("Failed to drop sequence " +
                                      file + " because it doesn't exist.",
                                      212992);
        }

        if (!file.isPlainFile()) {
            throw SQLState.SQLException(
                "Failed to drop sequence " + file +
                " because it is a directory, not a file.", 212992);
        }

        String lockName = AbstractTable.makeSimpleKey(file,
            connection.getCacheSize());

        boolean locked = false;

        try {
            if (locked = acquireLock(openFiles, lockName,
                            connection.getSettings().lockTimeout)) {
                file.delete();

                return 1;
            } else {
                throw SQLState.SQLException("Failed to drop sequence " + file +
                                          " because it's open.", 4097);
            }
        } finally {
            if (locked) {
                openFiles.remove(lockName);
            }
        }

    }

    /**
     * Reads the full header, applies the requested changes to the decoded options and rewrites all
     * 39 bytes. A header shorter than 39 bytes is rejected without writing.
     */
    protected static int alterSequence(AbstractConnection connection,
                                     ColumnRef sequence,
                                     CompactHashMap optionsMap) throws
        SQLException {

        StorageFile file = getSequenceFile(connection, sequence);

        if (file.isPlainFile()) {
            String lockName = AbstractTable.makeSimpleKey(file,
                connection.
                getCacheSize());

            boolean locked = false;

            try {
                if (locked = acquireLock(openFiles, lockName,
                                connection.getSettings().lockTimeout)) {
                    RandomAccessStore ras = StoreFactory.open(file, 1,
                        connection.
                        getCacheSize(),
                        new ConnectionSettings(0, null, null, null));

                    try {
                        byte[] b = new byte[4 + 8 + 8 + 8 + 8 + 2 + 1];
                        int    readBytes;

                        readBytes = ras.readAt(0, b);

                        if (readBytes < b.length) {

                            throw SQLState.SQLException(
                                "An invalid sequence file", 147456);
                        }

                        SequenceOptions options = new SequenceOptions();

                        fromBytes(options, b);
                        SequenceOptions.alterOptions(options, optionsMap);
                        ras.writeAt(0, toBytes(options));
                    } finally {
                        ras.close();
                        ras = null;
                    }

                    return 1;
                } else {
                    throw SQLState.SQLException("Failed to alter sequence " +
                        file +
                        " because it's open.", 4097);
                }
            } finally {
                if (locked) {
                    openFiles.remove(lockName);
                }
            }
        }

        // Reached only when no plain file exists; a directory with that name gets its own error.
        if (file.isExtractable()) {
            throw SQLState.SQLException(
                "Failed to alter sequence " + file +
                " because there is a directory with the same name.",
                245760);
        }

        throw SQLState.SQLException("Failed to alter sequence " + file +
                                  " because it doesn't exist.", 786710);
    }

    /**
     * Reads the header without changing it, setting blockSize from the type field and cachedValue
     * from the decoded options.
     */
    protected static void readCurrent(SequenceValue sequence,
                                SequenceGenerator generator) throws
        SQLException {

        if (sequence.sequence.isPlainFile()) {
            RandomAccessStore ras = StoreFactory.open(sequence.sequence, 1,
                sequence.connectionId,
                new ConnectionSettings(0, null, null, null));

            try {
                byte[] b = new byte[4 + 8 + 8 + 8 + 8 + 2 + 1];
                int    readBytes;

                readBytes = ras.readAt(0, b);

                if (readBytes < b.length) {

                    throw SQLState.SQLException("An invalid sequence file",
                        147456);
                }

                SequenceOptions options = new SequenceOptions();

                fromBytes(options, b);
                generator.blockSize = options.dataType;
                generator.cachedValue       = (SequenceGenerator.toNumber(options));

            } finally {
                ras.close();
                ras = null;
            }
        } else if (sequence.sequence.isExtractable()) {
            throw SQLState.SQLException(
                "Failed to get current sequence " + sequence.sequence +
                " because there is a directory with the same name.",
                245760);
        } else {
            throw SQLState.SQLException(
                "Failed to get current sequence " + sequence.sequence +
                " because it doesn't exist.", 786710);
        }

    }

    /**
     * Like readCurrent, but passes the options to generator.advance and then writes back only the
     * 8-byte start field at offset 12, so the next read begins from the advanced start.
     */
    protected static void readSequence(SequenceValue sequence,
                                 SequenceGenerator generator
                                 ) throws SQLException {

        if (sequence.sequence.isPlainFile()) {
            RandomAccessStore ras = StoreFactory.open(sequence.sequence, 1,
                sequence.connectionId,
                new ConnectionSettings(0, null, null, null));

            try {
                byte[] b = new byte[4 + 8 + 8 + 8 + 8 + 2 + 1];
                int    readBytes;

                readBytes = ras.readAt(0, b);

                if (readBytes < b.length) {

                    throw SQLState.SQLException("An invalid sequence file",
                        147456);
                }

                SequenceOptions options = new SequenceOptions();

                fromBytes(options, b);
                generator.blockSize = options.dataType;

                generator.advance(options);

                ByteCodec.write(options.start, b, 4 + 8, 8);

                ras.writeRangeAt(4 + 8, b, 4 + 8, 8);
            } finally {
                ras.close();
                ras = null;
            }
        } else if (sequence.sequence.isExtractable()) {
            throw SQLState.SQLException(
                "Failed to get sequence " + sequence.sequence +
                " because there is a directory with the same name.",
                245760);
        } else {
            throw SQLState.SQLException(
                "Failed to get sequence " + sequence.sequence +
                " because it doesn't exist.", 212992);
        }

    }
}
