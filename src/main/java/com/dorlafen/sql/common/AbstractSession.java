package com.dorlafen.sql.common;

import com.dorlafen.global.ConnectionConfig;
import com.dorlafen.global.DateUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Session identified by an integer and tracked by its parent context.
 */
public abstract class AbstractSession implements ConnectionContext, Event {
    private static final transient Object idLock = new Object();
    /**
     * Seeded from the clock and masked to a non-negative int so ids start at a varying positive
     * value.
     */
    private static transient int idCounter = (int) DateUtil.nowSeed() & 0x7fffffff;

    /**
     * session id
     */
    private int sessionId;

    /**
     * connection pool that has this session or connection context from which this session is created
     */
    protected ConnectionContext parent;

    /**
     * children session
     */
    protected Vector children = new Vector();

    /**
     * database configuration
     */
    protected ConnectionConfig config;

    /**
     * time stamp of being created
     */
    private long createdTime;

    /**
     * state value, -1 until assigned
     */
    private int state = -1;

    /**
     * last working time
     */
    private long lastUsedTime;

    /**
     * description
     */
    private String description;

    /**
     * generate id of this session
     *
     * @return a id greater than zero
     */
    private static int nextId() {
        synchronized (idLock) {
            // Wraps to 0 before incrementing so the next id is 1; ids stay positive and never
            // overflow to negative.
            if (idCounter == Integer.MAX_VALUE) {
                idCounter = 0;
            }
            return ++idCounter;
        }
    }

    /**
     * Gets the identifier of this session.
     *
     * @return a session id
     */
    public int getId() {
        return sessionId;
    }

    /**
     * get host port database string
     */
    public String toString() {
        return getFullName();
    }

    /**
     * get full name which includes host name
     */
    public String getFullName() {
        String host = getHost();
        // Without a host the name is only the database name; otherwise it takes the form
        // //host:port/db.
        if (null == host || 0 == host.length()) {
            return getDbName();
        } else {
            return new StringBuffer().append("//")
                    .append(host)
                    .append(":")
                    .append(getPort())
                    .append("/")
                    .append(getDbName())
                    .toString();
        }
    }

    public String getRawPath() {
        return config.rawPath;
    }

    public String getDbName() {
        return config.dbName;
    }

    public String getHost() {
        return config.host == null ? "" : config.host;
    }

    public int getPort() {
        int port = 0;
        if (config.host != null) {
            // A port of 0 with a host set falls back to 8029; without a host the port is always 0.
            port = config.port == 0 ? 8029 : config.port;
        }
        return port;
    }

    public abstract boolean isClosed() throws SQLException;

    public abstract void close() throws SQLException;

    /**
     * update time stamp of being created and time stamp of being updated
     *
     * @param time time value
     */
    public void setCreatedTime(long time) {
        createdTime = time;
        lastUsedTime = time;
    }

    /**
     * get created date
     *
     * @return created date
     */
    public Date getCreatedDate() {
        return new Date(createdTime);
    }

