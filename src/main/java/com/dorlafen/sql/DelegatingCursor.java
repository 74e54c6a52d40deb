/*
 * Wraps another FieldDescriptor and forwards element access, iteration and raw bytes to it, taking
 * the inner cursor's type and the given nullValue at construction.
 */
package com.dorlafen.sql;

class DelegatingCursor extends FieldDescriptor { // 包装另一个游标，转发所有调用
	
	FieldDescriptor inner;
	
	public DelegatingCursor(String nullValue, FieldDescriptor inner) {
		super(nullValue, inner.type, 0);
		this.inner = inner;
	}

	public int getElementCount() {
		return inner.getElementCount();
	}

	public RowCursor getElement(int index) {
		return inner.getElement(index);
	}

	public int getByteLength() {
		return inner.getByteLength();
	}

	public void reset() {
		inner.reset();
	}

	public boolean hasNext() {
		return inner.hasNext();
	}
	
	protected byte[] getRawBytes() {
		return inner.getRawBytes();
	}
	
	protected int getIntValue() {
		return inner.getIntValue();
	}
}
