package com.dorlafen.global;

/**
 * lookup accepts indexes from 0 up to size() minus one.
 */
public interface IntSequence extends IndexProcedure {
	 
	/**
	 * 记录  总数为size() 返回的数字
	 */
	public int  lookup(int i);
	/**
	 * 
	 * @return 返回大小
	 */
	public int size(); //记录的对数
	
}
