package com.dorlafen.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Sorted map kept as a red-black tree over ListNode: child is the left link, next the right link,
 * prev the parent, and active holds the colour (true is black).
 */
public class RedBlackTreeMap implements Cloneable, Serializable{
    private static final boolean RED   = false;
    protected static final boolean BLACK = true;

    /**
     * Root node of the tree.
     */
    
    private transient ListNode root = null;

    /**
     * The number of entries in the tree
     */
    private transient int count = 0;

    public int size() {
    	return count;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
    	s.defaultWriteObject();
    	Object[] k = keys();
    	Object[] v = values();
    	s.writeInt(k.length);
    	for (int i = 0; i < k.length; i++) {
    		s.writeObject(k[i]);
    		s.writeObject(v[i]);
    	}
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    	s.defaultReadObject();
    	root = null;
    	count = 0;
    	int n = s.readInt();
    	for (int i = 0; i < n; i++) {
    		Object k = s.readObject();
    		put(k, s.readObject());
    	}
    }

    /**
     * Keys are ordered by ArrayUtil.compare; on SQLException the key is treated as smaller, so a
     * failing comparison walks left rather than aborting.
     */
    private int compareKeys(Object obj1,Object obj2){
    	try {
			return ArrayUtil.compare(obj1, obj2, null);
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
    }
    /**
     * Associates the specified value with the specified key in this map.
     * If the map previously contained a mapping for this key, the old
     * value is replaced.
     *
     * @param key key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     *
     * @return previous value associated with specified key, or <tt>null</tt>
     *	       if there was no mapping for key.  A <tt>null</tt> return can
     *	       also indicate that the map previously associated
     *	       <tt>null</tt> with the specified key.
     */
    public Object put(Object key, Object value) {
    	
    	ListNode t = root;

    	if (t == null) {
    	    root = new ListNode(key, value, null);
    	    count = 1;
    	    return null;
    	}
    	// Walks down from the root; a new node is attached only where the chosen link is null, and
    	// an equal key replaces the value without changing count.
    	while (true) {
    		ListNode parent=t;
			int cmp = compareKeys(key,t.key);
    	    if (cmp < 0)
    	    {
        		t = t.child;
    	    	
    	    	if(t==null){
            	
            	    	ListNode e = new ListNode(key, value, parent);
            	        parent.child=e;
            	    	fixAfterInsertion(e);
            	        count++;
            	    	
            	}
    	    	else continue;
    		}
    	    else if (cmp > 0)
    	    {
        		t = t.next;
        		if(t==null){
        			ListNode e = new ListNode(key, value, parent);
        			parent.next=e;
                	fixAfterInsertion(e);
                	count++;
                	
        		}
        		else continue;
    			
    		}
    	    else	
    	    {
    	    	
    			return t.setValue(value);
    	    }
    	    break;
    	}
    	return null;
    }

    /**
     * Restores the red-black rules after x is hung as a leaf: x starts red and the loop runs only
     * while its parent is also red.
     */
    private void fixAfterInsertion(ListNode x) {
    	x.active = RED;

    	// Stops at the root or once the parent is black, since a red child under a black parent
    	// breaks no rule.
    	while (x != null && x != root && !x.prev.active) {
    	    if (parentOf(x) == leftOf(parentOf(parentOf(x)))) {
        		ListNode y = rightOf(parentOf(parentOf(x)));
        		// Red uncle: recolour and move two levels up, because the grandparent may now be
        		// red under a red parent.
        		if (!isBlack(y)){
	        	    setColor(parentOf(x), BLACK);
	        	    setColor(y, BLACK);
	        	    setColor(parentOf(parentOf(x)), RED);
	        	    x = parentOf(parentOf(x));
	        	}
        		else {
	        	    // Inner grandchild: rotate first so the following rotation on the grandparent
	        	    // sees the outer case.
	        	    if (x == rightOf(parentOf(x))) {
	            		x = parentOf(x);
	            		rotateLeft(x);
	        		}
	        	    setColor(parentOf(x), BLACK);
	        	    setColor(parentOf(parentOf(x)), RED);
	        	    rotateRight(parentOf(parentOf(x)));
	        	}
    	    }
    	    else {
        		ListNode y = leftOf(parentOf(parentOf(x)));
        		if (!isBlack(y)){
	        	    setColor(parentOf(x), BLACK);
	        	    setColor(y, BLACK);
	        	    setColor(parentOf(parentOf(x)), RED);
	        	    x = parentOf(parentOf(x));
	        	}
        		else {
	        	    if (x == leftOf(parentOf(x))) {
	            		x = parentOf(x);
	            		rotateRight(x);
	        		}
	        	    setColor(parentOf(x), BLACK);
	        	    setColor(parentOf(parentOf(x)), RED);
	        	    rotateLeft(parentOf(parentOf(x)));
	        	}
    	    }
    	}
    	// The root is always forced black, which also covers the loop ending at a red root.
    	root.active = BLACK;
        }

    /**
     * Returns true if node n is black or null.
     */
    private static boolean isBlack(ListNode n) {
        // Null links count as black leaves, so the fix-up code may ask about absent uncles and
        // siblings.
        return (n == null ? true : n.active == true);
    }

    private static ListNode parentOf(ListNode n) {
        return (n == null ? null: n.prev);
    }

    private static ListNode leftOf(ListNode n) {
        return (n == null)? null: n.child;
    }

    private static ListNode rightOf(ListNode n) {
        return (n == null)? null: n.next;
    }

    /**
     * Left rotation around p; p must have a right child, since r is dereferenced without a check.
     * Updates root when p was the root.
     */
    private void rotateLeft(ListNode p) {
	if (p != null) {
	ListNode r = p.next;
	p.next = r.child;
	if (r.child != null)
	    r.child.prev = p;
	r.prev = p.prev;
	if (p.prev == null) 
	    root = r;
	else if (p.prev.child == p) 
	    p.prev.child = r;
	else
	    p.prev.next = r;
	r.child = p;
	p.prev = r;
	}
    }

    /**
     * Mirror of rotateLeft; p must have a left child.
     */
    private void rotateRight(ListNode p) {
	if (p != null) {
	ListNode l = p.child;
	p.child = l.next;
	if (l.next != null) 
	    l.next.prev = p;
	l.prev = p.prev;
	if (p.prev == null) 
	    root = l;
	else if (p.prev.next == p) 
	    p.prev.next = l;
	else 
	    p.prev.child = l;
	l.next = p;
	p.prev = l;
	}
    }

    private static void setColor(ListNode n, boolean c) {
	if (n != null) 
	    n.active = c;
    }

    /**
     * Returns the successor of the specified Entry, or null if no such.
     */
    private static ListNode successor(ListNode t) {
        // In-order next node: leftmost of the right subtree, or else the first ancestor reached
        // from a left subtree; null after the largest key.
        if (t == null)
	    return null;
        else if (t.next != null) {
            ListNode p = t.next;
            while (p.child != null)
		p = p.child;
            return p;
        } else {
            ListNode p = t.prev;
            ListNode ch = t;
            while (p != null && ch == p.next) {
		ch = p;
		p = p.prev;
	    }
	    return p;
        }
    }

    /**
     * Returns true if this map contains a mapping for the specified
     * key.
     *
     * @param key key whose presence in this Map is to be tested.
     * @return <tt>true</tt> if this Map contains a mapping for the specified
     *            key.
     */
    public boolean containsKey(Object key) {
    	return getEntry(key) != null;
    }

    /**
     * Keys in ascending order, filled from the leftmost node via successor; the array length is
     * count.
     */
    public Object[] keys(){
    	Object[] o = new Object[count];
    	ListNode first = root;
    	if(first!=null){
    		while(first.child!=null){
    			first = first.child;
    		}
    	}
    	int i = 0;
    	while(first!=null){
    		o[i++]=first.key;
    		first = successor(first);
    	}
    	
    	return o;
    }
    /**
     * Values in the same ascending key order as keys(), so matching indexes belong together.
     */
    public Object[] values(){
    	Object[] o = new Object[count];
    	ListNode first = root;
    	if(first!=null){
    		while(first.child!=null){
    			first = first.child;
    		}
    	}
    	int i = 0;
    	while(first!=null){
    		o[i++]=first.value;
    		first = successor(first);
    	}
    	
    	return o;
    }
    
    // Query Operations

    /**
     * Returns the value to which this map maps the specified key.  Returns
     * null if the map contains no mapping for this key.  A return value of
     * null does not <i>necessarily</i> indicate that the map contains no
     * mapping for the key; it's also possible that the map explicitly maps
     * the key to null.  The containsKey method may be used to distinguish
     * these two cases.
     *
     * @param key key whose associated value is to be returned.
     * @return the value to which this map maps the specified key, or
     *         <tt>null</tt> if the map contains no mapping for this key.
     *
     * @see #containsKey(Object)
     */
    public Object get(Object key) {

    	ListNode p = getEntry(key);
    	return (p==null ? null : p.value);
    }

    /**
     * Returns this map's entry for the given key, or null if the map
     * does not contain an entry for the key.
     *
     * @return this map's entry for the given key, or null if the map
     *         does not contain an entry for the key.
     */
    private final ListNode getEntry(Object key) {
    	ListNode p = root;
    	while (p != null) {
    		int cmp = compareKeys(key,p.key);
    		if (cmp < 0)
    			p = p.child;
    	    else if (cmp > 0)
        		p = p.next;
    	    else
	    		return p;
    	}
    	return null;
        }

    /**
     * Removes the mapping for this key from this map if present.
     *
     * @param  key key for which mapping should be removed
     * @return previous value associated with specified key, or <tt>null</tt>
     *	       if there was no mapping for key.  (A <tt>null</tt> return can
     *	       also indicate that the map previously associated <tt>null</tt>
     *	       with the specified key.)
     */
    public Object remove(Object key) {
    	ListNode p = getEntry(key);
    	if (p == null)
    		return null;

        Object oldValue = p.value;
        deleteEntry(p);
        return oldValue;
    }

    /**
     * Delete node p, and then rebalance the tree.
     */
    private void deleteEntry(ListNode p) {
        // Count drops first; every path below removes exactly one node.
        count--;

        // If strictly internal, copy successor's element to p and then make p
        // point to successor.
        if (p.child != null && p.next != null) {
            ListNode s = successor (p);
            p.key = s.key;
            p.value = s.value;
            p = s;
        } // p has 2 children

	// Start fixup at replacement node, if it exists.
        ListNode replacement = (p.child != null ?  p.child : p.next);

        if (replacement != null) {
	    // Link replacement to parent
	    replacement.prev = p.prev;
	    if (p.prev == null)
	    	root = replacement;
	    else if (p == p.prev.child)
        	p.prev.child = replacement;
	    else
        	p.prev.next = replacement;

	    // Null out links so they are OK to use by fixAfterDeletion.
	    p.prev = p.next = p.child = null;

	    // Fix replacement
	    if (p.active==true)
	    	fixAfterDeletion(replacement);
        } else if (p.prev == null) { // p was the only node.
	    root = null;
        } else { //  No children
	    // A black leaf is fixed up while still linked, so the fix-up can reach its parent and
	    // sibling; it is detached only afterwards.
	    if (p.active==true)
	    	fixAfterDeletion(p);

            if (p.prev != null) {
            	if (p == p.prev.child){
                    p.prev.child = null;
            	}
        		else if (p == p.prev.next){
                    p.prev.next = null;
        		}
        		p.prev = null;
        	    }
	}
    }

    /**
     * Pushes the missing black up the tree until x is red or the root, then paints x black.
     */
    private void fixAfterDeletion(ListNode x) {
	while (x != root && isBlack(x)) {
	    if (x == leftOf(parentOf(x))) {
		ListNode sib = rightOf(parentOf(x));

		// Red sibling: rotate so x gets a black sibling, which the remaining cases require.
		if (!isBlack(sib)) {
		    setColor(sib, BLACK);
		    setColor(parentOf(x), RED);
		    rotateLeft(parentOf(x));
		    sib = rightOf(parentOf(x));
		}

		if (isBlack(leftOf(sib)) &&
		    isBlack(rightOf(sib))) {
		    setColor(sib,  RED);
		    x = parentOf(x);
		} else {
		    if (isBlack(rightOf(sib))) {
			setColor(leftOf(sib), BLACK);
			setColor(sib, RED);
			rotateRight(sib);
			sib = rightOf(parentOf(x));
		    }
		    // The far nephew case ends the loop: the sibling takes the parent's colour and x jumps
		    // to the root.
		    setColor(sib, isBlack(parentOf(x)));
		    setColor(parentOf(x), BLACK);
		    setColor(rightOf(sib), BLACK);
		    rotateLeft(parentOf(x));
		    x = root;
		}
	    } else { // symmetric
		ListNode sib = leftOf(parentOf(x));

		if (!isBlack(sib)) {
		    setColor(sib, BLACK);
		    setColor(parentOf(x), RED);
		    rotateRight(parentOf(x));
		    sib = leftOf(parentOf(x));
		}

		if (isBlack(rightOf(sib)) &&
		    isBlack(leftOf(sib))) {
		    setColor(sib, RED);
		    x = parentOf(x);
		} else {
		    if (isBlack(leftOf(sib))) {
			setColor(rightOf(sib), BLACK);
			setColor(sib, RED);
			rotateLeft(sib);
			sib = leftOf(parentOf(x));
		    }
		    setColor(sib, isBlack(parentOf(x)));
		    setColor(parentOf(x), BLACK);
		    setColor(leftOf(sib), BLACK);
		    rotateRight(parentOf(x));
		    x = root;
		}
	    }
	}

	setColor(x, BLACK);
    }
    
    
}
