package com.dorlafen.sql.common;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The socket under a SocketSession: reads straight from the socket and buffers writes until
 * flush().
 */
public class SocketLayer {

    private final Socket socket;

    private final InputStream in;

    private final OutputStream out;

    public SocketLayer(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Reads at most length bytes. A read timeout throws java.net.SocketTimeoutException.
     *
     * @return the number of bytes read, or -1 at the end of the stream
     */
    public int read(byte[] b, int offset, int length) throws IOException {
        // May return fewer than length bytes; it returns 0 only when length is 0.
        return in.read(b, offset, length);
    }

    public void write(byte[] b, int offset, int length) throws IOException {
        // Bytes stay in the buffer and reach the peer only on flush() or once the buffer fills.
        out.write(b, offset, length);
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Closes the socket only; bytes still in the write buffer are not sent.
     */
    public void close() throws IOException {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * The timeout is in milliseconds; 0 means a read waits without limit.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public int getPort() {
        return socket.getPort();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }
}
