package com.dorlafen.storage;

import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.ObjectList;

/**
 * Registry of named entries held in memory: entries maps a name to its object, entryNames lists
 * the names. MemoryStorageFile keeps the files of "_memory_/" in one; ArchiveFile keeps the
 * entries of an archive.
 */
public class MemoryRegistry {
    protected CaseFoldHashMap entries = new CaseFoldHashMap(32, false);
    protected ObjectList entryNames = new ObjectList(32);

    /** Equal names; null, the root, equals only null. */
    protected static boolean namesEqual(String name1, String name2) {
        return name1 == null ? name2 == null : name1.equals(name2);
    }

    /** Whether path lies under prefix, or is prefix itself. */
    protected static boolean startsWith(String path, String prefix) {
        return path != null && prefix != null && path.startsWith(prefix);
    }

    /**
     * The names of the entries directly under the path: "a/b" and "a/c/d" under "a" give "b" and
     * "c"; a null path is the root.
     */
    protected static String[] listChildren(ObjectList names, String path) {
        String prefix = path == null ? "" : path + '/';
        ObjectList children = new ObjectList(16);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            if (name == null || !name.startsWith(prefix) || name.length() == prefix.length()) continue;
            String child = name.substring(prefix.length());
            int sep = child.indexOf('/');
            if (sep >= 0) child = child.substring(0, sep);
            if (!children.contains(child)) children.add(child);
        }
        String[] result = new String[children.size()];
        children.copyInto(result);
        return result;
    }
}
