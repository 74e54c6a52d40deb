/*
 * Doubly linked list arranged as a ring around a sentinel header. The header's left link is the
 * first element and its right link the last. Walking left from the header visits elements in
 * order, and walking right visits them in reverse. Insertions go through addBefore and removals
 * through unlink, which keep the inherited count in step. node picks the shorter walk for index
 * access. Custom serialization writes the count and values because the header is transient.
 */
package com.dorlafen.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Doubly-LinkedList
 */
public class CircularLinkedList extends AbstractObjectList implements Cloneable, Serializable {

    /**
     * Sentinel holding no value; an empty list has both links pointing back to the header.
     */
    private transient ChainNode header;

    public CircularLinkedList() {
        header = new ChainNode(null, null, null);
        header.left = header.right = header;
    }

    public void add(Object value) {
        // Anchored at the header, the new node becomes the last element.
        addBefore(value, header);
    }

    public void addFirst(Object value) {
        // Anchored at the current first node, the new node becomes the first element.
        addBefore(value, header.left);
    }

    /**
     * add to last
     */
    public void offer(Object value) {
        addBefore(value, header);
    }

    public Object removeFirst() {
        Object ret = header.left.value;
        unlink(header.left);
        return ret;
    }

    public Object removeLast() {
        Object ret = header.right.value;
        unlink(header.right);
        return ret;
    }

    public boolean removeObject(Object value) {
        if (value == null) {
            // Removes only the first match; null is matched by identity and other values by
            // equals.
            for (ChainNode e = header.left; e != header; e = e.left) {
                if (e.value == null) {
                    unlink(e);
                    return true;
                }
            }
        }
        else {
            for (ChainNode e = header.left; e != header; e = e.left) {
                if (value.equals(e.value)) {
                    unlink(e);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The removed node keeps its own links and value, which removeAt still reads afterwards.
     */
    private void unlink(ChainNode e) {
        e.right.left = e.left;
        e.left.right = e.right;
        --count;
    }

    public Object clone() {
        CircularLinkedList ret = new CircularLinkedList();
        for (ChainNode e = header.left; e != header; e = e.left) {
            // Builds fresh nodes in the same order; the values themselves are shared, not cloned.
            ret.addBefore(e.value, ret.header);
        }
        return ret;
    }

    public Object[] toArray() {
        Object[] ret = new Object[count];
        copyInto(ret);
        return ret;
    }

    public void copyInto(Object[] dest) {
        int i = 0;
        // dest must hold at least count slots.
        for (ChainNode e = header.left; e != header; e = e.left) {
            dest[i++] = e.value;
        }
    }

    public void clear() {
        header.left = header.right = header;
        count = 0;
    }

    public Object get(int index) {
        return node(index).value;
    }

    public Object set(int index, Object value) {
        ChainNode e = node(index);
        Object oldVal = e.value;
        e.value = value;
        return oldVal;
    }

    public void insert(int index, Object obj) {
        // Replaces the value at index in place without changing the size, unlike insertAt.
        node(index).value = obj;
    }

    public void insertAt(int index, Object obj) {
        // An index equal to count appends via the header; any other index must address an existing
        // node, and the new value takes that index.
        addBefore(obj, (index == count) ? header : node(index));
    }

    public Object removeAt(int index) {
        ChainNode e = node(index);
        unlink(e);
        return e.value;
    }

    public void deleteAt(int index) {
        unlink(node(index));
    }

    private ChainNode node(int index) {
        if (index >= 0 && index < count) {
            ChainNode e = header;
            // Walks from whichever end is closer: with count 10, index 3 takes four left steps
            // from the header, and index 7 takes three right steps.
            if (index < (count / 2)) {
                for (int i = 0; i <= index; ++i) {
                    e = e.left;
                }
            }
            else {
                for (int i = count; i > index; --i) {
                    e = e.right;
                }
            }
            return e;
        }
        throw new java.lang.IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
    }

    public int indexOf(Object value) {
        int index = 0;
        if (value == null) {
            for (ChainNode e = header.left; e != header; e = e.left) {
                if (e.value == null) {
                    return index;
                }
                ++index;
            }
        }
        else {
            for (ChainNode e = header.left; e != header; e = e.left) {
                // Matches through ValueConverter.valuesEqual, while lastIndexOf and removeObject
                // use equals.
                if (ValueConverter.valuesEqual(e.value, value)) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object value) {
        // Starts at count and decrements before each test, so the last element reports count-1.
        int index = count;
        if (value == null) {
            for (ChainNode e = header.right; e != header; e = e.right) {
                --index;
                if (e.value == null) {
                    return index;
                }
            }
        }
        else {
            for (ChainNode e = header.right; e != header; e = e.right) {
                --index;
                if (value.equals(e.value)) {
                    return index;
                }
            }
        }
        return -1;
    }

    protected ChainNode addBefore(Object value, ChainNode right) {
        ChainNode e = new ChainNode(value, right, right.right);
        e.right.left = e;
        e.left.right = e;
        ++count;
        return e;
    }

    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        // Writes the size first so readObject knows how many values follow, then writes the values
        // in list order.
        s.writeInt(count);
        for (ChainNode e = header.left; e != header; e = e.left) {
            s.writeObject(e.value);
        }
    }

    private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // header is transient and so absent after deserialization; it is rebuilt and count reset
        // before the values are re-added.
        count = 0;
        int size = s.readInt();
        header = new ChainNode(null, null, null);
        header.left = header.right = header;
        for (int i = 0; i < size; i++) {
            add(s.readObject());
        }
    }

}
