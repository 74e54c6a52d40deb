/*
 * A cursor over a data span whose rows come from a held FilterState; release drops that reference.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IntList;

class DeferredResult extends BaseCursor {

  protected transient FilterState cursor = null;

  protected DeferredResult(IntList dataSpan,FilterState cursor) {
	   this.dataSpan = dataSpan;
	   this.cursor =cursor;

  }

  protected void release(int packetSize) {
    super.release(packetSize);
    cursor=null;
  }


}
