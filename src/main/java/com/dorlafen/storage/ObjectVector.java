/*
 * Growable object list: once more elements than segmentSize are held, added non-null values are
 * wrapped in LazyValue objects backed by a BlockFile, and get returns their getValue result. A
 * ring of at most segmentSize lazyElements slots records the current lazy value per slot; placing
 * a different one in a slot resets the previous occupant. A vector made with the copy constructor
 * shares the other's store, and release closes a store only in the vector that created it.
 * Serialization writes only the segment size.
 */
package com.dorlafen.storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * Object list that keeps its elements in memory up to a segment size; beyond it, added values
 * are tracked through lazily loaded values backed by a block file.
 */
public class ObjectVector extends com.dorlafen.global.AbstractObjectList implements Cloneable, Serializable {

    /**
     * Holds plain values or Resettable wrappers; only the first count entries are in use.
     */
    protected transient Object[] elements;
    /**
     * Slot index is the element position modulo segmentSize; its length is capped at segmentSize
     * by ensureCapacity.
     */
    protected transient Resettable[] lazyElements;

    private transient ConnectionSettings context;
    private transient int segmentSize;
    private transient com.dorlafen.global.WorkerPool database;
    private transient BlockFile store;
    private transient boolean ownsStore; //true if the store was created by this vector and must be closed by it.

    protected void finalize() { release(); }
    public void release() {
        context = null;
        if(elements != null) this.elements = null;
        this.lazyElements = null;
        // A store passed in from another vector is left open for the vector that created it.
        if(ownsStore && store != null) store.close();
        store = null;
        database = null;
    }

    public ObjectVector(int segmentSize, com.dorlafen.global.WorkerPool database, ConnectionSettings context) {
        this(segmentSize, database, context, null);
    }
    public ObjectVector(com.dorlafen.global.WorkerPool database, ConnectionSettings context) {
        this(context.segmentSize, database, context, null);
    }
    /**
     * Shares the other vector's store, so ownsStore stays false here.
     */
    public ObjectVector(ObjectVector other) {
        this(other.context.segmentSize, other.database, other.context, other.store);
    }
    private ObjectVector(int segmentSize, com.dorlafen.global.WorkerPool database, ConnectionSettings context, BlockFile store) {
        this.segmentSize = segmentSize;
        this.elements = new Object[5];
        this.lazyElements = new Resettable[5];
        this.database = database;
        this.context = context;
        this.store = store;
        if(this.store == null) {
            // With an in-memory temp dir no block file is created, and segmentSize becomes
            // Integer.MAX_VALUE, so count never exceeds it and nothing is wrapped.
            if(context.isMemoryTempDir()) this.segmentSize = Integer.MAX_VALUE;
            else {
                this.store = new BlockFile(database, context, false);
                this.ownsStore=true;
            }
        }
    }

    /**
     * Returns the index of the first element equal to the given object (weak references are unwrapped), or -1.
     */
    public int indexOf(Object object) {
        for(int i = 0; i < count; i++) {
            // Weak references stored in the list are unwrapped before comparison.
            if(com.dorlafen.global.ValueConverter.valuesEqual(
                    (get(i) instanceof WeakReference? ((WeakReference)get(i)).get() : get(i)), object))
                return i;
        }
        return -1;
    }

    public int lastIndexOf(Object object) {
        for(int i = count -1; i >= 0; i--) {
            if(com.dorlafen.global.ValueConverter.valuesEqual(object, get(i))) return i;
        }
        return -1;
    }

    public Object clone() {
        // The clone gets its own new store (or none for a memory temp dir), and every value is
        // re-added through get, so lazy values are unwrapped and wrapped again as needed.
        ObjectVector result = new ObjectVector(segmentSize, database, context);
        for(int i = 0; i < count; i++) result.add(get(i));
        return result;
    }

    public Object[] toArray() {
        Object[] result = new Object[count];
        copyInto(result);
        return result;
    }

    public void copyInto(Object[] array) {
        for(int i = 0; i < count; i++) {
            array[i] = get(i);
        }
    }

    public Object get(int index) {
        checkIndex(index);
        Object result = elements[index];
        if(result instanceof Resettable) {
            // With segmentSize 100, index 250 uses slot 50; a different lazy value in that slot is
            // reset before this one takes it.
            int pos = (index % segmentSize);
            if(lazyElements[pos] != result) {
                if(lazyElements[pos] != null) lazyElements[pos].reset();
                lazyElements[pos] = (Resettable) result;
            }
            result = ((Resettable) result).getValue();
        }
        return result;
    }

    public Object set(int index, Object object) {
        checkIndex(index);
        Object result = elements[index];
        // Past segmentSize elements, a non-null value is stored as a lazy wrapper (an existing
        // Resettable is used as is), and the slot is chosen from count. The old occupant is reset
        // unless it is the replaced element or the new value itself.
        if(count > segmentSize && object != null) {
            Resettable lazy = null;
            if(object instanceof Resettable) {
                lazy = (Resettable) object;
            } else {
                object = lazy = new LazyValue(object, store);
            }
            int pos = (count % segmentSize);
            if( lazyElements[pos] != null
                && lazyElements[pos] != result
                && lazyElements[pos] != lazy
                    ) lazyElements[pos].reset();
            lazyElements[pos] = lazy;;
        }
        elements[index] = object;
        // Returns the replaced element, unwrapped if it was lazy.
        if (result instanceof Resettable) result = ((Resettable) result).getValue();
        return result;
    }

