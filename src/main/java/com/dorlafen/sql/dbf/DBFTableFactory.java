package com.dorlafen.sql.dbf;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.ItemLoader;
import com.dorlafen.storage.StorageFile;

import java.sql.SQLException;

/**
 * Item loader that builds a DbfTable. idx must be a StorageFile and state the store options; the
 * charset, lock wait and delayed close come from the settings.
 */
final class DBFTableFactory implements ItemLoader {
  public Object load(final String name, int state,
                     final Object idx,
                     int opMode, final ConnectionSettings props0,
                     Object reference) throws SQLException {
    return new DbfTable(name,
                   (StorageFile) idx,
                   opMode,
                   state,
                   props0.charSet,
                   props0.lockTimeout, props0.delayedCloseMillis);
  }

  protected DBFTableFactory() {
  }
}
