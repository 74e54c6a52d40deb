package com.dorlafen.sql;

import com.dorlafen.global.BitUtil;
import com.dorlafen.global.BitVector;
import com.dorlafen.global.IntSequence;

/**
 * 索引扫描迭代器
 * 将bitmap索引产生的结果进行记录地址的查找
 * 并返回此记录
 */
public class BitmapRowSet extends FieldDescriptor {
    protected BitVector bitmap;

    /**
     *索引扫描迭代器
     * @param pkName String
     * @param indexes BitVector
     */
    public BitmapRowSet(String pkName, BitVector indexes) {
        // Width in bytes from the bitmap size in bits, e.g. 64 bits give 8.
        super(pkName, 0, indexes.bitSize() >> 3);
        bitmap = indexes;
    }

    /**
     * 返回匹配表达式的记录数
     * @return int
     */
    public int getElementCount() {
        return bitmap.getCardinality();
    }

    /**
     * 返回全部记录数
     * @return int
     */
    public int size() {
        return bitmap.length();
    }

    /**
     * 返回bitmap的物理字节长度
     * @return int
     */
    public int getByteLength() {
        // Four bytes per word, e.g. three words give 12.
        return bitmap.getWords().length << 2;
    }

    /**
     * 重置
     */
    public void reset() {
        // -1 puts the position before bit 0, so the next hasNext starts its search at bit 0.
        index = -1;
    }

    /**
     * 判断是否有下一个结果
     * @return boolean
     */
    public boolean hasNext() {
        // Moves index forward to the next set bit and leaves it there for getIntValue. Returns
        // false once the bit size is reached.
        int[] d = bitmap.getWords();
        // The search stops at bitSize, not at length() as used by size.
        int total = bitmap.bitSize();
        do {
            index++;
            if (index >= total)
                return false;
        } while (BitUtil.testBit(d, index) != 1);
        return true;
    }

    /**
     * This is the position where hasNext last stopped; it is a set bit only after hasNext returned
     * true.
     */
    protected int getIntValue() {
        return index;
    }

    /**
     * 获取指定的记录
     * @param pos int
     * @return RowCursor
     */
    public RowCursor getElement(int pos) {
        return new CursorPosition(this.bitmap, true);
    }

    /**
     * Rows present in both bitmaps, keyed by pkColumn.
     */
    protected final static BitmapRowSet intersect( String pkColumn,
        BitmapRowSet parent, BitmapRowSet child) {
        // Neither input's position is carried over; the new set starts with index as the
        // superclass sets it.
        return new BitmapRowSet(pkColumn, BitVector.intersectionOf(parent.bitmap,child.bitmap));
    }

    protected final static BitmapRowSet restrictTo(String tableKey,
        BitmapRowSet parent, IntSequence child) {
    	return new BitmapRowSet(tableKey, BitVector.mapIndices( parent.bitmap,child));
    }

}
