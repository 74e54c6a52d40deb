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
				// An SQLException on update is swallowed, so close reports success even if the
				// store kept nothing.
				target.update(1, super.toCharArray());
			} catch (SQLException e) {
			}
		}
	}
}
