/*
 * Stand-in for the FileProxy server, which is not part of this code: a small working server made
 * from the requests of com.dorlafen.storage.FileProxyClient alone, for trying and testing the
 * FileProxy route (connection properties host, port and serverType=FileProxy). It serves one
 * directory over TCP on loopback and does the real file reads, writes, lengths, truncation and
 * region locks there. Paths are the client's own absolute paths, so client and server must see
 * the same files; paths outside the served directory are refused.
 *
 * Start it (JDK 11 or later): java stubs/FileProxyServer.java <dir> <port>
 *
 * Protocol (big-endian numbers; a string or byte array is a 4-byte length and the bytes,
 * strings in ISO8859_1): the client sends the string "FileProxy Connection1.0" and the server
 * answers with the same string. Then each request is a one-byte opcode with its arguments, and
 * one reply:
 *   O path mode          -> long handle of the opened file, negative when it cannot be opened
 *                           (modes 0 to 3 open it for writing and create it, others read-only)
 *   G path               -> int 1 file, 2 directory, 0 nothing, -1 not served here
 *   S handle pos         -> boolean: moves the file pointer
 *   s handle length      -> boolean: sets the length
 *   R handle len         -> int n and n bytes read at the file pointer (0 at the end)
 *   W handle bytes       -> int count written at the file pointer
 *   L handle             -> long length
 *   T handle pos size shared(byte) -> boolean: took the region lock
 *   U handle pos size    -> boolean: gave the region lock back
 *   c handle             -> boolean: closed the file
 *   C                    -> (no reply) end of the connection; its files are closed
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileProxyServer implements Runnable {
    private static final String PROTOCOL_ID = "FileProxy Connection1.0";

    private final String root;
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<Socket>();

    /** Serves dir on the loopback port (0: any free port, see getPort). */
    public FileProxyServer(File dir, int port) throws IOException {
        root = dir.getCanonicalPath();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts clients, one thread each, until close. */
    public void run() {
        try {
            while (true) {
                final Socket socket = server.accept();
                synchronized (clients) {
                    clients.add(socket);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "FileProxy client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Runs the server in a daemon thread. */
    public FileProxyServer start() {
        Thread t = new Thread(this, "FileProxy server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Stops accepting and drops every client connection. */
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients)
                s.close();
            clients.clear();
        }
    }

    /** An open file of a client: the file and the region locks taken through it. */
    private static final class OpenFile {
        final RandomAccessFile file;
        final List<FileLock> locks = new ArrayList<FileLock>();

        OpenFile(RandomAccessFile file) {
            this.file = file;
        }
    }

    /** The file of a client's path when it lies in the served directory, else null. */
    private File served(String path) throws IOException {
        File f = new File(path).getCanonicalFile();
        String p = f.getPath();
        return p.equals(root) || p.startsWith(root + File.separator) ? f : null;
    }

    private void serve(Socket socket) {
        Map<Long, OpenFile> files = new HashMap<Long, OpenFile>();
        long nextHandle = 1;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (!PROTOCOL_ID.equals(readString(in)))
                return;
            writeString(out, PROTOCOL_ID);
            out.flush();
            while (true) {
                int op = in.read();
                if (op < 0 || op == 'C')
                    return;
                switch (op) {
                case 'O': {
                    String path = readString(in);
                    int mode = in.readInt();
                    long handle = -1;
                    File f = served(path);
                    boolean write = mode >= 0 && mode <= 3;
                    if (f != null && (write || f.isFile())) {
                        try {
                            files.put(nextHandle, new OpenFile(new RandomAccessFile(f, write ? "rw" : "r")));
                            handle = nextHandle++;
                        } catch (IOException e) {
                            // cannot be opened: a negative handle
                        }
                    }
                    out.writeLong(handle);
                    break;
                }
                case 'G': {
                    File f = served(readString(in));
                    out.writeInt(f == null ? -1 : f.isFile() ? 1 : f.isDirectory() ? 2 : 0);
                    break;
                }
                case 'S': {
                    OpenFile f = files.get(in.readLong());
                    long pos = in.readLong();
                    boolean ok = f != null && pos >= 0;
                    if (ok)
                        f.file.seek(pos);
                    out.writeBoolean(ok);
                    break;
                }
                case 's': {
                    OpenFile f = files.get(in.readLong());
                    long length = in.readLong();
                    boolean ok = f != null;
                    try {
                        if (ok)
                            f.file.setLength(length);
                    } catch (IOException e) {
                        ok = false;
                    }
                    out.writeBoolean(ok);
                    break;
                }
                case 'R': {
                    OpenFile f = files.get(in.readLong());
                    byte[] b = new byte[Math.max(0, in.readInt())];
                    int n = 0;
                    if (f != null) {
                        while (n < b.length) {
                            int r = f.file.read(b, n, b.length - n);
                            if (r < 0)
                                break;
                            n += r;
                        }
                    }
                    out.writeInt(n);
                    out.write(b, 0, n);
                    break;
                }
                case 'W': {
                    OpenFile f = files.get(in.readLong());
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    int n = 0;
                    try {
                        if (f != null) {
                            f.file.write(b);
                            n = b.length;
                        }
                    } catch (IOException e) {
                        n = 0;
                    }
                    out.writeInt(n);
                    break;
                }
                case 'L': {
                    OpenFile f = files.get(in.readLong());
                    out.writeLong(f == null ? -1 : f.file.length());
                    break;
                }
                case 'T': {
                    OpenFile f = files.get(in.readLong());
                    long pos = in.readLong();
                    long size = in.readLong();
                    boolean shared = in.readBoolean();
                    FileLock lock = null;
                    if (f != null) {
                        try {
                            // a region held by any client of this server overlaps within one JVM
                            lock = f.file.getChannel().tryLock(pos, size, shared);
                        } catch (OverlappingFileLockException e) {
                            lock = null;
                        } catch (RuntimeException e) {
                            // e.g. an exclusive lock on a file opened read-only
                            lock = null;
                        }
                        if (lock != null)
                            f.locks.add(lock);
                    }
                    out.writeBoolean(lock != null);
                    break;
                }
                case 'U': {
                    OpenFile f = files.get(in.readLong());
                    long pos = in.readLong();
                    long size = in.readLong();
                    boolean ok = false;
                    if (f != null) {
                        for (Iterator<FileLock> i = f.locks.iterator(); i.hasNext();) {
                            FileLock lock = i.next();
                            if (lock.position() == pos && lock.size() == size) {
                                lock.release();
                                i.remove();
                                ok = true;
                                break;
                            }
                        }
                    }
                    out.writeBoolean(ok);
                    break;
                }
                case 'c': {
                    OpenFile f = files.remove(in.readLong());
                    if (f != null)
                        f.file.close();
                    out.writeBoolean(f != null);
                    break;
                }
                default:
                    // not a request of FileProxyClient: the stream cannot be followed any more
                    return;
                }
                out.flush();
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException e) {
            // the connection broke or was closed
        } finally {
            for (OpenFile f : files.values()) {
                try {
                    f.file.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            synchronized (clients) {
                clients.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0)
            throw new IOException("bad string length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, "ISO8859_1");
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("ISO8859_1");
        out.writeInt(b.length);
        out.write(b);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/FileProxyServer.java <dir> <port>");
            System.exit(2);
        }
        File dir = new File(args[0]);
        if (!dir.isDirectory()) {
            System.err.println(args[0] + " is not a directory");
            System.exit(2);
        }
        FileProxyServer server = new FileProxyServer(dir, Integer.parseInt(args[1]));
        System.out.println("FileProxy stand-in serving " + server.root + " on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        server.run();
    }
}
