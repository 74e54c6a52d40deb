package com.dorlafen.global;

import java.io.CharArrayWriter;
import java.sql.SQLException;

/**
 * Buffers chars and sends them to the target on close, replacing its whole content.
 */
public class ClobWriter extends CharArrayWriter {
	ByteStore target;

	public ClobWriter(ByteStore byteStore) {
		this.target = byteStore;
	}

	public void close() {
		super.close();
		if (target != null) {
			try {
				// An SQLException on update is rethrown unchecked, so close cannot report
				// success when the store kept nothing.
				target.update(1, super.toCharArray());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
