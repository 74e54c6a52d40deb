/*
 * Describes an index field whose values are the longs of a LongList. The long at the inherited
 * position is exposed as raw eight-byte data, an int or a row cursor. merge combines the lists of
 * two descriptors under the first one's type.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongList;
import com.dorlafen.global.LongHashMap;

import java.sql.SQLException;

public class IndexDescriptor extends FieldDescriptor {
	transient LongHashMap indexCache;

	/**
	 * Builds the cache from schema on first use. It checks again inside the lock so that two
	 * racing threads build it only once.
	 */
	protected LongHashMap getIndexCache(){
		if (indexCache == null) {
			synchronized (this) {
			    if(indexCache==null) {
			        indexCache=schema.createCache();
			    }     
			}
		}
		return indexCache;
	}

	LongList schema;

	public IndexDescriptor(String name, LongList schema, int type) 
	{
		super(name, type, schema.size());
		this.schema = schema;
		
	}

	@Override
	public int getElementCount() {
		return schema.size();
	}
	@Override
	public int getByteLength() {
		// Eight bytes per long: three entries, for example, give 24.
		return schema.toLongArray().length<<3;
	}

	@Override
	protected byte[] getRawBytes() {
		return ByteCodec.toBytes(getLong());
	}
	@Override
	protected long getLong() {
		return schema.get(index);
	}
	@Override
	protected int getIntValue() {
		return (int) getLong();
	}

	@Override
	public RowCursor getElement(int vertex) {
		return new RowIdList(schema, true, computeCode(this,vertex));
	}

	
    public static final IndexDescriptor merge(String fieldName, IndexDescriptor s1, IndexDescriptor s2) throws SQLException {
        return new IndexDescriptor(fieldName,
                LongList.merge(s1.schema, s2.schema), s1.type);
    }

	@Override
	protected void appendLongs(LongList schema) {
		schema.add(0,this.schema);
	}
}
