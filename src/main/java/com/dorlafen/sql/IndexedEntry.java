/*
 * Column metadata that also keeps a native result type, carried over by copyFrom and clone.
 */
package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ColumnRef;

public class IndexedEntry extends ColumnMetaData {
     transient int resultType;

     public IndexedEntry(Cursor owner, int nativeType, ColumnRef source, int ordinal, String name, ColumnInfo info, String displayName) {
         super(owner, source, ordinal, name, info, displayName);
         this.resultType = nativeType;
     }

     protected IndexedEntry() {}

     public void copyFrom(ColumnMetaData srcData) {
        super.copyFrom(srcData);
        // srcData must be an IndexedEntry, or the cast throws ClassCastException.
        this.resultType = ((IndexedEntry)srcData).resultType;
     }

     public Object clone() {
         // Built empty, then filled through copyFrom.
         IndexedEntry _return = new IndexedEntry();
         _return.copyFrom(this);
         return _return;
     }
 }
