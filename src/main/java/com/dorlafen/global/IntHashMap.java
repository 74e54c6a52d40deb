/*
 * A chained hash table from Object keys to primitive int values that reuses CaseFoldHashMap's
 * static hashCodeOf and keysEqual, so string keys match without case when ignoreCase is set.
 * Bucket choice, growth to 2n+1 slots and the one-key hash cache follow the same scheme.
 * Integer.MIN_VALUE stands for an absent entry in the results of put, putIfAbsent, get and remove.
 */
package com.dorlafen.global;

/**
 * 支持键可以忽略大小格式的哈希表
 */
public  class IntHashMap {
    private transient IntHashEntry[] buckets;
    private transient int count;
	private int threshold;
    private float loadFactor;
    private transient int initialCapacity; 
    
    /**
     * 
     * @return 元素数量
     */
    public synchronized int getSize(){
    	return count;
    }

	private boolean ignoreCase;
    
    public boolean isIgnoreCase() {
		return ignoreCase;
	}


	public IntHashMap(int initialCapacity, float loadFactor,boolean ignoreCase) {

		// Negative capacity becomes 11 and zero becomes 1, keeping every modulo divisor positive.
		if (initialCapacity < 0) {
			initialCapacity = 11;
		} else if (initialCapacity == 0) {
			initialCapacity = 1;

		}

		this.initialCapacity = initialCapacity;

		if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
			loadFactor = 0.75f;
		}

