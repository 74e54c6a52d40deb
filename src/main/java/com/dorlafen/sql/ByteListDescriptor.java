/*
 * A FieldDescriptor over a ByteArrayList of byte arrays, one per element. The inherited cursor
 * index selects the current element's bytes, and its int form is decoded from those bytes. The
 * list can also be turned into a lazily built IntHashMap index, wrapped as a row cursor, or merged
 * with another descriptor's list.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

 public class ByteListDescriptor extends FieldDescriptor {
     transient com.dorlafen.global.IntHashMap cachedData;
     com.dorlafen.util.ByteArrayList typeDesc;

     protected com.dorlafen.global.IntHashMap getCachedData() {
         // Double-checked lazy build; cachedData is transient, so after deserialization it is null
         // and is rebuilt on the next call.
         if (cachedData == null) synchronized(this) {
             if (cachedData == null) cachedData = typeDesc.toIndex();
        }
        return cachedData;
     }

     public ByteListDescriptor(String name, com.dorlafen.util.ByteArrayList list, int type) {
         super(name, type, list.size());
         this.typeDesc = list;
     }

     public int getElementCount() {
         return typeDesc.size();
     }

     public int getByteLength() {
         int x = typeDesc.size();
         if (x > 0) {
             byte[] buff = typeDesc.get(0);
             // Count times the first element's length, e.g. 4 entries of 8 bytes give 32; an empty
             // list gives 0.
             if (buff != null) x = buff.length * x;
         }
         return x;
     }

     protected byte[] getRawBytes() {
        return typeDesc.get(index);
     }

     protected int getIntValue() {
         return com.dorlafen.global.ByteCodec.toInt(getRawBytes());
     }

     public RowCursor getElement(int index) {
         return new ByteRecordList(this.typeDesc, true, computeCode(this, index));
     }

     public final static ByteListDescriptor concat(String name, ByteListDescriptor d1, ByteListDescriptor d2) throws SQLException {
        return new ByteListDescriptor(name, com.dorlafen.util.ByteArrayList.intersect(d1.typeDesc, d2.typeDesc), d1.type);
     }

     protected void appendAllTo(com.dorlafen.util.ByteArrayList x) {
        x.addAll(0, this.typeDesc);
     }
 }
