package com.dorlafen.sql.dbf;

import com.dorlafen.global.StringCodec;
import com.dorlafen.sql.common.ColumnInfo;

class DbfColumn extends ColumnInfo {
	byte[] textBytes = null;
	byte[] indexBytes = null;
	int recordCount, headerLength, recordLength;
	byte codePage;
	boolean hasMemo;
	int lastUpdateYear;
	short languageDriver;
	boolean hasIndex;
	boolean hasMemoFile;
	boolean isOpen;

	public String getText() {
		return decode(null);
	}

	public String decode(String encoding) {
		return StringCodec.decode(textBytes, encoding);
	}

	protected DbfColumn(int recordLength, int headerLength) {
		this.recordLength = recordLength;
		this.headerLength = headerLength;
	}

	protected DbfColumn(DbfColumn column) {
		super();
		copyFrom(column);
	}

	/**
	 * Does not copy recordCount, headerLength or recordLength; textBytes and indexBytes end up
	 * shared with source, not copied.
	 */
	public void copyFrom(DbfColumn source) {
		super.assignFrom(source);
		textBytes = source.textBytes;
		indexBytes = source.indexBytes;
		codePage = source.codePage;
		hasMemo = source.hasMemo;
		lastUpdateYear = source.lastUpdateYear;
		languageDriver = source.languageDriver;
		hasIndex = source.hasIndex;
		hasMemoFile = source.hasMemoFile;
		isOpen = source.isOpen;
	}

	/**
	 * Type codes 2 and 3 take one byte past the declared length, e.g. length 8 gives offset 9.
	 */
	public int getDataOffset() {
		switch (typeHash()) {
		case 2:
		case 3:
			return getLength() + 1;
		default:
			return getLength();
		}
	}
}
