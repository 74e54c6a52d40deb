/*
 * Runs one end of a framed binary socket protocol. handshake exchanges a banner, version bytes and
 * a session id. run then loops on its own thread, reading length-prefixed frames and handing each
 * to onMessage or dispatch depending on its first byte. Subclasses decide which end they are,
 * create the buffers and set the idle-timeout policy. Writes are serialized on writeLock, and a
 * read or framing error marks the session closed, which ends the loop and closes the socket.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

public abstract class SocketSession implements Runnable {

	public int getSessionId() {
		return sessionId;
	}

	private final static Object idLock = new Object();

	/**
	 * Ids are seeded from the current time with the sign bit masked off, so the first id is
	 * non-negative.
	 */
	private static int idCounter = (int) DateUtil.now()& 0x7FFFFFFF;

	private static int nextSessionId() {
		synchronized (idLock) {
			// Resetting to 0 before incrementing keeps ids in 1..Integer.MAX_VALUE and stops them
			// from overflowing to a negative value.
			if (idCounter == Integer.MAX_VALUE)
				idCounter = 0;
			return ++idCounter;
		}
	}

	/**
	 * Receive buffer used by both handshake and run; it starts at 32768 bytes and is grown through
	 * ensureCapacity for longer frames.
	 */
	private SerialBuffer inBuffer = new SerialBuffer(32768);

	private int sessionId;

	protected abstract boolean isClient();

	protected abstract SerialBuffer createBuffer();

	protected abstract void onMessage(SerialBuffer sb);

	protected abstract void dispatch(byte[] kind, int engineId, int sequence,
			SerialBuffer buffer);

	/**
	 * Latches: once the socket reports closed or markClosed is called, this keeps returning true.
	 */
	protected boolean isClosed() {
		if (!closed) {
			closed = socket.isClosed();
		}
		return closed;
	}

	protected abstract int nextTimeout(int currentTimeout);

	public void markClosed() {
		closed = true;
	}

	protected void finalize() throws SQLException {
		markClosed();
		closeSocket();
	}

	private void closeSocket() {
		if (socket != null) {
			// Clearing the field first makes a second call do nothing. A bare frame holding only
			// its length 4 is sent, which the peer's run loop reads as a zero-length payload and
			// treats as a close.
			SocketLayer s = socket;
			socket = null;
			try {
				s.write(ByteCodec.intToBytes(4),
						0, 4);
				s.flush();
			} catch (IOException ipe) {
			}
			try {
				s.close();
			} catch (IOException ipe) {
			}
		}
	}

	public void write(byte[] content, int offset, int length)
			throws SQLException {
		try {
			waitedMillis = 0;
			synchronized (writeLock) {
				// closed is checked before each step, so a session that another thread has closed
				// skips the write silently instead of failing.
				if (!closed) {
					socket.write(content, offset, length);
				}
				if (!closed) {
					socket.flush();
				}
			}
		} catch (IOException e) {
			markClosed();
			if (isClient())
				throw SQLState.SQLException(
						"Failed to write request to remote client",
						655616);
			else
				throw SQLState.SQLException(
						"Failed to write response to remote server",
						655616);
		}
	}

	private void readFully(byte[] b, int offset, int length)
			throws SQLException {
		// Loops until length bytes have arrived. It returns without error if the session closes
		// midway, so callers must check closed afterwards.
		if (length > 0) {
			waitedMillis = 0;
			try {
				while (!isClosed()) {
					int cnt;
					try {
						cnt = socket.read(b, offset, length);
					} catch (InterruptedIOException iioe) {
						// A timed-out read counts as zero bytes and takes the idle path below.
						cnt = 0;
					}
					if (isClosed()) {
						return;
					}
					if (cnt <= 0) {
						if (cnt == 0) {
							// Idle time grows by the socket timeout for each empty read and is
							// passed through nextTimeout, letting the subclass react to long
							// silence.
							waitedMillis += socket.getSoTimeout();
							waitedMillis = nextTimeout(waitedMillis);
							try {
								Thread.sleep(50);
							} catch (InterruptedException ine) {
							}
						} else {
							// A negative count means the stream has ended.
							if (isClient())
								throw SQLState
										.SQLException(
												"Failed to get request from remote client",
												655616);
							else
								throw SQLState.SQLException(
										"Failed to get response from remote server",
										655616);
						}
					} else {
						waitedMillis = 0;
						length -= cnt;
						offset += cnt;
						if (length <= 0) {
							return;
						}
					}
				}
			} catch (IOException ioe) {
				if (isClient())
					throw SQLState
							.SQLException(
									"Failed to get request from remote client: "
											+ ioe,
									655616);
				else
					throw SQLState
							.SQLException(
									"Failed to get response from remote server: "
											+ ioe,
									655616);
			}
		}
	}

	public boolean isRunning() {
		return runner != null && runner.isAlive();
	}

	private Thread runner = null;

	public final void run() {
		runner = Thread.currentThread();
		loop: while (!isClosed()) {
			try {
				// every frame starts with its total length, including these 4 bytes
				readFully(inBuffer.getBuffer(), 0, 4);
				int length;
				if (!isClosed()) {
					// The length field counts its own 4 bytes, so a header of 20 leaves 16 payload
					// bytes; a payload of zero or less, or over 2097152 bytes, closes the session.
					length = inBuffer.getInt(0) - 4;
					if (length <= 0
							|| length > 2097152) {
						markClosed();
						continue loop;
					} else {
						readFully(inBuffer.ensureCapacity(length), 0, length);
						// readFully returns early on close, so a partly read frame is dropped
						// here.
						if (closed) {
							break loop;
						}
					}
				} else {
					break;
				}
				// The first payload byte picks the frame type: 1 is a plain message, and any other
				// value is the length of the kind field.
				byte kind = inBuffer.getBuffer()[0];
				if (kind == 1) {
					// The message body starts at offset 2, so a 16-byte payload yields a 14-byte
					// message.
					int msgLength = length - 2;
					if (msgLength <= 0) {
						markClosed();
						continue loop;
					}
					SerialBuffer sb = createBuffer();
					System.arraycopy(inBuffer.getBuffer(), 2,
							sb.ensureCapacity(msgLength), 0, msgLength);
					sb.setSize(msgLength);
					onMessage(sb);
				} else {
					// layout: kind bytes, engine id, sequence, payload
					int cmd_length = length - 9 - kind;
					// The kind length must be 0..64 and fit in the payload with its 9 fixed bytes;
					// for kind 3 in a 20-byte payload, 20 - 9 - 3 = 8 command bytes start at
					// offset 12.
					if (cmd_length < 0 || kind < 0 || kind > 64) {
						markClosed();
						continue loop;
					}
					byte[] kindBytes = new byte[kind];
					System.arraycopy(inBuffer.getBuffer(), 1, kindBytes, 0, kind);
					int engineId = inBuffer.getInt(1 + kind);
					int sequence = inBuffer.getInt(5 + kind);
					SerialBuffer sb = createBuffer();
					System.arraycopy(inBuffer.getBuffer(), 9 + kind,
							sb.ensureCapacity(cmd_length), 0, cmd_length);
					sb.setSize(cmd_length);
					dispatch(kindBytes, engineId, sequence, sb);
				}
			} catch (SQLException sqle) {
				// Any read or framing failure closes the session, and the loop then stops at its
				// next isClosed check.
				markClosed();
				continue loop;
			}
		}
		closeSocket();
	}

	private SocketLayer socket;

	private boolean closed = false;

	private Thread thread;

	private int waitedMillis = 0;

	private Object writeLock = new Object();

	public SocketSession(SocketLayer s) throws SQLException {
		socket = s;
	}

	protected void handshake() throws SQLException {

		// The accepting end (isClient true) first reads the peer's banner and version, then
		// replies with its own and a new session id, and only then checks what it read. The
		// connecting end sends first, then reads the banner, the version and the 4-byte id. Both
		// ends shorten the timeout to 3 seconds after the exchange.
		try {
			if (isClient()) { // server end
				// Allows up to 8 seconds for the peer's banner to arrive.
				socket.setSoTimeout(8000);
				readFully(inBuffer.getBuffer(), 0,
						ProtocolConstants.PROTOCOL_BANNER.length);
				readFully(inBuffer.getBuffer(),
						ProtocolConstants.PROTOCOL_BANNER.length,
						ProtocolConstants.VERSION_BYTES.length);

				write(ProtocolConstants.PROTOCOL_BANNER, 0,
						ProtocolConstants.PROTOCOL_BANNER.length);
				write(ProtocolConstants.VERSION_BYTES, 0,
						ProtocolConstants.VERSION_BYTES.length);

				sessionId = nextSessionId();
				write(ByteCodec.intToBytes(sessionId), 0, 4);

				socket
						.setSoTimeout(3000);
				if (ArrayUtil.compare(inBuffer.getBuffer(), 0,
						ProtocolConstants.PROTOCOL_BANNER) != 0) {
					throw SQLState
							.SQLException(
									"Failed to find out expectable remote client to port "
											+ socket.getLocalPort() + "of "
											+ socket.getLocalAddress() + ".",
									655616);
				}
				if (ArrayUtil.compare(inBuffer.getBuffer(),
						ProtocolConstants.PROTOCOL_BANNER.length,
						ProtocolConstants.VERSION_BYTES) != 0) {
					throw SQLState.SQLException("A remote client without "
							+ "expectable version to port "
							+ socket.getLocalPort() + " of "
							+ socket.getLocalAddress() + ".",
							655616);
				}
			} else {
				// The connecting end allows up to 30 seconds for the other end's reply.
				socket.setSoTimeout(30000);
				write(ProtocolConstants.PROTOCOL_BANNER, 0,
						ProtocolConstants.PROTOCOL_BANNER.length);
				write(ProtocolConstants.VERSION_BYTES, 0,
						ProtocolConstants.VERSION_BYTES.length);

				readFully(inBuffer.getBuffer(), 0,
						ProtocolConstants.PROTOCOL_BANNER.length);
				readFully(inBuffer.getBuffer(),
						ProtocolConstants.PROTOCOL_BANNER.length,
						ProtocolConstants.VERSION_BYTES.length);
				readFully(inBuffer.getBuffer(),
						ProtocolConstants.PROTOCOL_BANNER.length
								+ ProtocolConstants.VERSION_BYTES.length, 4);
				socket
						.setSoTimeout(3000);
				if (ArrayUtil.compare(inBuffer.getBuffer(), 0,
						ProtocolConstants.PROTOCOL_BANNER) != 0) {
					throw SQLState
							.SQLException(
									"Failed to find out expectable remote server on port "
											+ socket.getPort() + " of "
											+ socket.getInetAddress() + ".",
									655616);
				}
				if (ArrayUtil.compare(inBuffer.getBuffer(),
						ProtocolConstants.PROTOCOL_BANNER.length,
						ProtocolConstants.VERSION_BYTES) != 0) {
					throw SQLState.SQLException("A remote server without "
							+ "expectable version on port " + socket.getPort()
							+ "of " + socket.getInetAddress() + ".",
							655616);
				}

				// The id assigned by the other end follows the banner and version bytes in the
				// buffer.
				sessionId = ByteCodec.bytesToInt(inBuffer.getBuffer(),
						ProtocolConstants.PROTOCOL_BANNER.length
								+ ProtocolConstants.VERSION_BYTES.length, 4);
			}
		} catch (IOException ioe) {
			if (isClient())
				throw SQLState
						.SQLException(
								"Failed to get request from  remote client: "
										+ ioe, 655616);
			else
				throw SQLState.SQLException(
						"Failed to get response from  remote server: " + ioe,
						655616);
		}
	}
}
