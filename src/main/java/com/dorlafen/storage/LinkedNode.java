package com.dorlafen.storage;

/**
 * Helper class to link a sequence of same type of objects
 */
class LinkedNode extends SignalLock {
    /**
     * Next element in the linked list.
     */
    LinkedNode next = null;
}
