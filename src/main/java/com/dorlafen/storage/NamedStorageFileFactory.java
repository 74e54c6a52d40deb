/*
 * Loader that builds a CompressFile from the name, the context cast to StorageFile, gain, type and
 * the connection settings.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

class NamedStorageFileFactory implements ItemLoader {

    public Object load(String name, int type, Object context, int gain, ConnectionSettings cxt, Object gain3) throws SQLException {
        return new CompressFile(name, (StorageFile) context, gain, type, cxt);
    }
}
