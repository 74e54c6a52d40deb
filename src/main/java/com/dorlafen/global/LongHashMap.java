/*
 * A chained hash table from primitive long keys to Object values that uses the key's low 31 bits
 * directly as its hash, so no hash is stored per node and chain matches use ==. New nodes go at
 * the chain head, and the array grows to 2n+1 slots once count reaches threshold. Every public
 * method is synchronized on the map.
 */
package com.dorlafen.global;

/**
 * 描述:长类型哈希表
 */
public class LongHashMap {
    protected transient LongKeyNode[] buckets;

    protected transient int count;

 
	private int threshold;
    private float loadFactor;
    private transient int initialCapacity; 
    
   
    /**
     * 
     * @return 返回尺寸
     * 
     */
    public synchronized int getSize(){
    	return count;
    }

	public LongHashMap(int initialCapacity, float loadFactor) {

		// Negative capacity becomes 11 and zero becomes 1, so index arithmetic never divides by
		// zero.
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
		this.buckets = new LongKeyNode[initialCapacity];
		this.threshold = (int) (initialCapacity * loadFactor);
	}

	public LongHashMap(int i) {
		this(i, 0.75F);
	}

	public LongHashMap() {
		this(11, 0.75F);
	}

	private void rehash() {
		int i = this.buckets.length;
		LongKeyNode[] ae = this.buckets;
		int j = i * 2 + 1;
		LongKeyNode[] ae1 = new LongKeyNode[j];
		this.threshold = (int) (j * this.loadFactor);
		this.buckets = ae1;
		for (int k = i; --k >= 0;) {
			for (LongKeyNode cacheentry = ae[k]; cacheentry != null;) {
				LongKeyNode cacheentry1 = cacheentry;
				cacheentry = cacheentry.next;
				// The long arithmetic here gives the same slot as the int form in put, because the
				// masked key always fits in a non-negative int.
				int l = (int) ((cacheentry1.key & 2147483647) % j);
				cacheentry1.next = ae1[l];
				ae1[l] = cacheentry1;
			}
		}

	}

	/**
	 * 
	 * @param key
	 * @param value
	 * @return 返加旧值
	 */
	public synchronized Object put(long key, Object value) {
		// Only the low 31 bits pick the slot, so keys 5 and 2147483653 (2^31 + 5) share a chain
		// and are told apart by the full == comparison.
		int index = (int) (key & 2147483647) % this.buckets.length;
		LongKeyNode q= this.buckets[index];
		while (q!=null)		 {
			// An existing key keeps its node and takes the new value; the old value comes back and
			// may itself be null, so null does not prove the key was new.
			if (q.key == key) {
				Object val = q.value;
				q.value = value;
				return val;
			
			}
			q=q.next;

		}
		// Growth happens only for a new key and before linking, so the index is recomputed against
		// the new length.
		if (count >= this.threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();
			index = (int) (key & 2147483647) % this.buckets.length;
		}
		q = new LongKeyNode(key,value, this.buckets[index]);
		this.buckets[index] = q;
		++count;
		return null;
	}

	/**
	 * @param map
	 * 
	 */
	public synchronized void putAll(LongHashMap map) {
		for (int i = 0; i < map.buckets.length; i++) {
			LongKeyNode e = map.buckets[i];
			while (e != null) {
				// Copies each entry through put, so keys already present here take the other map's
				// value.
				put(e.key, e.value);
				e = e.next;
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
	

	/**
	 * 
	 * @param key
	 * @return 找到返回真，
	 * 
	 */
	public synchronized boolean containsKey(long key) {
		 
			// Lookups here skip any emptiness check, because the slot array always has at least
			// one element.
			int index = (int) (key & 2147483647) % this.buckets.length;
			LongKeyNode e = this.buckets[index];
			while (e != null) {
				if (e.key == key) {
					return true;
				}
				e = e.next;
			}

		 

		return false;
	}

	/**
	 * 
	 * @param key
	 * @return
	 * 
	 */
	public synchronized Object get(long key) {
		
			int index = (int) (key & 2147483647) % this.buckets.length;
			LongKeyNode e = this.buckets[index];
			while (e != null) {
				if (e.key == key) {
					return e.value;
				}
				e = e.next;
			}

		 

		return null;
	}

	/**
	 * 根据键删除元素
	 * 
	 * @param key
	 * @return
	 */
	public synchronized Object remove(long key) {
		 
			int index = (int) (key & 2147483647) % this.buckets.length;
			LongKeyNode e = this.buckets[index];
			LongKeyNode p = null;
			while (e != null) {
				if (e.key == key) {
					// p trails e so the match can be unlinked from its predecessor or, at the
					// chain head, from the slot itself.
					if (p != null) {
						p.next = e.next;
					} else {
						this.buckets[index] = e.next;
					}
					--this.count;
					Object val = e.value;
					e.value = null; // Let GC collect the object

					return val;
				}
				p = e;
				e = e.next;
			}

		 
		return null;
	}

 
	/**
	 * 取值的顺序列表
	 * 
	 * @return
	 */
	public synchronized Object[] values() {
		 
		// Sized by count and filled in bucket-then-chain order, the same order that keys() uses.
		Object[] values = new Object[this.count];
		if (this.count > 0) {
			for (int i = 0, n = 0; i < buckets.length; i++) {
				LongKeyNode cacheentry = buckets[i];
				while (cacheentry != null) {
					values[n++] = cacheentry.value;
					cacheentry = cacheentry.next;
				}
			}
		}

		return values;

	}

	/**
	 * 取键的顺序列表
	 * 
	 * @return
	 */
	public synchronized long[] keys() {
		 
		long[] keys = new long[this.count];
		if (this.count > 0) {
			for (int i = 0, n = 0; i < buckets.length; i++) {
				LongKeyNode cacheentry = buckets[i];
				while (cacheentry != null) {
					keys[n++] = cacheentry.key;
					cacheentry = cacheentry.next;
				}
			}
		}

		return keys;
	}

				
	

 

  
}
