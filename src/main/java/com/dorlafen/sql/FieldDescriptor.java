/*
 * Abstract column of elements that is also its own cursor: reset puts index before the first
 * element and each hasNext call advances it. Subclasses read the current element through
 * getIntValue or getRawBytes. The fill and append helpers reset and then run that loop over every
 * element.
 */
package com.dorlafen.sql;

 public abstract class FieldDescriptor {
    public boolean dirty;

     int sizeShift;
     String name;
     public int type;
     int index = -1;

     protected FieldDescriptor(String name, int type, int elements) {
       this.name = name;
       this.type = type;
       // e.g. 64 elements give -2; fewer than 32 give 0.
       this.sizeShift = -(elements >> 5);
     }

     public abstract int getElementCount();

     public int size() {
         return getElementCount();
     }

     public abstract int getByteLength();

     public abstract RowCursor getElement(int pos);

     public void reset() {
         index = -1;
     }
     public boolean hasNext() {
         // Pre-increments, so the first call after reset moves index from -1 to 0.
         return ++index < getElementCount();
     }

     protected byte[] getRawBytes() {
        return com.dorlafen.global.ByteCodec.toBytes(getIntValue());
     }

     protected long getLong() {
         return getIntValue();
     }

     protected abstract int getIntValue();

     protected static int computeCode(FieldDescriptor d, int superType) {
         // 95 when the types differ and either of them is 95, otherwise 94
        if (d.type != superType && (superType == 95 || d.type == 95)) return 95;
        // e.g. type 95 with superType 12 gives 95; both 95 gives 94.
        return 94;
     }

     protected void fillList(com.dorlafen.global.IntList vals) {
         this.reset();
         while (this.hasNext()) vals.add(this.getIntValue());
     }

     protected void appendAllTo(com.dorlafen.util.ByteArrayList x) {
         this.reset();
         while (this.hasNext()) x.add(this.getRawBytes());
     }

     protected void appendLongs(com.dorlafen.global.LongList x) {
         this.reset();
         while (this.hasNext()) x.add(this.getLong());
     }
 }
