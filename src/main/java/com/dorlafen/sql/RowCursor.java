/*
 * A cursor over rowids whose position starts at -1, before the first entry. moveBy clamps the
 * position to -1 or to the count and reports whether it landed on an entry. getInt, getLong and
 * getBytes map the position to an index, reversed when direction is '_', and the long and byte
 * forms are both derived from getIntAt. Subclasses supply the storage and getCount.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.util.ValueProvider;

import java.sql.SQLException;

/**
 * Cursor over a list of rowids.
 */
public abstract class RowCursor implements ValueProvider {

	protected boolean nullable;

	protected int direction;
	
	protected RowCursor(boolean nullable, int direction) {
		this.nullable = nullable;
		this.direction = direction;
	}
	

	abstract protected int getIntAt(int col) throws SQLException;
	
    abstract public void setInt(int k);

    abstract public void setBytes(int n, byte[] info);

    abstract public void append(byte value[]);

    abstract public void removeAt(int offset);
	
	public int size() { return getCount(); }

	int position = -1;
    
	public void reset() throws SQLException {
		position = -1;
	}

	public void seekEnd() throws SQLException {
		position = getCount();
	}
	
    public int currentIndex() throws java.sql.SQLException {
		return position+1;
	}

    /**
     * For example, with 3 entries at position 1, moveBy(5) reaches 6, is clamped to 3, and returns
     * false; moveBy(-5) from 1 clamps to -1.
     */
    public boolean moveBy(int rows) throws SQLException {
		// move forward or backword
		position += rows;
		if(position>= 0 && position < getCount()){
			return true;
		}else{
			if(position < 0) position = -1;
			else position = getCount();
			return false;
		}
	}
	
	protected void appendFrom(Record source) throws SQLException {
		append(source.getRawBytes());
	}
	
	public byte[] getBytes() throws SQLException {
		// With direction '_' the index counts from the end; with 4 entries, position 0 reads index
		// 3.
		return getBytesAt(direction != '_' ? position : getCount()-1-position);
	}

	public long getLong() throws SQLException {
		return getLongAt(direction != '_' ? position : getCount()-1-position);
	}

	public int getInt() throws SQLException {
		return getIntAt(direction != '_' ? position : getCount()-1-position);
	}
	
	protected byte[] getBytesAt(int pos) throws SQLException {
		return ByteCodec.toBytes(getIntAt(pos));
	}

	protected long getLongAt(int pos) throws SQLException {
		return getIntAt(pos);
	}

}
