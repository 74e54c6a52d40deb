package com.dorlafen.sql;

public class ResultRow extends FixedRecordBuffer {
	  /// The sorting columns to generate the resultRow.
	  protected int[] slots;

	  /**
	   * init a result node
	   * @param size int
	   */
	  protected ResultRow(int size,int width, int flags) {
	    super(size,width,flags);
	    // One slot per record, all zero until shiftRecords writes them.
	    this.slots = new int[size];
	  }

	  protected int readRecord(int pos) {
	    return this.slots[pos];
	  }

	  protected void shiftRecords(int rIndex, int newMarker) {
	    this.slots[rIndex] = newMarker;
	  }
	}
