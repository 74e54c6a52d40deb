/*
 * Adds index definitions for a DBF table on disk. The file name is resolved under the parent
 * directory with a dbf extension and checked for writability. It is then passed, with the
 * directory, the name and the SQL expression, to DBFIndex.addIndexes.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.StorageFile;

import java.io.File;
import java.sql.SQLException;

public class OpenAPI
    extends com.dorlafen.sql.OpenAPI {

  /**
   * Holds only static methods, so no instance is ever created.
   */
  private OpenAPI() {
  }

  public static void addIndexInfoToCGP(String parentDir,
                                       String fileName,
                                       String sqlExpression) throws SQLException {
    StorageFile mainFile =
        new DiskStorageFile(new File(parentDir),
                            new ConnectionSettings(0, null, null, null))
        .resolveUri(fileName, "dbf");
    // A table file that can't be written is rejected before any index is added.
    if (!mainFile.isWritable()) {
      throw SQLState.SQLException(mainFile
                                  + " doesn't exist or isn't a file.",
                                  212992);
    }
    DBFIndex.addIndexes(mainFile, new String[] {parentDir, fileName,
                        sqlExpression});
  }
}
