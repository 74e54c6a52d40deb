/*
 * Opens SFTP connections over JSch sessions and shares them through one static pool keyed by host,
 * port, user, password and mode. open builds that key and asks the pool for a connection.
 * Constructing a connection runs initialize, which connects a session that accepts only hosts
 * listed in the user's known_hosts file. Callers take sftp channels with borrowChannel and give
 * them back with returnChannel, which keeps a small idle list. reopen disconnects every idle
 * channel and the session, and validate moves an int state through a fixed transition table.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.SQLException;
import java.util.Properties;

class SftpConnection extends RemoteFile {
    /**
     * Static, so every connection shares one pool; shutdownPool empties it.
     */
    private static transient ObjectCache pool = new ObjectCache(new StreamFactory());
    private int state = 6;
    /** Lock mode a pooled connection is acquired in, like RemoteFile.defaultLockMode. */
    static int defaultTimeout = 6;
    protected Session session;
    /**
     * Idle sftp channels for reuse, taken and added at the end so the latest returned is handed
     * out first.
     */
    private com.dorlafen.global.ObjectList channels = new com.dorlafen.global.ObjectList();

    protected String typeName() { return "sftp file"; }

    protected SftpConnection(String key, SftpFile file, int mode,  int timeoutMillis, ConnectionSettings settings) throws SQLException {
        super(key, file, mode, timeoutMillis, settings);
        initialize(settings);
    }

    protected ObjectCache getPool() { return pool; }

    protected static final void shutdownPool() { pool.clear(); }

    public static final SftpConnection open(SftpFile file) throws SQLException {
        int mode = 4096;
        int timeout = SftpConnection.defaultTimeout;
        // The port and mode go in as single chars, so port 22 adds the char with code 22 and mode
        // 4096 the char with code 4096.
        StringBuffer key = new StringBuffer()
            .append(file.fileRef.host)
            .append('|')
            .append((char) file.fileRef.port)
            .append('|')
            .append(file.fileRef.user)
            .append('|')
            .append(file.fileRef.password);
        key.append((char) mode);
        Object result = pool.acquire(key.toString(), mode, file, timeout, file.getSettings());
        // A null from the pool is treated as a lock timeout and reported with code 721152.
        if (result == null) {
            throw SQLState.SQLException(
                new StringBuffer("Timeout Interrupted Exception: beyond ").append(file.getSettings().lockTimeout).append(" msecs to open a database of ").append(file.getDescription()).append('.').toString(), 721152
            );
        }
        return (SftpConnection) result;
    }

    protected void initialize(ConnectionSettings settings) throws SQLException {
        try {
            final JSch jsch = new JSch();
            // The server's host key must be listed in the user's known_hosts file.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            // The cast holds because the constructor only accepts an SftpFile.
            session = jsch
                .getSession(((SftpFile) this.file).fileRef.user, ((SftpFile) this.file).fileRef.host, ((SftpFile) this.file).fileRef.port);
            final Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            session.setPassword(((SftpFile) this.file).fileRef.password);
            session.setDaemonThread(true);
            // Waits up to 60000 ms for the connection and authentication.
            session.connect(60000);
        } catch (JSchException e) {
            // Drops a half-built session so the field is never left holding an unconnected one.
            if (session != null) {
                session.disconnect();
            }
            session = null;
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    //Moves to the requested state where allowed; returns whether the state was changed.
    public synchronized boolean validate(int nextState) throws SQLException {
        checkOpen();
        // State starts at 6, so an early request for 0 to 3 lands on 3. For example, validate(1)
        // from 6 sets 3 and returns true, and every later call returns false because 3 accepts no
        // change.
        if (state == nextState) return false;
        switch (state) {
            case 0:
            case 2:
                switch (nextState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return false;
                    case 5:
                    case 6:
                        nextState = 3;
                        setState(nextState);
                        return true;
                    default:
                        setState(nextState);
                        return true;
                }
            case 1:
            case 3:
                return false;
            default:
                switch (nextState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        nextState = 3;
                        setState(nextState);
                        return true;
                    case 5:
                    case 6:
                        return false;
                    default:
                        setState(nextState);
                        return true;
                }
        }
    }

    /**
     * Assigns any value different from the current one, with no transition checks.
     */
    public void setState(int nextState) throws SQLException {
        if (state == nextState) return;
        switch (state) {
            default:
                state = nextState;
        }
    }

    public void reopen() throws SQLException {
        try {
            // The inherited state is 4 during teardown and is set to 1 in the finally, even if a
            // disconnect throws.
            super.state = 4;
            try {
                if (channels != null) synchronized (channels) {
                    for(int i = channels.size() - 1; i >= 0; i--) {
                        ((ChannelSftp) channels.removeAt(i)).disconnect();
                    }
                }
                if(this.session != null) this.session.disconnect();
            } finally {
                // Cleared in a finally so a failing disconnect still leaves no session.
                this.session = null;
            }
        } finally {
            super.state = 1;
        }
    }

    protected ChannelSftp borrowChannel() throws SQLException {
        synchronized(channels) {
            // Only the list access is locked, so opening a new channel does not block other
            // threads returning channels.
            if(channels.size() > 0)
                return (ChannelSftp) channels.removeAt(channels.size() - 1);
        }
        try {
            ChannelSftp channel = (ChannelSftp) this.session.openChannel("sftp");
            channel.connect();
            return channel;
        } catch (JSchException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    protected void returnChannel(ChannelSftp channel) {
        // With six or more idle channels the returned one is closed, so at most six are kept, e.g.
        // five idle plus this one.
        if(channels.size() > 5) channel.disconnect();
        else synchronized(channels) {
            channels.add(channel);
        }
    }
}
