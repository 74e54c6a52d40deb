/*
 * A chained hash table from Object keys to Object values, where string keys can match regardless
 * of case when ignoreCase is set at construction. Each operation gets a hash through hashOf, which
 * caches the last key's hash. It picks a bucket by clearing the sign bit and taking the remainder
 * by the bucket count, then walks that chain comparing the stored hash first and keysEqual second.
 * New entries go at the head of their chain, and once count reaches threshold the array grows by
 * rehash before the insert. Every public method that reads or changes the buckets is synchronized
 * on the map, and that lock also guards the shared hash cache.
 */
package com.dorlafen.global;

/**
 * 支持键可以忽略大小写的哈希表
 */
public class CaseFoldHashMap {
    /**
     * Each slot heads a singly linked chain of entries whose (hash & 2147483647) % buckets.length
     * equals the slot index; only rehash replaces the array.
     */
    protected transient CacheEntry[] buckets;
    /**
     * Number of entries across all chains: put and putIfAbsent add one only for a new key, remove
     * subtracts one, and clear resets it to zero.
     */
    protected transient int count;
    /**
     * Entry count at which the next new key triggers rehash, kept as (int)(buckets.length *
     * loadFactor).
     */
    protected int threshold;
    private float loadFactor;
    private transient int initialCapacity;


    /**
     * 字符转大写的对照表
     */
    private static int upperCaseTable[] = new int[256];

    static {
        // Precomputes Character.toUpperCase for code units 0 to 255 so hashing common characters
        // is a table read; the char loop can stop at 256 because the comparison widens to int.
        for (char c = 0; c < 256; ++c) {
            upperCaseTable[c] = Character.toUpperCase(c);
        }
    }

    /**
     * 取字串忽略大小写哈希编码，非字串则调用默认编码
     */
    protected final static int hashCodeOf(Object key, boolean caseFold) {
        // Strings hash by case-folded sampling only when caseFold is true; byte, short and int
        // arrays hash by content, null hashes to 0, and anything else uses its own hashCode.
        if (key instanceof String) {
            if (caseFold) {
                String str = (String) key;
                int h = 0;

                // 为了性能，只按固定间隔取约五个字符参与计算。
                int n = str.length();
                // Example: a 12-character string gives step 1 + 12/5 = 3, so the characters at
                // indices 1, 4, 7 and 10 are mixed in; because the loop starts at index 1, index 0
                // never enters the hash and a one-character string hashes to 0, leaving keysEqual
                // to separate colliding keys.
                int step = 1 + (n / 5);
                char c;
                for (int i = 1; i < n; i += step) {
                    c = str.charAt(i);
                    // Upper-casing each sampled character gives strings that differ only in case
                    // the same hash, so they land in the same bucket where equalsIgnoreCase can
                    // match them.
                    h = 31 * h + ((c < 256) ? upperCaseTable[c] : Character
                        .toUpperCase(c));
                }
                return h;
            } else {
                return key.hashCode();
            }
        } else if (key instanceof byte[]) {
            return hashBytes((byte[]) key);
        } else if (key == null) {
            return 0;
        } else {
            if (key instanceof short[]) {
                return hashShorts((short[]) key);
            } else if (key instanceof int[]) {
                return hashInts((int[]) key);
            } else {
                return key.hashCode();
            }
        }
    }

    /**
     * 比较键对
     */
    protected final static boolean keysEqual(Object mapkey, Object key,
        boolean caseFold) {
        // Identity is checked first, so the same object always matches; case-insensitive
        // comparison applies only when folding is on and both sides are strings, and every other
        // pair is decided by ValueConverter.valuesEqual.
        if (mapkey == key) {
            return true;
        } else if (caseFold && ((mapkey instanceof String))
            && ((key instanceof String))) {
            return ((String) mapkey).equalsIgnoreCase((String) key);
        } else {
            return ValueConverter.valuesEqual(mapkey, key);
        }
    }

