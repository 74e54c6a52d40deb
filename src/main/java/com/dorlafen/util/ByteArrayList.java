package com.dorlafen.util;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * Growable list of byte-array rows. Slots from count up to the buffer length are spare capacity,
 * not elements.
 */
public class ByteArrayList {

	private transient int count;

	/**
	 * The array buffer into which the components of the list are
	 * stored. The capacity of the list is the length of this array buffer.
	 *
	 */
	private transient byte elements[][];

	public int size() {
		return count;
	}

	/**
	 * Returns the live buffer, which may be longer than size(); entries at or after size() are not
	 * elements.
	 */
	public byte[][] getRows() {
		return elements;
	}

	/**
	 * Constructs a list that uses the given array as its buffer, holding
	 * the first <tt>count</tt> elements.
	 *
	 * @param elements the buffer of the list.
	 * @param count the number of elements in use.
	 */
	public ByteArrayList(byte[][] elements, int count) {
		this.elements = elements;
		this.count = count;
	}

	/**
	 * Constructs an empty list with the specified initial capacity.
	 *
	 * @param   initialCapacity   the initial capacity of the list.
	 */
	public ByteArrayList(int initialCapacity) {
		super();
		this.elements = new byte[initialCapacity][];
	}

	/**		
	 * Constructs a list containing the elements of the specified
	 * list, in the same order. The capacity of the new list equals
	 * the size of the specified list.
	 *		
	 * @param c the list whose elements are to be placed into this list.
	 */
	public ByteArrayList(ByteArrayList c) {
		// Locks the source so its count and buffer are copied consistently. The rows themselves
		// are shared, not cloned.
		synchronized (c) {
			count = c.count;
			elements = new byte[count][];
			System.arraycopy(c.elements, 0, elements, 0, count);
		}
	}

	/**
	 * Returns an array containing all of the elements in this list, in
	 * the correct order.
	 *
	 * @return an array containing all of the elements in this list,
	 *         in the correct order.
	 */
	public synchronized  Object[] toArray() {
		return ArrayUtil.toArray(elements, count);
	}

	// Positional Access Operations

	/**
	 * Returns the element at the specified position in this list.
	 *
	 * @param  index index of element to return.
	 * @return the element at the specified position in this list.
	 */
    public synchronized byte[] get(int index) {
	    return elements[index];
	}

	/**
	 * Replaces the element at the specified position in this list with
	 * the specified element.
	 *
	 * @param index index of element to replace.
	 * @param element element to be stored at the specified position.
	 */
    public synchronized void set(int index, byte[] element) {
	    elements[index] = element;
	}

	/**
	 * Verifies that the list's index is valid.
	 */
	private void checkIndex(int index) {
		if (index >= count || index < 0)
				throw new IndexOutOfBoundsException(
					"Index: " + index + ", Size: " + count);
	}

	/**
	 * Appends the specified element to the end of this list.
	 *
	 * @param o element to be appended to this list.
	 */
    public synchronized void add(byte[] o) {
		ensureCapacity(count + 1);
		elements[count++] = o;
	}

	/**
	 * Inserts the specified element at the specified position in this
	 * list. Shifts the element currently at that position (if any) and
	 * any subsequent elements to the right (adds one to their indices).
	 *
	 * @param index index at which the specified element is to be inserted.
	 * @param element element to be inserted.
	 */
    public synchronized void insert(int index, byte[] element) {
		ensureCapacity(count + 1);
		// No bounds check here: index must lie in 0..count or arraycopy throws.
		System.arraycopy(
			elements,
			index,
			elements,
			index + 1,
			count - index);
		this.elements[index] = element;
		count++;
	}

	/**
	 * Inserts all of the elements in the specified list into this list,
	 * in their order, starting at the specified position.
	 *
	 * @param index - index at which to insert first element
	 *		  from the specified list.
	 * @param c elements to be inserted into this list.
	 *
	 * @throws    IndexOutOfBoundsException if index out of range <tt>(index
	 * 		  &lt; 0 || index &gt; size())</tt>.
	 */
	public void addAll(int index, ByteArrayList c) {
		insertAll(index, c.elements, 0, c.count);
	}

	/**
	 * Synchronized like the other mutators. A len of zero changes nothing but the bounds
	 * check still applies.
	 */
	public synchronized void insertAll(
		int index,
		Object[] array,
		int start,
		int len) {
		if (index > count || index < 0)
			throw new IndexOutOfBoundsException(
				"Index: " + index + ", Size: " + count);
		ensureCapacity(count + len);
		int moved = count - index;
		// Open the gap first; copying the new rows in before this shift would overwrite the tail.
		System.arraycopy(elements, index, elements, index + len, moved);
		System.arraycopy(array, start, elements, index, len);
		count += len;
	}

	// Search Operations