    /**
     * get state
     *
     * @return state
     */
    public int getState() {
        return state;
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
     * refresh time stamp actually
     */
    public void updateLastUsed() {
        lastUsedTime = DateUtil.nowMillis(2);
    }

    /**
     * get time stamp of last used
     *
     * @return time stamp
     */
    protected long getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * get state of this session
     *
     * @return "closed", "running", or the idle time in seconds or minutes
     * @throws SQLException if any error occurs
     */
    public String getStatus() throws SQLException {
        String status = "unknown";
        if (isClosed()) {
            status = "closed";
        } else {
            if (config.remote) {
                // Idle status only applies to remote configurations; local sessions always report
                // "running" while open.
                long idleSeconds = (DateUtil.nowMillis(2) - lastUsedTime) / 1000L;
                // Up to 2 idle seconds counts as running; 150 seconds idle is reported as "idle 2
                // minutes" by integer division.
                if (idleSeconds <= 2) {
                    status = "running";
                } else if (idleSeconds < 120) {
                    status = new StringBuffer().append("idle ")
                            .append(idleSeconds)
                            .append(" seconds")
                            .toString();
                } else {
                    status = new StringBuffer().append("idle ")
                            .append(idleSeconds / 60)
                            .append(" minutes")
                            .toString();
                }
            } else {
                status = "running";
            }
        }
        return status;
    }

    /**
     * get database description
     *
     * @return description
     */
    public String getDescription() {
        return description == null ? "" : description;
    }

    /**
     * set description
     */
    protected void setDescription(String description) {
        this.description = description;
    }

    /**
     * get parent connection pool
     *
     * @return connect pool containing this session
     */
    public ConnectionPool getPool() {
        return parent instanceof ConnectionPool ? (ConnectionPool) parent : null;
    }

    /**
     * change parent pool to a new pool
     */
    public void setParent(ConnectionPool pool) {
        parent = pool;
    }

    /**
     * get list of children
     *
     * @return list of children
     */
    public Vector getChildren() {
        Vector children = new Vector();
        getChildrenInto(children);
        return children;
    }

    /**
     * copy children into the vector
     *
     * @param vs vector to be copied
     */
    public void getChildrenInto(Vector vs) {
        // Copies under the vector's lock so callers get a snapshot while other threads may be
        // adding or removing children.
        synchronized (children) {
            for (int i = 0; i < children.size(); i++) {
                vs.addElement(children.elementAt(i));
            }
        }
    }

    /**
     * finds a child by its id, removing expired children on the way
     *
     * @param sessionId session id
     * @return child specified by the session id if it exists or null
     */
    public ChildSession findChild(int sessionId) {
        synchronized (children) {
            // Walks backwards so removing an expired child does not shift the indices still to be
            // visited.
            for (int i = children.size() - 1; i >= 0; --i) {
                ChildSession session = (ChildSession) children.elementAt(i);
                // remove expired
                if (session.isExpired()) {
                    children.removeElementAt(i);
                } else if (session.getId() == sessionId) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * collect all children into the given vector
     *
     * @param into vector to be filled
     */
    public abstract void collectAllChildrenInto(Vector into);

    /**
     * get list of all handles used by the current connection
     *
     * @return list of child sessions
     */
    public Vector getAllChildren() {
        Vector children = new Vector();
        collectAllChildrenInto(children);
        return children;
    }

    /**
     * tracks children on events and forwards the event to the parent, if there is one
     *
     * @param event  event
     * @param object event source
     * @throws SQLException if any error occurs
     */
    public void handleEvent(int event, Event object) throws SQLException {
        // Without a parent, events are neither tracked nor forwarded, so children are not recorded
        // for a session with no parent.
        if (null == parent) {
            return;
        }
        switch (event) {
            // Event 200 stamps creation time, 201 drops all children, 300 adds and 301 removes one
            // child; every event then goes to the parent.
            case 200: {
                setCreatedTime(DateUtil.nowSeed());
            }
            break;
            case 201: {
                children.removeAllElements();
            }
            break;
            case 300:
                children.addElement(object);
                break;
            case 301:
                children.removeElement(object);
                break;
            default:
                break;
        }
        // handle event
        parent.handleEvent(event, object);
    }

    /**
     * calendar held by the connection configuration
     *
     * @return calendar
     */
    public Calendar getCalendar() {
        return config.calendar;
    }

    // -- constructor

    /**
     * allocate a new session identifier
     *
     * @param config database configuration
     * @param parent parent
     */
    protected AbstractSession(ConnectionConfig config, ConnectionContext parent) {
        // A new session gets the next id and uses the current thread's hash as its initial state.
        this(AbstractSession.nextId(), SqlUtil.currentThreadHash(), config, parent);
    }

    /**
     * create a session with the given identifier
     *
     * @param sessionId session id
     * @param state     state
     * @param config    connect properties
     * @param parent    parent
     */
    protected AbstractSession(int sessionId, int state, ConnectionConfig config, ConnectionContext parent) {
        this.sessionId = sessionId;
        this.setState(state);
        this.config = config;
        this.parent = parent;
    }
}
