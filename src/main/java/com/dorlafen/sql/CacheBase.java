/*
 * Base state for caches: a row list and two hash maps, all created empty by the constructor, plus
 * a storage file and a last-access time that subclasses set.
 */
package com.dorlafen.sql;

import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.storage.StorageFile;

class CacheBase {
    protected ObjectList rowList;
    protected IntHashMap keyIndex;
    protected CaseFoldHashMap valueMap;
    // 存储文件
    protected StorageFile storage;
    protected long lastAccess;

    protected CacheBase() {
        this.rowList = new ObjectList();
        this.keyIndex = new IntHashMap(16, true);
        this.valueMap = new CaseFoldHashMap(16, true);
    }

}
