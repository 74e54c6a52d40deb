/*
 * Client for a file proxy service reached over a TCP socket, speaking a binary request/reply
 * protocol. The constructor opens the socket and checks a handshake: it sends PROTOCOL_ID and
 * expects the same string back within 8 seconds, and it closes the socket if that fails. Each
 * request writes a one-byte command, then fixed-width numbers and length-prefixed strings,
 * flushes, and blocks for a typed reply. All encoding goes through one shared scratch buffer, so
 * the request methods are synchronized to keep each command and its reply from interleaving with
 * another thread's.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class FileProxyClient {
    // the magic string whereby make sure what's on the other side
    private static final String PROTOCOL_ID = "FileProxy Connection1.0";
    // the buffer used by input and output
    private byte[] buffer;
    private static final int BUFFER_SIZE = 1024;

    private Socket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * read data until length bytes readed and not end of input steam
     */
    private void readFully(byte[] b, int off, int len) throws IOException {
        // Loops because a socket read may return fewer bytes than asked; a return of 0 just
        // retries, and -1 (end of stream) stops the loop early.
        int count = 0;
        while (len > 0) {
            count = input.read(b, off, len);
            if (count < 0)
                break;
            if (count > 0) {
                len -= count;
                off += count;
                if(len <= 0)
                    break;
            }
        }
        // Any bytes still missing mean the peer closed mid-reply, which is reported as a failure
        // instead of returning partial data.
        if (len > 0)
            throw new IOException("Failed to get response message from FileProxy.");
    }

    private void writeByte(byte b) throws IOException {
        buffer[0] = b;
        output.write(buffer, 0, 1);
    }
    private void writeInt(int value) throws IOException {
        ByteCodec.putInt(value, buffer, 0, 4);
        output.write(buffer, 0, 4);
    }
    private void writeLong(long value) throws IOException {
        ByteCodec.putLong(value, buffer, 0, 8);
        output.write(buffer, 0, 8);
    }
    private void writeBytes(byte[] b, int off, int len) throws IOException {
        // Strings and byte ranges go on the wire as a 4-byte length followed by the raw bytes.
        writeInt(len);
        output.write(b, off, len);
    }
    private void writeString(String s) throws IOException {
        // ISO8859_1 maps each char to exactly one byte, so the length prefix equals the character
        // count.
        byte[] b = StringCodec.toBytes(s, "ISO8859_1");
        writeBytes(b, 0, b.length);
    }
    private void writeBoolean(boolean b) throws IOException{
        writeByte(b ? (byte) 0x01 : (byte) 0x00);
    }
    private void flush() throws IOException {
        output.flush();
    }
    private int readInt() throws IOException {
        readFully(buffer, 0, 4);
        return ByteCodec.getInt(buffer, 0, 4);
    }
    private long readLong()throws IOException {
        readFully(buffer, 0, 8);
        return ByteCodec.getLong(buffer, 0, 8);
    }
    private boolean readBoolean() throws IOException {
        readFully(buffer, 0, 1);
        return buffer[0] != 0;
    }
    private String readString() throws IOException {
        int len = readInt();
        if (len < 0)
            throw new IOException("Failed to get response message from FileProxy.");
        // Short strings are decoded straight from the scratch buffer without extra allocation.
        if (len <= buffer.length) {
            readFully(buffer, 0, len);
            return StringCodec.fromBytes(buffer, 0, len, "ISO8859_1");
        }
        // read longer strings piecewise, so memory grows only with the bytes received
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(buffer.length);
        while (len > 0) {
            // Example: len 2500 is read as chunks of 1024, 1024 and 452 bytes.
            int n = Math.min(len, buffer.length);
            readFully(buffer, 0, n);
            bytes.write(buffer, 0, n);
            len -= n;
        }
        byte[] b = bytes.toByteArray();
        return StringCodec.fromBytes(b, 0, b.length, "ISO8859_1");
    }
    public boolean isClosed() {
        // The socket is nulled only by close; a constructor that fails throws, so no half-open
        // instance exists.
        return socket == null;
    }

    public FileProxyClient(String host, int port) throws IOException {
        buffer = new byte[BUFFER_SIZE];
        try {
            socket = new Socket(host, port);
        } catch (UnknownHostException e) {
            // Rewrapped so callers only need to handle IOException.
            throw new IOException(e.getMessage());
        }

        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // Bounds the wait for the handshake reply so a silent or wrong service does not hang
            // the constructor.
            socket.setSoTimeout(8000);

            writeString(PROTOCOL_ID);
            flush();
            String HandShakeID = readString();
            // check handshake here
            if (PROTOCOL_ID.equals(HandShakeID)) {
                // After a good handshake the timeout is removed, so later replies are waited for
                // indefinitely.
                socket.setSoTimeout(0);
            } else {
                throw new IOException("Failed to find out "+ PROTOCOL_ID +" service on port "+ port + "of "+host+".");
            }
        } catch (IOException e) {
            // The socket is closed on any handshake failure before the exception is passed on.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    public synchronized void close() throws IOException {
        if (socket != null) {
            try {
                // 'C' tells the proxy the session is ending; the finally block still tears down
                // the socket if sending it fails.
                writeByte((byte) 'C');
                flush();
            } finally {
                // close all
                input = null;
                output = null;
                try {
                    socket.close();
                } finally {
                    // Nulled in a nested finally so isClosed reports true even if socket.close
                    // throws.
                    socket = null;
                }
            }
        }
    }

    protected synchronized boolean releaseLob(long lid) throws IOException {
        writeByte((byte) 'c');
        writeLong(lid);
        flush();
        return readBoolean();
    }

    protected synchronized long getFileSize(String fullPath, int mode) throws IOException {
        writeByte((byte) 'O');
        writeString(fullPath);
        writeInt(mode);
        flush();
        return readLong();
    }

    /**
     * @param file the file whose absolute path is sent
     * @return current file status, -1 means the FileProxy is unavailable
     */
    public synchronized int getStatus(File file) {
        // Unlike the other requests, this one never throws: both a closed client and any I/O
        // failure give -1.
        if (isClosed()) {
            return -1;
        }
        try {
            writeByte((byte) 'G');
            writeString(file.getAbsolutePath());
            flush();
            return readInt();
        } catch (IOException e) {
            return -1;
        }
    }

    protected synchronized boolean tryLock(long pos, long len) throws IOException {
        writeByte((byte) 'S');
        writeLong(pos);
        writeLong(len);
        flush();
        return readBoolean();
    }

    protected synchronized boolean unlock(long pos, long len) throws IOException {
        writeByte((byte) 's');
        writeLong(pos);
        writeLong(len);
        flush();
        return readBoolean();
    }

    protected synchronized int readData(long i, byte[] b, int off, int len) throws IOException {
        writeByte((byte) 'R');
        writeLong(i);
        writeInt(len);
        flush();

        int requested = len;
        // The reply length must lie between 0 and the requested length; for example a request of
        // 512 answered with 300 reads 300 bytes into b at off, leaves the rest of b untouched and
        // returns 300.
        len = readInt(); // return the really readed length
        if (len < 0 || len > requested)
            throw new IOException("Failed to get response message from FileProxy.");
        readFully(b, off, len); // get these bytes
        return len;
    }
    protected synchronized int writeData(long i, byte[] b, int off, int len) throws IOException {
        writeByte((byte) 'W');
        writeLong(i);
        writeBytes(b, off, len);
        flush();
        // The proxy's int reply is returned as is.
        return readInt();
    }

    protected synchronized long getSizeAt(long offset) throws IOException {
        writeByte((byte) 'L');
        writeLong(offset);
        flush();
        return readLong();
    }

    protected synchronized boolean tryLockRegion(long offset, long pos, long size, boolean shared) throws IOException {
        writeByte((byte) 'T');
        writeLong(offset);
        writeLong(pos);
        writeLong(size);
        // The shared flag is sent as one byte, 1 for true and 0 for false.
        writeBoolean(shared);
        flush();
        return readBoolean();
    }

    protected synchronized boolean unlockRegion(long offset, long pos, long size) throws IOException {
        writeByte((byte) 'U');
        writeLong(offset);
        writeLong(pos);
        writeLong(size);
        flush();
        return readBoolean();
    }
}
