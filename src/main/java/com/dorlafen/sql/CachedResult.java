/*
 * Holds a materialised result's row ordinals and value rows, together with the SelectPlan and
 * ParameterRef that go with them.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.global.IntList;

class CachedResult extends BaseCursor {
  protected transient int[] ordinals;

  protected transient Object[][] values;

  protected transient SelectPlan sorter;
  protected transient ParameterRef lookup;

  protected CachedResult(IntList dataSpan,int[] ordinals,Object[][] values,SelectPlan sorter,ParameterRef lookup) {
	   this.dataSpan = dataSpan;
	    this.ordinals =ordinals;
	    this.values = values;
	    this.sorter = sorter;
	    this.lookup = lookup;

  }

  /**
   * After the base release it drops every array and releases the sorter once, since the field is
   * then nulled.
   */
  protected void release(int packetSize) {
    super.release(packetSize);
    ordinals = null;
    values = (Object[][])null;
    if(sorter!=null){
      sorter.release(packetSize);
      sorter = null;
    }
    lookup = null;
  }

}
