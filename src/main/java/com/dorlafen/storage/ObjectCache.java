/*
 * Maps keys to shared storage objects. While an entry is being loaded, reopened or retired, its
 * slot holds the placeholder, so other threads see it as busy and poll. acquire returns a cached
 * LobStorageAccess after setAccess; otherwise it claims the slot, calls the ItemLoader and stores
 * the result, putting the previous value back on failure. reserve and removeIfPlaceholder let
 * callers claim and release a slot. finishLoad, clear and completeEntry retire LockableObjects:
 * each is reopened, then removed from the map or replaced by its owner.
 */
package com.dorlafen.storage;

import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringAppender;

import java.sql.SQLException;

public final class ObjectCache {
    private CaseFoldHashMap cache = new CaseFoldHashMap(200, true);
    /**
     * Marker that a slot is being worked on; it is only ever compared by identity.
     */
    public final Object placeholder = new Object();
    private ItemLoader loader;

    public CaseFoldHashMap getCache() {
        return this.cache;
    }

    public ObjectCache(ItemLoader loader) {
        this.loader = loader;
    }

    /**
     * Puts the placeholder under the key when the slot is empty, holds neither the placeholder nor
     * a LobStorageAccess, or holds a valid entry, which is reopened first.
     */
    public boolean reserve(String key, int timeOut) {
        do {
            Object existing;
            synchronized(this.cache) {
                existing = this.cache.get(key);
                // A slot holding any other kind of object is overwritten at once.
                if (existing == null || existing != this.placeholder && !(existing instanceof LobStorageAccess)) {
                    this.cache.put(key, this.placeholder);
                    return true;
                }

                // A valid handle is reopened, with errors ignored, and replaced by the
                // placeholder; a placeholder or an invalid handle makes the caller wait.
                if (existing != this.placeholder && ((LobStorageAccess)existing).isValid()) {
                    try {
                        ((LobStorageAccess)existing).reopen();
                    } catch (SQLException e) {
                    }

                    this.cache.put(key, this.placeholder);
                    return true;
                }
            }

            // The wait happens outside the lock so other threads can free the slot; false comes
            // back once timeOut is no longer positive.
            try {
                Thread.sleep(5L);
                timeOut -= 10;
            } catch (InterruptedException e) {
            }
        } while(timeOut > 0);

        return false;
    }

