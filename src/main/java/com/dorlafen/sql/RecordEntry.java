package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ArrayUtil;

public class RecordEntry extends Countable {
	public byte[] key;
	public final byte[] prefix;
	public byte[] suffix;

	// reads the key itself when it is at most 4 bytes long, else its last 4 bytes
	public int count() {
		return key.length <= 4 ? ByteCodec.toInt(key) : ByteCodec
				.toInt(key, key.length - 4, 4);
	}

	/**
	 * Key is stored as given, while prefix and suffix go through ArrayUtil.copy.
	 */
	public RecordEntry(byte[] key, byte[] prefix,
			byte[] suffix) {

		this.key = key;
		this.prefix = ArrayUtil.copy(prefix);

		this.suffix = ArrayUtil.copy(suffix);
	}

	public boolean equals(Object o) {
		// Equality compares only key bytes; prefix and suffix are ignored.
		if (o instanceof RecordEntry) {
			return ArrayUtil.bytesEqual(key,
					((RecordEntry) o).key);
		}
		return false;
	}
}
