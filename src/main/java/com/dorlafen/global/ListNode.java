/*
 * Node holding a key and value with child, next and prev links and an active flag that starts
 * true. Equality compares both key and value through ValueConverter.valuesEqual, while hashCode
 * XORs their plain hash codes.
 */
package com.dorlafen.global;

/**
 * list node
 */
class ListNode {

    Object key;
    Object value;
    ListNode child = null;
    ListNode next = null;
    ListNode prev;
    boolean active = true;

    ListNode(Object key, Object value, ListNode p) {
        this.key = key;
        this.value = value;
        prev = p;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Object setValue(Object value) {
        Object old = this.value;
        this.value = value;
        return old;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ListNode)) {
            return false;
        }
        ListNode e2 = (ListNode) (o);
        return objectsEqual(key, e2.getKey())
                && objectsEqual(value, e2.getValue());
    }

    static final boolean objectsEqual(Object a, Object b) {
        return ValueConverter.valuesEqual(a, b);
    }

    public int hashCode() {
        // Null parts count as 0; a key and value with equal hash codes cancel to 0.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        return key + "=" + value;
    }
}
