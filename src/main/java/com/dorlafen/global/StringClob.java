/*
 * Clob held entirely in a String, built by converting any object with the encoding given at
 * construction. Reads, searches and edits use 1-based positions, and each edit replaces the stored
 * string. The stream setters return a sink or writer seeded with the text before the start
 * position and given this object as its ByteStore. When a ClobWriter closes, what was written
 * comes back through update and replaces the stored value.
 */
package com.dorlafen.global;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class StringClob implements Clob, ByteStore {
	private boolean closed = false;
	/**
	 * Never null after construction, because setObject stores an empty string for null.
	 */
	private String data;
	private String encoding;
	private synchronized void checkOpen() throws SQLException
	{
		if (closed)
		{
			// The message mentions BLOB, but the check guards this Clob; closed is set by free.
			throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
		}
	}

	private synchronized String getData()
	{
		return data;
	}

	public String toString() {
		return data;
	}

	public StringClob(Object obj, String encoding) throws SQLException {
		this.encoding = encoding;
		setObject(obj);
	}

	/**
	 * Only index 1 has any effect; any other index is ignored.
	 */
	public void update(int i, Object value) throws SQLException {
		if (i == 1) {
			setObject(value);
		}
	}

	public void setObject(Object obj) throws SQLException {
		if (obj == null) {
			data = "";
		} else {
			data = ValueConverter.toStringValue(obj, encoding);
		}
	}

	public long length() throws SQLException {
		return data.length();
	}

	public String getSubString(long pos, int m) throws SQLException {
		// Returns at once when the value is empty, so any pos is accepted in that case.
		if (data.length() == 0) {
			return data;
		}
		if (pos > data.length() || pos < 1) {
			throw SQLState.SQLException("Starting position for getSubString can not be < 1 or >"+data.length(), 217353);		
		}
		// Clamps m to the chars left from pos. For "hello", pos 4 and m 10 give m 2 and the result
		// "lo".
		if(m>(data.length()-pos +1))
		{
			m=(int)(data.length()-pos +1);
		}
		return data.substring((int)pos-1, (int)pos-1+m);
	}

	public Reader getCharacterStream() throws SQLException {
		checkOpen();
		return new StringReader(data);
	}

	/**
	 * The pos and len chars as a reader, clamped like getSubString.
	 */
	public Reader getCharacterStream(long pos, long len) throws SQLException {
		checkOpen();
		return new StringReader(getSubString(pos, (int) len));
	}

	public synchronized void free() throws SQLException {
		closed = true;
	}

	public InputStream getAsciiStream() throws SQLException {
		// getBytes() uses the platform default charset, not the encoding field.
		return new ByteArrayInputStream(data.getBytes());
	}

	public long position(String match, long pos) throws SQLException {
		if (pos > data.length() || pos < 1) {
			throw SQLState.SQLException("Starting position for search can not be < 1 or >"+data.length(), 217353);
		}
		// Converts to 0-based for indexOf and back. In "abcabc", searching for "c" from pos 4
		// finds index 5 and returns 6.
		int loc = data.indexOf(match, (int) pos - 1);
		return loc == -1 ? -1 : loc + 1;
	}

	public long position(Clob clob, long start) throws SQLException {
		return position(clob.getSubString(1, (int) clob.length()), start);
	}

	public int setString(long pos, String string) throws SQLException {
		return setString(pos, string, 0, string == null ? 0 : string.length());
	}

	public int setString(long pos, String string, int offset, int len) throws SQLException {
		if(string==null)
		{
			if(len>0)
				throw SQLState.SQLException( "string to set can not be NULL can not be null", 217353);
			else
				return 0;
		}
		if (pos < 1) {
			throw SQLState.SQLException( "Starting position for setString can not be < 1", 217353);
		}
		StringBuffer sb = new StringBuffer(data);
		pos--;
		// Overwrites from pos-1 with the chars string[offset, offset+len). For example, "hello"
		// with setString(2, "XY") becomes "hXYlo".
		sb.replace((int) pos, (int) pos + string.substring(offset, offset+len).length(), string.substring(offset, offset+len));
		data = sb.toString();
		return len;
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		if (pos < 1) {
			throw SQLState.SQLException( "Starting position for setAsciiStream can not be < 1", 217353);
		}
		BufferedByteSink bbs = new BufferedByteSink(this);
		// Seeds the sink with the first pos-1 bytes of the value encoded with the encoding field,
		// so later writes follow them.
		bbs.write(ValueConverter.toBytes(data, encoding),0,(int)(pos-1));
		return bbs;
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		if (pos < 1) {
			throw SQLState.SQLException( "Starting position for setCharacterStream can not be < 1", 217353);
		}
		ClobWriter cw = new ClobWriter(this);
		// Prefills the first pos-1 chars. On close, the writer's whole buffer goes through update
		// and setObject, so the converted buffer replaces the entire value.
		cw.write(data, 0, (int)(pos-1));
		return cw;
	}

	public void truncate(long len) throws SQLException {
		// Keeps only the first len chars.
		data = data.substring(0, (int) len);
	}
}