	/**
	 * Removes the first element of this list that
	 * <tt>ValueConverter.valuesEqual</tt> considers equal to the specified
	 * object, if there is one.
	 *
	 * @param o element to be removed from this list, if present.
	 *
	 * @return <tt>true</tt> if this list contained the specified element.
	 */
	public synchronized boolean remove(Object o) {
		for (int i = 0; i < count; i++) {
			if (ValueConverter.valuesEqual(o, elements[i])) {
				removeAt(i);
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Removes the element at the specified position in this list.
	 * Shifts any subsequent elements to the left (subtracts one from their
	 * indices).
	 *
	 * @throws    IndexOutOfBoundsException if index out of range <tt>(index
	 * 		  &lt; 0 || index &gt;= size())</tt>.
	 * @param index the index of the element to removed.
	 */
	public synchronized void removeAt(int index) {
		checkIndex(index);

		int numMoved = count - index - 1;
		if (numMoved > 0)
			System.arraycopy(
				elements,
				index + 1,
				elements,
				index,
				numMoved);
		count--;

		// Clearing the vacated slot drops the stale reference. When the last element is removed
		// nothing moves, so that slot is left as it is.
		if (numMoved > 0)
			this.elements[count] = null;
	}

	/**
	 * Removes from this List all of the elements whose index is between
	 * fromIndex, inclusive and toIndex, exclusive.  Shifts any succeeding
	 * elements to the left (reduces their index).
	 * This call shortens the list by <tt>(toIndex - fromIndex)</tt> elements.
	 * (If <tt>toIndex==fromIndex</tt>, this operation has no effect.)
	 */
	public synchronized void removeRange(int fromIndex, int toIndex) {
		// Indexes are not checked; fromIndex must not exceed toIndex, or the loop below never
		// reaches newCount.
		int numMoved = count - toIndex;
		System.arraycopy(elements, toIndex, elements, fromIndex, numMoved);

		// Let gc do its work
		int newCount = count - (toIndex - fromIndex);
		while (count != newCount)
			elements[--count] = null;
	}

	/**
	 * Removes all of the elements from this list.  The list will
	 * be empty after this call returns.
	 */
	public synchronized void clear() {
		for (int i = 0; i < count; i++) {
			elements[i] = null;
		}
		count = 0;
	}

	/**
	 * Increases the capacity of the list, if
	 * necessary, to ensure that it can hold at least the number of elements
	 * specified by the minimum capacity argument.
	 *
	 * @param   minCapacity   the desired minimum capacity.
	 */
	private void ensureCapacity(int minCapacity) {
		int oldCapacity = elements.length;
		if (minCapacity > oldCapacity) {
			// Grows by about half: a capacity of 10 becomes 16. From zero it becomes 1, and
			// minCapacity wins if larger.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			elements = (byte[][])ArrayUtil.copyOf(elements, 0, count, newCapacity);
		}
	}

	/**
	 * Returns <tt>true</tt> if this list contains the specified element.
	 *
	 * @param o element whose presence in this List is to be tested.
	 *
	 * @return <tt>true</tt> if the specified element is present;
	 * 		<tt>false</tt> otherwise.
	 */
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	/**
	 * Searches for the given argument among the elements of this list.
	 *
	 * @param o the object desired.
	 *
	 * @return     the index of the object argument in this List,
	 *		   -1 if the object is not found.
	 */
	public synchronized int indexOf(Object o) {
		return ArrayUtil.indexOf(elements, 0, count, o);
	}

	public synchronized void sort() {
		ArrayUtil.sort(elements, 0, count);
	}

	public synchronized void trim() {
		ArrayUtil.trim(elements);
	}

	/**
	 * Searches for the given byte array among the elements of this list.
	 *
	 * @param array the byte array desired.
	 * @return the index of the array in this list, -1 if it is not found.
	 */
	public synchronized int indexOfArray(byte[] array) {
		return ArrayUtil.indexOf(elements, 0, count, array);
	}

	/**
	 * Returns the intersection of two lists.
	 *
	 * @param A list to intersect
	 * @param B list to intersect
	 * @return the elements of the larger list that also occur in the smaller one
	 */
	public static final ByteArrayList intersect(ByteArrayList A, ByteArrayList B)
		throws SQLException {
		// Initial capacity is a fifth of the combined sizes; ensureCapacity grows it when needed.
		ByteArrayList C = new ByteArrayList((A.size() + B.size()) / 5);		
		// Copies the smaller list and searches it for each element of the larger one, so the
		// result keeps the larger list's order and duplicates.
		if (A.count > B.size()) {
			ByteArrayList b = new ByteArrayList(B);
			b.trim();
			for (int i = 0; i < A.size(); i++)
				if (b.indexOfArray(A.get(i)) >= 0)
					C.add(A.get(i));
		} else {
			ByteArrayList a = new ByteArrayList(A);
			a.trim();
			for (int i = 0; i < B.size(); i++)
				if (a.indexOfArray(B.get(i)) >= 0)
					C.add(B.get(i));
		}//copy the smaller list and look up each element of the other one in it
		return C;
	}

	/**
	 * Maps each row to its position. For duplicate rows the last index wins if IntHashMap.put
	 * overwrites.
	 */
	public IntHashMap toIndex() {
		IntHashMap indexes = new IntHashMap(count);
		for (int i = 0; i < count; i++) {
			indexes.put(elements[i], i);
		}
		return indexes;
	}
}
