package com.dorlafen.sql;

/**
 * 按名称索引的对象容器
 */
public  class KeyedValueMap {
	
	/**
  所有对象的容器
	 */
	private transient com.dorlafen.global.ObjectList entries = null;
	
	/**
 从name -> 容器索引
	 */
	private  transient com.dorlafen.global.IntHashMap keyIndex = null;
 
	/**
	 清空实例
	 */
	public synchronized void clear() {
		entries.clear();
		keyIndex.clear();
	}
	
	/**
	 获取与索引相对应的对象 
	 @param index 对象索引
	 @return 保存在容器中的对象
	 */
	public synchronized Object getValue(int index) {
		return entries.get(index);
	}

	/**
	 返回容器中的对象数量
	 @return 对象数量
	 */
	public synchronized int size() {
		return entries.size();
	}

	/**
	 返回名称对应的索引
	 @param key 名称
	 @return 对应名称的索引位置
	 */
	public synchronized int indexOf(String key) {
		return keyIndex.get(key);
	}

	/**
	 构造器
	 */
	public KeyedValueMap() {
		entries = new com.dorlafen.global.ObjectList();
		keyIndex = new com.dorlafen.global.IntHashMap(15);
	}


	

	
	/**
	 以名称登记对象，容器为空时新建<br>
	 @param map  容器，若为空，则构造
	 @param key  对象名称
	 @param value 要登记的对象
	 @see #put
	 @return 含对应对象的容器
	 */
	protected static KeyedValueMap withEntry(KeyedValueMap map, String key, Object value) {
		if(map == null) {
			map = new KeyedValueMap();
		}
		map.put(key, value);
		return map;
	}
	

 /**
 以名称登记对象，并且存储此对象
	 @param key  对象名称
	 @param value 对象
	 */
	public synchronized void put(String key, Object value) {
		// A duplicate key now points to the newest entry; the older value stays in the list but
		// can no longer be found by name.
		keyIndex.put(key, entries.size());
		entries.add(value);
	}

	/**
	 设置名称对应的索引

	 @param key 名称
	 @param index    所对应的索引
	 */
	public synchronized void putIndex(String key, int index) {
		keyIndex.put(key, index);
	}

	/**
	 存储对象，不登记名称
	 @param value 对象
	 @see #put
	 */
	public synchronized void add(Object value) {
		entries.add(value);
	}
	

	/**
	 回收时释放引用
	 */
	protected void finalize() {
		// After release both fields are null, and any further call throws NullPointerException.
		release();
	}

	// 释放引用
	protected void release() {
		keyIndex = null;
		entries = null;
	}
}
