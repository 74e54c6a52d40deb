package com.dorlafen.sql.dbf;

import com.dorlafen.global.StringCodec;
import com.dorlafen.sql.common.ColumnInfo;

/**
 * A field of a DBF table as its descriptor gives it. The names are kept from the callers:
 * recordLength holds the 0-based position of the field in the table (DbfColumnInfo passes it on
 * as the column ordinal) and headerLength the offset of the field in the record, the delete flag
 * being byte 0.
 */
class DbfColumn extends ColumnInfo {
	byte[] textBytes = null;
	byte[] indexBytes = null;
	int recordCount, headerLength, recordLength;
	/** Descriptor byte 18 of Visual FoxPro: 1 system, 2 nullable, 4 binary, 0x0C autoincrement. */
	byte fieldFlags;
	/** Bits of the field in _NullFlags (Visual FoxPro): null, and "shorter than the field" for V/Q; -1 if none. */
	int nullBit = -1, varLengthBit = -1;
	/** Next value and step of an autoincrement field. */
	int nextAutoValue, autoStep;
	byte codePage;
	boolean hasMemo;
	int lastUpdateYear;
	short languageDriver;
	boolean hasIndex;
	boolean hasMemoFile;
	boolean isOpen;

	/**
	 * How a memo value over 256 bytes is handed out: Types.CLOB (a ReadOnlyClob) for a text memo,
	 * Types.BLOB (a ReadOnlyBlob) for binary data, both read from the memo file while the result set
	 * that hands them out is open; -1 reads the value at once.
	 */
	int getLobMode() {
		if (!storedInMemo)
			return -1;
		return getType() == -1 || getType() == 2005 ? 2005 : 2004;
	}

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
		fieldFlags = source.fieldFlags;
		nullBit = source.nullBit;
		varLengthBit = source.varLengthBit;
		nextAutoValue = source.nextAutoValue;
		autoStep = source.autoStep;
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