    private static final int hashBytes(byte[] bytes) {
        int h = 0;
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 255 treats each byte as unsigned, so byte -1 contributes 255; the short
            // and int versions below add their signed values.
            h = 31 * h + (bytes[i] & 255);
        }
        return h;
    }

    private static final int hashShorts(short[] shorts) {
        int h = 0;
        for (int i = 0; i < shorts.length; ++i) {
            h = 31 * h + shorts[i];
        }
        return h;
    }

    private static final int hashInts(int[] ints) {
        int h = 0;
        for (int i = 0; i < ints.length; ++i) {
            h = 31 * h + ints[i];
        }
        return h;
    }

    /**
     * 
     * 得到元素的数量
     * @return 
     */
    public synchronized int getCount() {
        return count;
    }

    private boolean ignoreCase;

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public CaseFoldHashMap(int initialCapacity, float loadFactor,
        boolean ignoreCase) {
        // A negative capacity falls back to 11 and zero to 1, so the bucket array is never empty
        // and the modulo in every lookup has a non-zero divisor.
        if (initialCapacity < 0) {
            initialCapacity = 11;
        } else if (initialCapacity == 0) {
            initialCapacity = 1;

        }
        this.initialCapacity = initialCapacity;
        // A non-positive or NaN load factor becomes 0.75.
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            loadFactor = 0.75f;
        }
        this.loadFactor = loadFactor;
        this.buckets = new CacheEntry[initialCapacity];
        // With capacity 1 and factor 0.75 this yields threshold 0, so the first new key rehashes
        // to 3 buckets (threshold 2) before it is stored.
        this.threshold = (int) (initialCapacity * loadFactor);
        this.ignoreCase = ignoreCase;
    }

    public CaseFoldHashMap(int i, boolean caseFold) {
        this(i, 0.75F, caseFold);
    }

    public CaseFoldHashMap() {
        this(11, 0.75F, false);
    }

    public CaseFoldHashMap(int i) {
        this(i, 0.75F, false);
    }

    public CaseFoldHashMap(int i, float f) {
        this(i, f, false);
    }

    private void rehash() {
        int i = buckets.length;
        CacheEntry[] ae = buckets;
        // The table grows to 2n+1 slots; from the default 11 that is 23 slots with threshold
        // (int)(23 * 0.75) = 17.
        int j = i * 2 + 1;
        CacheEntry[] ae1 = new CacheEntry[j];
        threshold = (int) (j * loadFactor);
        buckets = ae1;
        // Entries are moved, not copied: each node is relinked at the head of its new chain using
        // its stored hash, so no hash is recomputed and order within a chain can reverse.
        for (int k = i; --k >= 0;) {
            CacheEntry cacheentry = ae[k];
            while (cacheentry != null) {
                CacheEntry cacheentry1 = cacheentry;
                cacheentry = cacheentry.next;
                int l = (cacheentry1.hash & 2147483647) % buckets.length;
                cacheentry1.next = ae1[l];
                ae1[l] = cacheentry1;
            }
        }

    }

    /**
     * 添加对象到Map中
     * 
     */
    public synchronized Object put(Object key, Object value) {
        int hash = hashOf(key);
        // Clearing the sign bit keeps the index non-negative; a hash of -1 becomes 2147483647,
        // which lands in slot 1 of an 11-slot table.
        int index = (hash & 2147483647) % buckets.length;
        CacheEntry e = buckets[index];
        for (; e != null; e = e.next) {
            // Comparing the stored hash before keysEqual skips the costlier equality test for most
            // chain members; a match replaces the value in place and leaves the stored key and the
            // count unchanged.
            if (e.hash == hash && keysEqual(e.key, key, ignoreCase)) {
                Object obj = e.extra;
                e.extra = value;
                return obj;
            }
        }
        // Growth is checked only for a new key and before it is linked, so the index must be
        // recomputed against the new length.
        if (count >= threshold) {
            rehash();
            index = (hash & 2147483647) % buckets.length;
        }
        e = new CacheEntry(hash, key, value, buckets[index]);
        buckets[index] = e;
        count++;
        return null;
    }

    /**
     * 键不存在时才添加，已存在则返回原有的值
     */
    public synchronized Object putIfAbsent(Object key, Object value) {
        // Same lookup as put, but an existing entry's value is returned untouched; null comes back
        // both for a new key and for an existing key whose value is null.
        int hash = hashOf(key);
        int index = (hash & 2147483647) % buckets.length;
        CacheEntry e = buckets[index];
        for (; e != null; e = e.next) {
            if (e.hash == hash && keysEqual(e.key, key, ignoreCase)) {
                return e.extra;
            }
        }
        if (count >= threshold) {
            rehash();
            index = (hash & 2147483647) % buckets.length;
        }
        e = new CacheEntry(hash, key, value, buckets[index]);
        buckets[index] = e;
        count++;
        return null;
    }

    public synchronized void putAll(CaseFoldHashMap map) {
        // Each entry of the given map goes through put, so keys are rehashed under this map's case
        // setting and matching keys take the incoming value.
        for (int i = 0; i < map.buckets.length; i++) {
            CacheEntry e = map.buckets[i];
            while (e != null) {
                put(e.key, e.extra);
                e = e.next;
            }
        }
    }

    /**
     * 
     * 枚举键值
     * 
     * @param map
     * 
     */
    public synchronized void forEach(RedBlackTreeMap map) {
        // Hands every entry to the given map's put in bucket order, leaving this map unchanged.
        for (int i = 0; i < buckets.length; i++) {
            CacheEntry e = buckets[i];
            while (e != null) {
                map.put(e.key, e.extra);
                e = e.next;
            }
        }
    }

    /**
     * 
     * 清空
     * 
     */
    public synchronized void clear() {
        // Slots are nulled but the array keeps its grown length and threshold, so a cleared map
        // does not shrink.
        if (count > 0) {
            for (int i = buckets.length; --i >= 0;) {
                buckets[i] = null;
            }

            count = 0;
        }
    }

    /**
     * 取哈希码，在临近调用，以加速。
     */
    private Object lastKey = null;

    private int lastHash = 0;

    /**
     * Reuses lastHash when the same object, by identity, is passed again; an equal but distinct
     * key recomputes. Every caller is a synchronized method, which keeps lastKey and lastHash
     * paired.
     */
    private int hashOf(Object key) {
        if (key != lastKey) {
            lastKey = key;
            lastHash = hashCodeOf(key, ignoreCase);
        }

        return lastHash;
    }

    /**
     * 
     * 取得键值
     * 
     * @param key
     * @return
     */
    public synchronized Object get(Object key) {
        // An empty map answers null without hashing; null is also returned when the key maps to a
        // null value.
        if (count > 0) {
            int hash = hashOf(key);
            int index = (hash & 2147483647) % buckets.length;
            CacheEntry e = buckets[index];
            for (; e != null; e = e.next) {
                if (e.hash == hash && keysEqual(e.key, key, ignoreCase)) {
                    // With folding on, a found string entry takes the caller's key object, so
                    // later keys() calls return the spelling most recently looked up, while the
                    // stored hash stays as first computed.
                    if ((ignoreCase) && (e.key != key)
                        && (e.key instanceof String)) {
                        e.key = key;
                    }
                    return e.extra;
                }
            }

        }
        return null;
    }

    /**
     * 
     * 根据键值查找键
     * 
     * @param val
     *            需要键的值
     * @return 如果没有找到返回null
     */
    public synchronized Object getKey(Object val) {
        // Scans every bucket in index order and returns the key of the first entry whose value
        // matches under keysEqual, so string values also compare without case when folding is on.
        if (count > 0) {
            for (int i = 0; i < buckets.length; i++) {
                CacheEntry e = buckets[i];
                for (; e != null; e = e.next) {
                    if (keysEqual(e.extra, val, ignoreCase)) {
                        return e.key;
                    }
                }

            }

        }
        return null;
    }

    /**
     * 
     * 是否包含键值
     * 
     * @param key
     * @return
     */
    public synchronized boolean containsKey(Object key) {
        if (count > 0) {
            int hash = hashOf(key);
            int index = (hash & 2147483647) % buckets.length;
            CacheEntry e;
            for (e = buckets[index]; e != null; e = e.next) {
                if (e.hash == hash && keysEqual(e.key, key, ignoreCase)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * 
     * 根据键删除元素
     * 
     * @param key
     * @return
     */
    public synchronized Object remove(Object key) {
        CacheEntry e = null;
        if (count > 0) {
            int hash = hashOf(key);
            int index = (hash & 2147483647) % buckets.length;

            e = buckets[index];
            // _e trails one node behind e so the match can be unlinked; with no predecessor, the
            // slot head moves to the next node.
            for (CacheEntry _e = null; e != null; e = e.next) {
                if (e.hash == hash && keysEqual(e.key, key, ignoreCase)) {
                    if (_e != null)
                        _e.next = e.next;
                    else
                        buckets[index] = e.next;
                    count--;
                    Object obj = e.extra;
                    // The detached entry drops its value reference after the value is captured for
                    // the return.
                    e.extra = null;
                    return obj;
                }
                _e = e;
            }

        }
        return null;
    }

    /**
     * 
     * 取值的顺序列表
     * 
     * @return
     */
    public synchronized Object[] values() {

        // Sized by count and filled in bucket-index then chain order, which follows hashes rather
        // than insertion; keys() walks the same order, so index i of both arrays refers to one
        // entry if the map is not changed between the calls.
        Object[] values = new Object[count];
        if (count > 0) {
            for (int i = 0, n = 0; i < buckets.length; i++) {
                CacheEntry e = buckets[i];
                while (e != null) {
                    values[n++] = e.extra;
                    e = e.next;
                }
            }
        }

        return values;

    }

    /**
     * 
     * 取键的顺序列表
     * 
     * @return
     */
    public synchronized Object[] keys() {
        // Uses the same traversal as values(), giving an empty array when count is 0.
        Object[] keys = new Object[count];
        if (count > 0) {
            for (int i = 0, n = 0; i < buckets.length; i++) {
                CacheEntry e = buckets[i];
                while (e != null) {
                    keys[n++] = e.key;
                    e = e.next;
                }
            }
        }

        return keys;
    }

}
