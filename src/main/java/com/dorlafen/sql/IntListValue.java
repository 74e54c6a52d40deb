/*
 * Row cursor backed by an IntList of ints. Values come in as ints or decoded from byte arrays and
 * records, and can be set or removed by position. Four concat overloads build new unsorted cursors
 * from intersected or filtered lists. computeValue and matchCondition work as a pair: the first
 * builds a sorted lookup table, and the second finds a record's original position in it.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

 public class IntListValue extends ChangeCursor {
     protected transient com.dorlafen.global.IntList data;

     public IntListValue(com.dorlafen.global.IntList data, boolean sorted, int length) {
         super(sorted, length);
         this.data = data;
     }

     public IntListValue(ByteRecordList list) {
         super(false, list.direction);
         // Built unsorted with the source list's direction, and the list's lock is held while its
         // ints are read out.
         synchronized(list) {
             this.data = new com.dorlafen.global.IntList(list.size());
             for (int x=0;x<list.size();x++) this.data.add(list.getIntAt(x));
         }
     }

     public int getCount() {
         return data.size();
     }

     public void append(byte[] b) {
         // Decodes the bytes to an int and adds it through removeAt.
         this.removeAt(com.dorlafen.global.ByteCodec.toInt(b));
     }

     public synchronized void removeAt(int x) {
         // While nullable is set, data is replaced by new IntList(data) and the flag is cleared
         // before the change; setInt and setBytes do the same.
         if (nullable) {
             data = new com.dorlafen.global.IntList(data);
             nullable = false;
         }
         data.add(x);
     }

     public synchronized void setInt(int pos) {
         if (nullable) {
             data = new com.dorlafen.global.IntList(data);
             nullable = false;
         }
         data.removeAt(pos);
    }

     public synchronized void setBytes(int pos, byte[] newBytes) {
         if (nullable) {
             data = new com.dorlafen.global.IntList(data);
             nullable = false;
         }
         data.set(pos, com.dorlafen.global.ByteCodec.toInt(newBytes));
     }

     protected int getIntAt(int i) {
         return data.lookup(i);
     }

     /**
      * Each concat result takes its direction from the first argument and is marked unsorted.
      */
     protected static final RowCursor concat(IntListValue c, IntListValue b) {
        return new IntListValue(com.dorlafen.global.IntList.intersection(c.data, b.data), false, c.direction);
     }

     protected static final RowCursor concat(IntListValue c, CursorPosition x) {
        return new IntListValue(com.dorlafen.global.IntList.retainMatching(c.data, x.rowList.getWords()), false, c.direction);
     }

     protected static final RowCursor concat(IntListValue c, RangeSetCursor b) {
        return new IntListValue(RangeSet.filterByRangeSet(c.data, b.buffer), false, c.direction);
     }

     protected static final RowCursor concat(RangeSetCursor x, IntListValue c) {
        return new IntListValue(RangeSet.filterByList(x.buffer, c.data), false, x.direction);
     }

     protected void applyToNode(Change x) {
        try {
            // x is tried as a RowCounter; if the cast or removeAt throws, x is taken as a
            // BinaryStreamHolder and its bytes are added instead.
            this.removeAt(((RowCounter)x).count);
        }
        catch (Exception e) {
            this.append(((BinaryStreamHolder)x).bytes);
        }
     }

     protected void appendFrom(Record x) throws SQLException {
         this.removeAt(com.dorlafen.global.ByteCodec.toInt(x.getRawBytes()));
     }

     /**
      * Returns the values sorted together with their original positions so matchCondition can
      * binary-search by row id.
      */
     protected Object computeValue() throws SQLException {
         int[] a = new int[this.data.size()];
         System.arraycopy(this.data.elements(), 0, a, 0, this.data.size());
         int[] b = new int[a.length];
         // b starts as positions 0..n-1 and is permuted alongside a, e.g. data [30,10,20] gives a
         // [10,20,30] and b [1,2,0].
         for (int x=0;x<b.length;x++) b[x] = x;
         com.dorlafen.global.ArrayUtil.sortParallel(a, b, 0, a.length);
         return new Object[] {a,b};
     }

     protected int matchCondition(Object xx, Record x) throws SQLException {
         Object[] p = (Object[])xx;
         int[] s = (int[])p[0];
         int[] t = (int[])p[1];
         int r = com.dorlafen.global.ArrayUtil.binarySearch(s, com.dorlafen.global.ByteCodec.toInt(x.getRawBytes()));
         // A hit maps back to the original position, e.g. key 20 finds r=1 and returns 2; a miss
         // returns the negative search result unchanged.
         if (r >= 0) return t[r];
         return r;
     }
 }
