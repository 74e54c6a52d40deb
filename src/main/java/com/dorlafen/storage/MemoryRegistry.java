package com.dorlafen.storage;

import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.ObjectList;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Registry of named entries held in memory: entries maps a name to its object, entryNames lists
 * the names. MemoryStorageFile keeps the files of "_memory_/" in one; ArchiveFile keeps the
 * entries of an archive.
 */
public class MemoryRegistry {
    protected CaseFoldHashMap entries = new CaseFoldHashMap(32, false);
    protected ObjectList entryNames = new ObjectList(32);
    /** What the entries are read from: a ZipFile or an archive input stream; null once closed. */
    protected Object source;
    /** Format of the source: StorageFile.MODE_ZIP, MODE_GZIP, MODE_TAR or MODE_BZIP2. */
    protected int mode;

    /** Equal names; null, the root, equals only null. */
    protected static boolean namesEqual(String name1, String name2) {
        return name1 == null ? name2 == null : name1.equals(name2);
    }

    /** Whether path lies under prefix, or is prefix itself. */
    protected static boolean startsWith(String path, String prefix) {
        // The test is on characters: with prefix "a", "ab" passes too, so a directory is asked for
        // as "a/".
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
            // Null names and the entry of the directory itself ("a/" under "a") are skipped.
            if (name == null || !name.startsWith(prefix) || name.length() == prefix.length()) continue;
            String child = name.substring(prefix.length());
            int sep = child.indexOf('/');
            if (sep >= 0) child = child.substring(0, sep);
            // Each child is listed once, however many entries lie below it.
            if (!children.contains(child)) children.add(child);
        }
        String[] result = new String[children.size()];
        children.copyInto(result);
        return result;
    }

    /**
     * The names matching a wildcard in which '*' stands for any run of characters and '?' for one
     * character, neither of them crossing a '/'; case is ignored. A name with more levels than the
     * wildcard is cut to the wildcard's levels, so a directory without an entry of its own is
     * matched too. A null wildcard is "*", the names at the top level.
     */
    protected static String[] matchNames(ObjectList names, String wildcard) {
        String pattern = wildcard == null ? "*" : wildcard.toLowerCase();
        int depth = 0;
        for (int i = pattern.indexOf('/'); i >= 0; i = pattern.indexOf('/', i + 1)) depth++;
        ObjectList matched = new ObjectList(16);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            int end = -1, level = 0;
            do {
                end = name.indexOf('/', end + 1);
            } while (end >= 0 && level++ < depth);
            if (end >= 0) name = name.substring(0, end);
            // Names are compared in lower case but kept in their own case, and each is listed
            // once.
            if (matches(name.toLowerCase(), 0, pattern, 0) && !matched.contains(name)) matched.add(name);
        }
        String[] result = new String[matched.size()];
        matched.copyInto(result);
        return result;
    }

    /** Whether name from index i on matches pattern from index j on. */
    private static boolean matches(String name, int i, String pattern, int j) {
        for (; j < pattern.length(); i++, j++) {
            char c = pattern.charAt(j);
            if (c == '*') {
                for (int k = i; ; k++) {
                    if (matches(name, k, pattern, j + 1)) return true;
                    // '*' tries every end from i on, but never passes the end of the name or a
                    // '/'.
                    if (k >= name.length() || name.charAt(k) == '/') return false;
                }
            }
            if (i >= name.length() || (c == '?' ? name.charAt(i) == '/' : c != name.charAt(i))) return false;
        }
        // The whole name must be used up, so "ab" does not match "a".
        return i == name.length();
    }

    /**
     * Copies the rest of the stream into a new temporary file (kept in memory with
     * tmpdir=_memory_) and returns that file; for a zip or tar stream the rest is the current
     * entry. The stream is left open.
     * @param name name of the data, e.g. the entry
     */
    protected static StorageFile fromStream(String name, InputStream stream, ConnectionSettings settings) throws SQLException {
        return copy(stream, StoreFactory.createTemp(StorageFile.UNZIP_PREFIX, settings), settings);
    }

    /**
     * Stores data of a known size read from the stream. Data small enough to be kept in memory
     * (see StoreFactory.createTempStore) is copied at once; larger data comes as a StreamPump,
     * which copies it into a temporary file as far as readers need it, so the stream must stay
     * readable until the pump is done.
     * @param name name of the data, e.g. the entry
     * @param archive the file the stream belongs to
     */
    protected static StorageFile storeSizedEntry(String name, StorageFile archive, InputStream stream, ConnectionSettings settings, long size) throws SQLException {
        StorageFile target = StoreFactory.createTempStore(StorageFile.UNZIP_PREFIX, settings, size);
        // A memory file is filled at once, so the stream need not stay readable afterwards.
        if (target instanceof MemoryStorageFile) return copy(stream, target, settings);
        return new StreamPump(target, stream, size);
    }

    private static StorageFile copy(InputStream stream, StorageFile target, ConnectionSettings settings) throws SQLException {
        RandomAccessStore store = StoreFactory.open(target, 1, 4096, settings);
        try {
            store.copyFrom(0L, stream);
        } finally {
            // The store is closed in finally, so a failed copy does not leave it open.
            store.close();
        }
        return target;
    }

    /** Whether the entries can still be read: the source has not been closed. */
    protected boolean check(int lockMode) throws SQLException {
        return source != null;
    }

    /** Drops the source; a subclass closes it first. */
    protected void close() throws SQLException {
        source = null;
    }
}
