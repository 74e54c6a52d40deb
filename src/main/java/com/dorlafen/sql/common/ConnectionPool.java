package com.dorlafen.sql.common;

import com.dorlafen.global.ConnectionConfig;
import com.dorlafen.global.DateUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class ConnectionPool extends BasePool implements ConnectionContext, Event {
    private int poolId;

    /**
     * parent connection context
     */
    protected ConnectionContext parent;

    /**
     * last error if occurred
     */
    private SQLException lastError;

    private Vector sessions = new Vector();

    /**
     * connection configuration
     */
    protected ConnectionConfig config;

    /**
     * last start time
     */
    private long startTime;

    /**
     * timeout, -1 until set
     */
    private int timeout = -1;

    /**
     * State
     */
    protected int state = STATE_NEW;

    /**
     * connection pool state: new
     */
    public static final int STATE_NEW = 0;

    /**
     * connection pool state: running
     */
    public static final int STATE_RUNNING = 1;

    /**
     * connection pool state: sleeping
     */
    public static final int STATE_SLEEPING = 2;

    /**
     * connection pool state: stopped
     */
    public static final int STATE_STOPPED = 3;

    public int getId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    public ConnectionContext getParent() {
        return parent;
    }

    /**
     * this object as a connection pool
     *
     * @return a connection pool
     */
    public ConnectionPool getPool() {
        return this;
    }

    /**
     * get last error
     *
     * @return last SQLException set
     */
    public SQLException getLastError() {
        return lastError;
    }

    /**
     * update last error
     *
     * @param throwable exception thrown
     */
    public void setLastError(SQLException throwable) {
        lastError = throwable;
    }

    /**
     * return connection configuration
     *
     * @return connection configuration
     */
    public ConnectionConfig getConfig() {
        return config;
    }

    /**
     * pool is unbound if it has no host
     *
     * @return true if unbound else false
     */
    public boolean isUnbound() {
        return config.host == null;
    }

    /**
     * active: running or sleeping
     *
     * @return true if active else false
     * @throws SQLException if any error occurs
     */
    public boolean isActive() throws SQLException {
        return this.state == STATE_RUNNING || this.state == STATE_SLEEPING;
    }

    /**
     * set state to running and notify the parent, unless unbound
     *
     * @throws SQLException if throwable occurs
     */
    public void wakeUp() throws SQLException {
        // An unbound pool is never set running here or reported to the parent.
        if (!isUnbound()) {
            state = STATE_RUNNING;
            if (null != parent) {
                handleEvent(100, this);
            }
        }
    }

    /**
     * mark the pool stopped and close all sessions, unless unbound
     *
     * @throws SQLException if occurs
     */
    public void shutdown() throws SQLException {
        if (!isUnbound()) {
            state = STATE_STOPPED;
            SQLException err = null;
            // -- close sessions
            synchronized (sessions) {
                try {
                    // Closes every session even if some fail; the first failure is thrown with the
                    // rest chained behind it.
                    for (int i = sessions.size() - 1; i >= 0; --i) {
                        AbstractSession session = (AbstractSession) sessions.elementAt(i);
                        try {
                            session.close();
                        } catch (SQLException throwable) {
                            if (null == err) {
                                err = throwable;
                            } else {
                                err.setNextException(throwable);
                            }
                        }
                    }
                } finally {
                    // The list is emptied even if closing throws, so a stopped pool holds no
                    // sessions.
                    sessions.removeAllElements();
                }
            }
            // On a close failure the stop event is not sent to the parent.
            if (null != err) {
                throw err;
            }
            if (null != parent) {
                // Goes through this pool's own handler so event 101 also clears sessions before
                // reaching the parent.
                handleEvent(101, this);
            }
        }
    }

    /**
     * close sessions idle longer than their configured limit, only for server type 1
     *
     * @throws SQLException if occurs
     */
    protected void closeIdleSessions() throws SQLException {
        // Idle sessions are closed only for server type 1; other server types keep sessions
        // regardless of idle time.
        if (config.serverType != 1) {
            return;
        }
        SQLException err = null;
        // -- close idle sessions
        synchronized (sessions) {
            for (int i = sessions.size() - 1; i >= 0; --i) {
                AbstractSession session = (AbstractSession) sessions.elementAt(i);
                try {
                    // Each session is checked against the limit in its own configuration, not the
                    // pool's.
                    if ((DateUtil.nowMillis(2) - session.getLastUsedTime()) > session.config.maxIdleMillis) {
                        session.close();
                    }
                } catch (SQLException throwable) {
                    if (null == err) {
                        err = throwable;
                    } else {
                        err.setNextException(throwable);
                    }
                }
            }
        }
        if (null != err) {
            throw err;
        }
    }

    // -- constructor

    /**
     * Creates database connection pool
     *
     * @param poolId     connection pool identifier
     * @param timeout    timeout
     * @param state      initial state
     * @param config     database connection configuration
     * @param parent     parent context
     * @param guid       unique identifier
     * @param enabled    true: enabled
     * @param persistent persistent flag
     * @param timingRule timing rule
     */
    public ConnectionPool(int poolId, int timeout, int state, ConnectionConfig config, ConnectionContext parent, String guid, boolean enabled, boolean persistent, String timingRule) {
        super(guid, enabled, persistent, timingRule);
        this.poolId = poolId;
        setTimeout(timeout);
        this.state = state;
        this.config = config;
        this.parent = parent;
        // An unbound pool starts as running regardless of the given state, and if enabled is
        // marked unavailable.
        if (isUnbound()) {
            this.state = STATE_RUNNING;
            if (enabled) {
                setAvailable(false);
            }
        }
    }

    public String getDatabasePath() {
        return config.databasePath;
    }

    public String getUrl() {
        return config.url;
    }

    protected int getServerType() {
        return config.serverType;
    }

    public String toString() {
        return getUrl();
    }

    /**
     * tracks sessions on events and forwards the event to the parent, if there is one
     *
     * @param event  event
     * @param object event source
     * @throws SQLException if any error occurs
     */
    public void handleEvent(int event, Event object) throws SQLException {
        // With no parent, events are not tracked, so session bookkeeping depends on having a
        // parent.
        if (null == parent) {
            return;
        }
        switch (event) {
            // Event 100 records start time, 101 clears sessions, 200 adds and 201 removes a
            // session; all events then go to the parent.
            case 100: {
                setStartTime(DateUtil.nowSeed());
            }
            break;
            case 101: {
                // -- clear sessions
                sessions.removeAllElements();
            }
            break;
            case 200: {
                sessions.addElement(object);
            }
            break;
            case 201: {
                sessions.removeElement(object);
            }
            break;
            default:
                break;
        }
        parent.handleEvent(event, object);
    }

    /**
     * set last time that start up database
     *
     * @param time time
     */
    public void setStartTime(long time) {
        startTime = time;
    }

    /**
     * last start time
     *
     * @return last time starting database
     */
    public Date getStartDate() {
        return new Date(startTime);
    }

    /**
     * timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * set timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getState() {
        return state;
    }

    public String getStateName() throws SQLException {
        String status = "UNKNOWN";
        // stopped if not active
        if (!isActive()) {
            status = "STOPPED";
        } else {
            switch (state) {
                case ConnectionPool.STATE_RUNNING:
                    status = "RUNNING";
                    break;
                case ConnectionPool.STATE_SLEEPING:
                    status = "SLEEPING";
                    break;
                default:
                    break;
            }
        }
        return status;
    }

    /**
     * update state of the specific object
     *
     * @param state state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * get sessions
     *
     * @return sessions
     */
    public Vector getSessions() {
        Vector stmts = new Vector();
        copySessionsInto(stmts);
        return stmts;
    }

    /**
     * get sessions
     *
     * @param vector vector to be stored elements
     */
    public void copySessionsInto(Vector vector) {
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                vector.addElement(sessions.elementAt(i));
            }
        }
    }

    /**
     * get session ids from a pool
     *
     * @return session id list
     */
    public synchronized int[] getSessionIds() {
        int[] handles;
        synchronized (sessions) {
            handles = new int[sessions.size()];
            for (int i = 0; i < handles.length; i++) {
                handles[i] = ((AbstractSession) sessions.get(i)).getId();
            }
        }
        return handles;
    }

    /**
     * finds a session by its id, removing closed sessions on the way
     *
     * @param sessionId session id
     * @return session found by session id or null
     */
    public AbstractSession findSession(int sessionId) {
        synchronized (sessions) {
            // Walks backwards so removing closed sessions keeps the remaining indices valid; if
            // the closed check throws, the session is kept and compared normally.
            for (int i = sessions.size() - 1; i >= 0; --i) {
                AbstractSession session = (AbstractSession) sessions.elementAt(i);
                try {
                    // remove closed session
                    if (session.isClosed()) {
                        sessions.removeElementAt(i);
                        continue;
                    }
                } catch (SQLException throwable) {
                    // ignore it indeed
                }
                if (session.getId() == sessionId) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * get all children of all sessions
     *
     * @return list of children
     */
    public Vector getAllSessions() {
        Vector sessions = new Vector();
        collectAllSessionsInto(sessions);
        return sessions;
    }

    /**
     * collects the children of every session
     *
     * @param vs vector to be filled
     */
    public void collectAllSessionsInto(Vector vs) {
        // Collects each session's children, not the sessions themselves, despite this method's
        // name.
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                ((AbstractSession) sessions.elementAt(i)).collectAllChildrenInto(vs);
            }
        }
    }
}
