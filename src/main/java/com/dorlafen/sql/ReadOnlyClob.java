package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.storage.ByteRangeMap;
import com.dorlafen.storage.LobStorageAccess;
import com.dorlafen.storage.LobStream;
import com.dorlafen.storage.RandomAccessStore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * This class implements a read-only character large object.
 */
public class ReadOnlyClob implements Clob {
	/** The store from which the CLOB reads. */
	private RandomAccessStore lobSource;

	/** The CLOB */
	private ByteRangeMap lobAccess;
	/**
	 * Encoding used both to decode bytes to strings and to encode search patterns; positions and
	 * lengths are counted in bytes.
	 */
	private String charset;
	/**
	 * The table whose memo file the CLOB is read from, for a memo read on demand: the result set
	 * that hands the value out holds it open until the result set is closed, which frees the CLOB.
	 */
	public LobStorageAccess holder;

	private synchronized void checkOpen()
		throws SQLException {
		// lobSource is null after free() or when it was constructed with null.
		if (lobSource == null) {
			throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
		}
	}

	/**
	 * Create an instance of a Clob with a previously populated stream.
	 */
	public ReadOnlyClob(RandomAccessStore fileSource, ByteRangeMap objectStore, String encoding) {
		lobSource = fileSource;
		lobAccess = objectStore;
		charset = encoding;
	}

	/**
	 * Display string.
	 */
	public String toString() {
		return ("ReadOnlyClob@" + Integer.toHexString(hashCode()));
	}

	/**
	 * Returns the length of the CLOB.
	 */
	public long length() throws SQLException {
		checkOpen();
		// Byte count of the stored data, which equals the character count only for single-byte
		// encodings.
		return lobAccess.size();
	}

	/**
	 * Returns the subString within the CLOB, starting with the character
	 * specified by pos, which is length characters in length.
	 */
	public String getSubString(long pos, int length) throws SQLException {
		checkOpen();
		// Positions are 1-based, as in JDBC: pos 1 reads from byte offset 0.
		if (pos > lobAccess.size() || pos < 1) {
			throw SQLState.SQLException(
				"Starting position for getSubString can not be < 1 or >" + lobAccess.size(), 217353);
		}
		if (length > lobAccess.size() - pos + 1) {
			// Cut to what remains: size 10 and pos 8 give at most 3 bytes.
			length = (int)(lobAccess.size() - pos + 1);
		}
		byte[] bytes = new byte[length];
		int count = lobAccess.readRange(pos - 1, bytes, 0, length, lobSource);
		// Only the bytes actually read are decoded, in case fewer came back than were asked for.
		return (StringCodec.decode(bytes, 0, count, charset));
	}

	/**
	 * Returns a character stream over the CLOB in its encoding.
	 */
	public Reader getCharacterStream()
		throws SQLException {
		try {
			// Decodes the same stream getAsciiStream returns, using the stored encoding; without
			// one each byte is a char, as StringCodec decodes.
			return (new InputStreamReader(getAsciiStream(), charset == null ? "ISO-8859-1" : charset));
		} catch (UnsupportedEncodingException e) {
			throw SQLState.SQLException(null, e, 786688);
		}
	}

	/**
	 * Returns a byte stream over the CLOB.
	 */
	public InputStream getAsciiStream()
		throws SQLException {
		checkOpen();
		return (new LobStream(lobSource, lobAccess));
	}

	/**
	 * Return position of string.
	 */
	public long position(String pattern, long start)
		throws SQLException {
		checkOpen();
		byte[] bytes = StringCodec.encode(pattern, charset);
		// The pattern is encoded with the CLOB's own charset so the byte search matches the stored
		// form.
		return ReadOnlyBlob.findPattern(lobSource, lobAccess, bytes, start);
	}

	/**
	 * Return position of pattern.
	 */
	public long position(Clob pattern, long start)
		throws SQLException {
		// The whole pattern CLOB is read as one string; its length is cast to int.
		return (position(pattern.getSubString(1, (int)pattern.length()), start));
	}

	/**
	 * The following methods update the Clob. They are not supported by this
	 * read-only Clob, which is indicated by throwing an exception.
	 */
	public int setString(long pos, String str) throws SQLException {
		// A null string is passed as length 0; the call throws either way.
		return setString(pos, str, 0, (str == null ? 0 : str.length()));
	}

	public int setString(long pos, String str, int offset, int length) throws SQLException {
		throw new UnsupportedOperationException("Method setString() not yet implemented.");
	}

	public OutputStream setAsciiStream(long pos)
		throws SQLException {
		throw new UnsupportedOperationException("Method setAsciiStream() not yet implemented.");
	}

	public Writer setCharacterStream(long pos)
		throws SQLException {
		throw new UnsupportedOperationException("Method setCharacterStream() not yet implemented.");
	}

	public void truncate(long len)
		throws SQLException {
		throw new UnsupportedOperationException("Method truncate() not yet implemented.");
	}

	/**
	 * Drops the reference to the store.
	 */
	public void free() throws SQLException {
		lobSource = null;
	}

	/**
	 * A reader over length bytes from the 1-based position pos, decoded in the CLOB's encoding.
	 */
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return new StringReader(getSubString(pos, (int) length));
	}
}