    public boolean removeIfPlaceholder(String key) {
        synchronized(this.cache) {
            // Removes the key only while it still holds the placeholder, so an object stored
            // meanwhile by another thread stays.
            if (this.placeholder == this.cache.get(key)) {
                this.cache.remove(key);
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean contains(String key) {
        synchronized(this.cache) {
            return this.cache.get(key) != null;
        }
    }

    public void finishLoad(String key, LockableObject theOne) throws SQLException {
        boolean done = false;
        // Validity is checked again inside the lock in case it changed; completeEntry then runs
        // outside the lock.
        if (theOne.isValid()) {
            synchronized(this.cache) {
                if (theOne.isValid()) {
                    this.cache.put(key, this.placeholder);
                    done = true;
                }
            }
        }

        if (done) {
            this.completeEntry(theOne);
        }

    }

    public final void clear() {
        Object[] removed = null;
        synchronized(this.cache) {
            // Each object keeps only the placeholder under its key, so other threads wait for it as
            // in finishLoad. It is finished after the map is unlocked: completeEntry locks the
            // object first and the map second, as the expiry thread does.
            removed = this.cache.values();
            this.cache.clear();
            for(int i = 0; i < removed.length; ++i) {
                if (removed[i] instanceof LockableObject) {
                    this.cache.put(((LockableObject)removed[i]).key, this.placeholder);
                }
            }
        }

        // Errors from completeEntry are ignored so every entry is processed; any placeholder still
        // left under the key is removed afterwards.
        for(int i = 0; i < removed.length; ++i) {
            LockableObject theOne;
            if (removed[i] instanceof LockableObject) {
                theOne = (LockableObject)removed[i];

                try {
                    this.completeEntry(theOne);
                } catch (SQLException e) {
                }
                this.removeIfPlaceholder(theOne.key);
            }

            removed[i] = null;
        }

        removed = null;
    }

    public void completeEntry(LockableObject theOne) throws SQLException {
        String key = theOne.key;

        try {
            // Map cleanup is in finally, so it happens even when reopen throws; the exception
            // still propagates.
            theOne.reopen();
        } finally {
            synchronized(theOne) {
                // Only an object that is not closed leaves the map; it is replaced by its owner
                // when it has one.
                if (!theOne.isClosed()) {
                    theOne.invalidate();
                    if (theOne.getOwner() == null) {
                        this.cache.remove(key);
                    } else {
                        this.cache.put(key, theOne.getOwner());
                    }
                }
            }
        }

    }

    // Returns the cached object for the key, loading it when absent; polls every 5 ms until the lock timeout.
    public final Object acquire(String key, int flags, Object arg, int openMode, ConnectionSettings settings) throws SQLException {
        int timeOut = settings.lockTimeout;
        // The timeout is raised to at least 1000, e.g. 200 becomes 1000, which is about 200 polls
        // of 5 ms.
        if (timeOut < 1000) {
            timeOut = 1000;
        }

        Object existing = null;

        do {
            // An empty slot is claimed with the placeholder and null comes back, so the load
            // branch below runs with existing null.
            existing = this.cache.putIfAbsent(key, this.placeholder);
            if (existing instanceof LobStorageAccess) {
                LobStorageAccess oxHandle = (LobStorageAccess)existing;
                // A closed handle is left in place; the loop sleeps and tries again.
                if (!oxHandle.isClosed()) {
                    try {
                        oxHandle.setAccess(openMode);
                        // Returns the handle only if it is still open and still mapped to this
                        // key after setAccess.
                        if (!oxHandle.isClosed() && this.cache.get(key) == oxHandle) {
                            if (oxHandle instanceof ValidatedBase) {
                                ((ValidatedBase)oxHandle).validate(openMode);
                            }

                            return oxHandle;
                        }
                    } catch (SQLException e) {
                        // The error is rethrown only while the handle is still mapped; if it was
                        // replaced meanwhile, the loop retries.
                        if (this.cache.get(key) == oxHandle) {
                            throw e;
                        }
                    }
                }
            } else if (existing != this.placeholder) {
                if (existing != null) {
                    synchronized(this.cache) {
                        if (this.cache.get(key) != existing) {
                            // The slot changed since it was read; continue goes straight to the
                            // loop test without sleeping.
                            continue;
                        }

                        this.cache.put(key, this.placeholder);
                    }
                }

                try {
                    // The loader gets the previous value, null or the object just displaced.
                    Object ret = this.loader.load(key, flags, arg, openMode, settings, existing);
                    if (ret != null) {
                        String orgKey = key;
                        if (ret instanceof LockableObject) {
                            key = ((LockableObject)ret).key;
                        } else if (ret instanceof StringAppender) {
                            key = ((StringAppender)ret).appendTo(new StringBuffer()).toString();
                        }

                        // Compares references, so any key taken from the result, even an equal
                        // string, goes through the else branch; for an equal key that branch
                        // stores the result under the same key.
                        if (key == orgKey) {
                            this.cache.put(orgKey, ret);
                        } else {
                            synchronized(this.cache) {
                                this.cache.remove(orgKey);
                                this.cache.put(key, ret);
                            }
                        }

                        return ret;
                    }

                    // A null result puts the previous value back and keeps polling.
                    this.cache.put(key, existing);
                } catch (SQLException e) {
                    this.cache.put(key, existing);
                    throw e;
                } catch (Throwable e) {
                    this.cache.put(key, existing);
                    // Other throwables are wrapped in an SQLException after the slot is restored.
                    throw SQLState.SQLException(null, e, 270336);
                }
            }

            if (timeOut > 0) {
                try {
                    Thread.sleep(5L);
                    timeOut -= 5;
                } catch (InterruptedException e) {
                }
            }
        } while(timeOut > 0);

        // Null means the timeout ran out; CompressFile.getOrCreate turns this into its timeout
        // error.
        return null;
    }
}
