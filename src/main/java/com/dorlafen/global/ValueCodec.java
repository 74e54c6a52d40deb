/*
 * Contract for a codec that tests whether it accepts a value, reads an encoded length and decodes
 * bytes.
 */
package com.dorlafen.global;

import java.sql.SQLException;

public interface ValueCodec {
	boolean accepts(SerialBuffer buffer, Object value)throws SQLException;
	int readLength(byte[] bytes, int pos);

	Object decode(byte[] bytes, int pos, int length)throws SQLException;
}