		this.loadFactor = loadFactor;
		this.buckets = new IntHashEntry[initialCapacity];
		this.threshold = (int) (initialCapacity * loadFactor);
		this.ignoreCase = ignoreCase;
	}


	/**
	 * 
	 * 创建哈希表
	 * @param i 初始化长度
	 * @param caseFold 是否忽略大小写字符
	 */
	public IntHashMap(int i, boolean caseFold) {
	    this(i, 0.75F, caseFold);
	}

	public IntHashMap(int i) {
	    this(i, 0.75F, false);
	}

	private void rehash() {
		int i = this.buckets.length;
		IntHashEntry[] ae = this.buckets;
		int j = i * 2 + 1;
		IntHashEntry[] ae1 = new IntHashEntry[j];
		this.threshold = (int) (j * this.loadFactor);
		this.buckets = ae1;
		for (int k = i; --k >= 0;) {
			for (IntHashEntry cacheentry = ae[k]; cacheentry != null;) {
				IntHashEntry cacheentry1 = cacheentry;
				cacheentry = cacheentry.next;
				// Uses j, the new length, which equals buckets.length after the swap above.
				int l = (cacheentry1.hash & 2147483647) % j;
				cacheentry1.next = ae1[l];
				ae1[l] = cacheentry1;
			}
		}

	}
	/**
	 * 
	 * @param key 关键字
	 * @param value 值
	 * @return 返回旧有的值
	 */
	public synchronized int put (Object key, int value){
	  // Returns the replaced value for an existing key, or Integer.MIN_VALUE after adding a new
	  // one; a key that held Integer.MIN_VALUE returns that same number, so the result alone does
	  // not tell the two cases apart.
	  int hash = hashOf(key);
		int index = (hash & 2147483647) % this.buckets.length;
		
		for (IntHashEntry e = this.buckets[index]; e != null; e = e.next) {
			if (e.hash == hash && CaseFoldHashMap.keysEqual(e.key, key, this.ignoreCase)) {
				int oldValue = e.value;
				e.value = value;
				return oldValue;
			}
		}
		// Growth is checked before the new node is linked, so the index is recomputed for the new
		// length.
		if (count >= this.threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();
			index = (hash & 2147483647) % this.buckets.length;
		}
		IntHashEntry e = new IntHashEntry(hash, key, value, this.buckets[index]);
		this.buckets[index] = e;
		++count;
		return Integer.MIN_VALUE;
	}
	
	/**
	 * 
	 * 添加如果原有值不存在
	 * @param key
	 * @param value 
	 * @return 没有添加返回旧值，否则则返回Integer.MIN_VALUE 表示添加成功
	 */
	public synchronized int putIfAbsent (Object key, int value){
		  // An existing value is returned unchanged and the new value is dropped.
		  int hash = hashOf(key);
			int index = (hash & 2147483647) % this.buckets.length;
			
			for (IntHashEntry e = this.buckets[index]; e != null; e = e.next) {
				if (e.hash == hash && CaseFoldHashMap.keysEqual(e.key, key, this.ignoreCase)) {
				
					return e.value;
				}
			}
			if (count >= this.threshold) {
				// Rehash the table if the threshold is exceeded
				rehash();
				index = (hash & 2147483647) % this.buckets.length;
			}
			IntHashEntry e = new IntHashEntry(hash, key, value, this.buckets[index]);
			this.buckets[index] = e;
			++count;
			return Integer.MIN_VALUE;
	}
	
	/**
	 * 
	 * @param map 哈希表
	 */
	public synchronized void putAll(IntHashMap map) {
		for (int i = 0; i < map.buckets.length; i++) {
			for (IntHashEntry e = map.buckets[i]; e != null; e = e.next) {
				// Every entry is copied through put, so the other map's keys are rehashed under
				// this map's ignoreCase setting.
				put(e.key, e.value);
			}
		}
	}
	
	

	/**
	 * 清空
	 *
	 */
	public synchronized void clear() {
		if (this.count > 0) {
			for (int i = this.buckets.length; --i >= 0;) {
				this.buckets[i] = null;
			}

			this.count = 0;
		}
	}
	
	// 缓存最近一次的键和哈希码，以加速临近的调用
	private Object lastKey = null;

	private int lastHash = 0;
	
	/**
	 * Checks only identity against the last key, so an equal but distinct key object recomputes
	 * the hash.
	 */
	private int hashOf(Object key) {
		if (key != this.lastKey) {
			lastKey = key;
			this.lastHash = CaseFoldHashMap.hashCodeOf(key, ignoreCase);
		}

		return this.lastHash;
	}

	 

	/**
	 * 
	 * @param key 关键字
	 * @return 没找到返回默认值Integer.MIN_VALUE ，找到返回对应的值
	 */
	public synchronized int get(Object key) {
		// An empty map returns the miss value without hashing.
		if (this.count > 0) {
			int hash = hashOf(key);
			int index = (hash & 2147483647) % this.buckets.length;
			
			for (IntHashEntry e = this.buckets[index]; e != null; e = e.next) {
				if (e.hash == hash && CaseFoldHashMap.keysEqual(e.key, key, this.ignoreCase)) {
					// As in CaseFoldHashMap.get, a case-folded hit replaces the stored string with
					// the caller's key object while keeping the stored hash.
					if (this.ignoreCase && e.key != key && e.key instanceof String) {
						e.key = key;
					}
					return e.value;
				}
			}

		}
		return Integer.MIN_VALUE;
	}

	/**
	 * 
	 * 根据键值查找键
	 * 
	 * @param val
	 *            需要键的值
	 * @return 如果没有找到返回null
	 */
	public synchronized Object getKey(int val) {
		if (count > 0) {
			for (int i = 0; i < buckets.length; i++) {
				IntHashEntry e = buckets[i];
				for (; e != null; e = e.next) {
					// Plain int equality over every bucket: the first match in bucket order wins,
					// and null means no entry holds that value.
					if (e.value == val) {
						return e.key;
					}
				}

			}

		}
		return null;
	}

 

	/**
	 * 
	 * @param key
	 *            关键字
	 * @return 没找到返回默认值Integer.MIN_VALUE ，找到返回对应的值，并删除键对
	 */
	public synchronized int remove(Object key) {
		 
			// No emptiness guard is needed because the array always has at least one slot; the
			// loop advances _e together with e, so it always points to the node before e.
			int hash = hashOf(key);
			int index = (hash & 2147483647) % this.buckets.length;
			IntHashEntry e = this.buckets[index];
			for (IntHashEntry _e = null; e != null; _e = e, e = e.next) {
				if (e.hash == hash && CaseFoldHashMap.keysEqual(e.key, key, this.ignoreCase)) {
					if (_e != null) {
						_e.next = e.next;
					} else {
						this.buckets[index] = e.next;
					}
					--this.count;
				 
					// The removed value is returned, while Integer.MIN_VALUE below means the key
					// was absent.
					return e.value;
				}
			}

		 
		return Integer.MIN_VALUE;
	}

	/**
	 * 
	 * 取键的顺序列表
	 * 
	 * @return
	 */
	public synchronized Object[] keys() {
		Object[] keys = new Object[this.count];
		if (this.count > 0) {
			for (int i = 0, n = 0; i < buckets.length; i++) {
				IntHashEntry cacheentry = buckets[i];
				while (cacheentry != null) {
					keys[n++] = cacheentry.key;
					cacheentry = cacheentry.next;
				}
			}
		}

		return keys;
	}
	
	/**
	 * 
	 * 取值的顺序列表
	 * 
	 * @return 一维数字
	 */
	public synchronized int[] values() {

		// Filled in the same bucket and chain order as keys(), so matching indexes pair up while
		// the map is unchanged.
		int[] values = new int[this.count];
		if (this.count > 0) {
			for (int i = 0, n = 0; i < buckets.length; i++) {
				IntHashEntry e = buckets[i];
				while (e != null) {
					 
					values[n++] = e.value;
					e = e.next;
				}
			}
		}

		return values;

	}
	/**
	 * 替换值
	 * @param map 以旧值为下标、新值为内容的映射数组
	 */
	public synchronized void replaceValues(int [] map){
		for (int i = 0; i < buckets.length; i++) {
			IntHashEntry e = buckets[i];
			while (e != null) {
				// Each stored value indexes map, so every value must lie in 0 to map.length - 1 or
				// an ArrayIndexOutOfBoundsException stops the pass partway; for example, value 2
				// with map {5, 6, 7} becomes 7.
				e.value=map[e.value];
				e = e.next;
			}
		}
	}

 
  
}
