/*
 * Stores a set of ints as inclusive [start, end] pairs, one pair per row of a RowTable, with an
 * element count that add and removeAt keep in step. lookup addresses elements by position by
 * walking the pairs in their stored order, so positions follow that order, not numeric order, once
 * add or removeAt has appended a pair. The static helpers intersect and filter sets, and
 * fromRanges returns a plain IntList for fewer than five elements and a RangeSet otherwise.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IntList;
import com.dorlafen.global.IntSequence;
import com.dorlafen.util.RowTable;

public class RangeSet implements IntSequence {
	private transient RowTable ranges;
	/**
	 * Number of elements, not of pairs; taken as given by the constructor and then changed by one
	 * on each add of a new value and each removeAt.
	 */
	private transient int size;
	
	public int size() {
		return size;
	}
	
	public int getByteCount() {
		// Four bytes per row, so a table with 6 rows reports 24.
		return ranges.getRows().length << 2;
	}
	
	public RangeSet(RowTable bag, int size){
		this.ranges = bag;
		this.size = size;
	}
	
	public RangeSet(RangeSet copy) {
		synchronized(copy) {
			this.size = copy.size;
			this.ranges = new RowTable(copy.ranges);
		}
	}
	
	/**
	 * A value already inside a pair is ignored and leaves size unchanged. Otherwise the first pair
	 * that starts just above or ends just below val grows by one, e.g. with [3,5] adding 6 gives
	 * [3,6] and adding 2 gives [2,5]; with no such pair, [val,val] is appended.
	 */
	public void add(int val) {
		if (!contains(val)) {
			size++;
			for (int i = 0; i < ranges.getFieldCount(); i++) {
				if(val == ranges.getRow(i)[0] - 1 ||
					   val == ranges.getRow(i)[1] + 1) {
					if(val == ranges.getRow(i)[0] - 1)
						ranges.getRow(i)[0]--;
					else
						ranges.getRow(i)[1]++;
					return;
				}
			}
			ranges.addPair(val, val);
		}
	}

	
	/**
	 * Linear scan over every pair, so each call costs one step per stored pair.
	 */
	private boolean contains(int val) {
		for (int i = 0; i < ranges.getFieldCount(); i++) {
			if(val >= ranges.getRow(i)[0]
			   && val <= ranges.getRow(i)[1]) {
				return true;
			}
		}
		return false;
	}		
	
	
    /**
     * Sums pair lengths (end - start + 1) in stored order, skipping empty pairs, and stops at the
     * pair whose running total passes i. With pairs [3,5] and [10,12], lookup(4) passes [3,5]
     * (total 3), stops at [10,12] because 3 + 3 > 4, and returns 10 + (4 - 3) = 11.
     */
    public int lookup(int i) {
    	int curPos = 0;
    	int runningTotal = 0;
    	for(; curPos < ranges.getFieldCount(); curPos++) {
    		int increment = ranges.getRow(curPos)[1] - ranges.getRow(curPos)[0]+1;
    		if(increment > 0) {
				if(runningTotal + increment > i) {
					break;
				} else {
					runningTotal += increment;
				}
			}
    	}
        return ranges.getRow(curPos)[0] + (i - runningTotal);
    }

    /**
     * Finds the element at position i exactly as lookup does, then removes it from its pair.
     */
    public int removeAt(int i) {
    	int curPos = 0;
    	int runningTotal = 0;
    	for(; curPos < ranges.getFieldCount(); curPos++) {
    		int increment = ranges.getRow(curPos)[1] - ranges.getRow(curPos)[0]+1;
    		if(increment > 0) {
				if(runningTotal + increment > i) {
					break;
				} else {
					runningTotal += increment;
				}
			}
    	}
		int[] range = ranges.getRow(curPos);
        int result = range[0] + (i - runningTotal);
        // An end element shrinks the pair, and the row is deleted once start passes end. An inner
        // element splits it: removing 12 from [10,14] leaves [10,11] and appends [13,14] after the
        // last pair.
        if (result == range[0] || result == range[1]) {
            if (result == range[0]) {
                range[0]++;
            } else {
                range[1]--;
            }
            if (range[0] > range[1])
                ranges.removeRow(curPos);
        } else {
        	ranges.addPair(result+1, range[1]);
        	range[1] = result-1;
        }
        size--;
        return result;
    }

    /**
     * Either set being null gives an empty IntList. Otherwise every pair of r1 is met with every
     * pair of r2, keeping [max start, min end] where that is not empty; e.g. [1,10] and [5,20]
     * give [5,10].
     */
    protected static final Object intersect(RangeSet r1, RangeSet r2) {
    	if (r1 == null || r2 == null)
    		return new IntList( new IntList(0));
    	RowTable rs = new RowTable(r1.ranges.getFieldCount());
    	for (int i = 0; i < r1.ranges.getFieldCount(); i++) {
    		for (int j = 0; j < r2.ranges.getFieldCount(); j++) {
    			int r = (r1.ranges.getRow(i)[0] >= r2.ranges.getRow(j)[0]) ? r1.ranges.getRow(i)[0] : r2.ranges.getRow(j)[0];
    			int t = (r1.ranges.getRow(i)[1] <= r2.ranges.getRow(j)[1]) ? r1.ranges.getRow(i)[1] : r2.ranges.getRow(j)[1];
    			if (r <= t)
    				rs.addPair(r, t);
    		}
    	}
    	if (rs.getFieldCount() == 0)
    		return new IntList(0);
    	return fromRanges(rs);
    }

    /**
     * Returns Object because the result is an IntList or a RangeSet depending on the element
     * count.
     */
    public static final Object fromRanges(RowTable mul) {
    	mul.filter(new int[] {0}, new boolean[] {false});
    	int count = 0;
    	// Only pairs with start <= end add to the count, so empty pairs contribute nothing.
    	for(int i = 0; i < mul.getFieldCount(); i++) {
    		if (mul.getRow(i)[0] <= mul.getRow(i)[1])
    			count += (mul.getRow(i)[1] - mul.getRow(i)[0]) + 1;
    	}
    	// With fewer than 5 elements the pairs are expanded into an IntList, e.g. [2,3] and [7,7]
    	// give 2, 3, 7; with 5 or more the table itself becomes the ranges of a new RangeSet.
    	if (count < 5) {
    		IntList results = new IntList(count);
    		if (count > 0) {
    			for(int i = 0; i < mul.getFieldCount(); i++) {
    				for (int k = mul.getRow(i)[0]; k <= mul.getRow(i)[1]; k++)
    					results.add(k);
    			}
    		}
    		return new IntList(results);
    	}
    	return new RangeSet(mul, count);
    }

    /**
     * Keeps, in dat's order and with dat's duplicates, each value of dat that falls inside some
     * pair of bm.
     */
    protected static final IntList filterByRangeSet(IntList dat, RangeSet bm) {
		IntList intList = new IntList(dat.size());
		for (int i = 0; i < dat.size(); i++) {
			if(bm.contains(dat.lookup(i)))
				intList.add(dat.lookup(i));
		}
		return intList;
	}
    
    /**
     * Visits bm's elements by position, each lookup walking the pairs from the start, and keeps
     * those dat contains, in bm's stored order.
     */
    protected static final IntList filterByList(RangeSet bm, IntList dat) {
		IntList intList = new IntList(dat.size());
		for (int i = 0; i < bm.size(); i++) {
			if(dat.contains(bm.lookup(i)))
				intList.add(bm.lookup(i));
		}
		return intList;
	}
}