    public void insert(int index, Object object) {
        checkIndex(index);
        Object result = elements[index];
        // Replaces the element at index in place without shifting or returning the old one;
        // wrapping follows the same rule as set.
        if(count > segmentSize && object != null) {
            Resettable lazy = null;
            if(object instanceof Resettable) {
                lazy = (Resettable) object;
            } else {
                object = lazy = new LazyValue(object, store);
            }
            int pos = (count % segmentSize);
            if( lazyElements[pos] != null
                    && lazyElements[pos] != result
                    && lazyElements[pos] != lazy
                    ) lazyElements[pos].reset();
            lazyElements[pos] = lazy;;
        }
        elements[index] = object;
    }

    public void add(Object object) {
        ensureCapacity(count + 1);
        // The count before this add decides wrapping: with segmentSize 3, indices 0 to 3 are
        // stored plain and index 4 onward is wrapped.
        if(count > segmentSize && object != null) {
            Resettable lazy = null;
            if(object instanceof Resettable) {
                lazy = (Resettable) object;
            } else object = lazy = new LazyValue(object, store);
            int pos = (count % segmentSize);
            if(lazyElements[pos] != null && lazyElements[pos] != lazy) lazyElements[pos].reset();
            lazyElements[pos] = lazy;
        }
        elements[count++] = object;
   }

   protected void ensureCapacity(int minCapacity) {
        //The lazy slots never grow beyond the segment size.
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            // Grows by half plus one: 5, 8, 13, 20.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) newCapacity = minCapacity;
            elements = com.dorlafen.global.ArrayUtil.copyOf(elements, 0, count, newCapacity);
        }
        // Lazy slots grow the same way but stop at segmentSize; with segmentSize 10 they go 5, 8,
        // 10.
        if(minCapacity > lazyElements.length && lazyElements.length < segmentSize) {
            int newCapacity = (lazyElements.length * 3) / 2 + 1;
            if(newCapacity < minCapacity) newCapacity = minCapacity;
            if(newCapacity > segmentSize) newCapacity = segmentSize;
            lazyElements = (Resettable[]) com.dorlafen.global.ArrayUtil.copyOf((Object) lazyElements, 0, lazyElements.length, newCapacity);
        }
    }

    public void insertAt(int index, Object object) {
        // index == count is allowed and appends.
        if (index > count || index < 0) {
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+count);
        }

        ensureCapacity(count+1);
        System.arraycopy(elements, index, elements, index + 1,
                         count - index);
        if(count > segmentSize && object != null) {
            Resettable lazy = null;
            if(object instanceof Resettable) {
                lazy = (Resettable) object;
            } else {
                object = lazy = new LazyValue(object, store);
            }
            int pos = (count % segmentSize);
            if(lazyElements[pos] != null && lazyElements[pos] != lazy) lazyElements[pos].reset();
            lazyElements[pos] = lazy;;
        }

        elements[index] = object;
        count++;
    }

    public Object removeAt(int index) {
        checkIndex(index);
        Object result = elements[index];
        int numMoved = count - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index+1, elements, index, numMoved);
        }
        // The freed last entry is nulled so the list no longer references it.
        elements[--count] = null;
        if(result instanceof Resettable) result = ((Resettable) result).getValue();
        return result;
    }
    public void deleteAt(int index) {
        checkIndex(index);
        int numMoved = count - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index+1, elements, index, numMoved);
        }
        elements[--count] = null;
    }
    public boolean removeObject(Object object) {
        int idx = indexOf(object);
        if(idx < 0) return false;
        Object result = elements[idx];
        int numMoved = count - idx - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, idx+1, elements, idx, numMoved);
        }
        elements[--count] = null;
        // Unlike removeAt, which unwraps and returns the value, this resets the removed wrapper.
        if(result instanceof Resettable) ((Resettable) result).reset();
        return true;
    }

    private void checkIndex(int index) {
        if (index >= count || index < 0) {
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+count);
        }
    }
    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        // Only segmentSize is written; every other field is transient.
        s.writeInt(segmentSize);
    }
    private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        this.segmentSize = s.readInt();
        // The context is rebuilt with ConnectionSettings(0, null, null, null), and any
        // SQLException from that is swallowed.
        try { this.context = new ConnectionSettings(0, null, null, null); }
        catch (SQLException e) {
        }
    }

    //Inserts the current elements in sorted position after them, then drops the original range.
    public void saveAll(QueryGuard guard, String deleteID) throws SQLException {
        // The original cnt elements stay at the front while each is binary searched in the growing
        // tail that starts at cnt. A miss inserts it at -1-pos (pos -7 inserts at 6), and a hit
        // skips it. Finally the front range is removed, leaving only the tail.
        int cnt = this.count;
        for(int i = 0; i < cnt; i++) {
            int pos = com.dorlafen.global.ArrayUtil.binarySearch(this, cnt, this.count - cnt, get(i), deleteID);
            if(pos < 0) {
                insertAt(-1 - pos, get(i));
            }
            // Checked after each element so a stopped query ends the loop early.
            guard.throwIfStopped();
        }
        removeRange(0, cnt);
    }

    public void clear() {
        final int size = this.count;
        this.count = 0;
        for(int i = 0; i < size; i++) {
            elements[i] = null;
            // lazyElements can be shorter than the old count, hence the bound check.
            if(i < lazyElements.length) lazyElements[i] = null;
        }
    }

    public void removeRange(int fromIndex, int toIndex) {
        // c counts the elements after the removed range; the entries about to be overwritten by
        // the shift are reset first. For count 5, removeRange(0, 3) resets entries 0 and 1, copies
        // 3 and 4 down, then nulls the tail until count is 2.
        int c = this.count - toIndex;
        for(int i = 0; i < c; i++)
            if(elements[fromIndex + i] instanceof Resettable) ((Resettable) elements[fromIndex + i]).reset();
        System.arraycopy(elements, toIndex, elements, fromIndex, c);
        int cnt = this.count - (toIndex - fromIndex);
        while(this.count != cnt) elements[--this.count] = null;
    }
}
