/*
 * Sorts fixed-size byte records. Records are gathered in one in-memory area, sorted there with
 * quicksort, and records with equal keys may be collapsed. When the area fills, it is written out
 * as a sorted run into a LargeObjectBuffer stream, and finishSort merges those runs pairwise until
 * one result remains. After that the records are read by index or through the cursor kept in
 * position. A single byte array, allocated in the constructor, is split into a run area, a scratch
 * area used as stream cache and merge buffers, an aux area for the final stream, and a one-record
 * work slot. The calls go in this order: append records, call finishSort, then read. Once sorted
 * is set, appends are stored unsorted at the end.
 */
package com.dorlafen.aggregate;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.QueryGuard;
import com.dorlafen.storage.LargeObjectBuffer;
import com.dorlafen.util.RecordCursor;

import java.sql.SQLException;

/**
 * Each record is laid out as key bytes, then value bytes, then a transform state area starting at
 * keyLength + valueLength. The value fields counted by fieldOffsets begin right after the key.
 */
public class ExternalSorter implements RecordCursor {
    public static final int MERGE_FAN_IN = 20;
    public static final int BUFFER_LIMIT = 64;
    /**
     * Selects how records with equal keys are combined. The value 96 keeps only the one with the
     * smallest value part, and 98 also aggregates through transform. Any other value keeps every
     * record, ordered by key and then by value.
     */
    private int mergeMode;
    private QueryGuard output;
    /**
     * buffer, tempBuffer, sortBuffer and workBuffer all refer to the same array. Each user stays
     * in its own region by using its own start offset.
     */
    private byte[] buffer;
    private int bufferStart;
    private int runCapacity;
    /**
     * Number of bytes filled in the run area, counted from bufferStart. It is kept as a multiple
     * of recordSize.
     */
    private int bufferUsed;
    private byte[] tempBuffer;
    /**
     * Scratch region that serves as the block cache for spilled and merged streams and as the copy
     * buffer in copyStream.
     */
    private int scratchStart;
    private int scratchSize;
    private byte[] sortBuffer;
    /**
     * Region given to currentRun as its cache once the final result lives in a stream.
     */
    private int auxStart;
    private int auxSize;
    private byte[] workBuffer;
    /**
     * One-record slot used by swap, insertionSort, writeRecord, getBytes and the readRecords
     * methods.
     */
    private int workStart;
    private int recordSpan;
    private Transform transform;
    /**
     * Sorted runs spilled while collecting, waiting to be merged by finishSort or appendBytes.
     */
    private ObjectList runs;
    /**
     * When this is non-null, the records live in this stream instead of buffer, and readBytes,
     * setRecord and appendBytes use it.
     */
    private LargeObjectBuffer currentRun = null;
    private int recordSize;
    private int keyLength;
    private int valueLength;
    private int[] fieldOffsets;
    private int[] fieldLengths;
    /**
     * False while collecting. It becomes true after finishSort, and from then on appendBytes no
     * longer sorts or collapses.
     */
    private boolean sorted = false;
    /**
     * This stays null unless at least one flag is true. When null, keys are compared as plain
     * unsigned bytes.
     */
    private boolean[] descendingFlags = null;
    private int[] keyOffsets = null;
    private int[] keyLengths = null;
    private Accumulator compressor;
    private ConnectionSettings config;
    private String keyName;

    /**
     * Counts records as bytes divided by recordSize, using the stream length when currentRun is
     * set. A SQLException from the stream gives 0.
     */
    public int getFieldCount() {
        if (currentRun == null) {
            return bufferUsed / recordSize;
        } else {
            try {
                return (int) (currentRun.length() / recordSize);
            } catch (SQLException e) {
                return 0;
            }
        }
    }

    public ConnectionSettings getConfig() {
        return config;
    }

    /**
     * Field offsets follow the key. For example, keyLen 40 with fieldLengths {8, 8} gives
     * fieldOffsets {40, 48}.
     */
    public ExternalSorter(int mergeMode, int recordSize, int keyLen, boolean[] descendingFlags, int[] keyOffsets, int[] keyLengths, int valueLength, int[] fieldLengths, Transform transform, QueryGuard output, ConnectionSettings config, String keyName) {
        this.mergeMode = mergeMode;
        this.recordSize = recordSize;
        keyLength = keyLen;
        this.keyOffsets = keyOffsets;
        this.keyLengths = keyLengths;
        if (descendingFlags != null) {
            for (int i = 0; i < descendingFlags.length; ++i) {
                if (descendingFlags[i]) {
                    this.descendingFlags = descendingFlags;
                    // The compressor exists only when some key column is descending, so any path
                    // that calls compressor depends on this branch.
                    compressor = new Accumulator(false, config);
                    break;
                }
            }
        }
        this.valueLength = valueLength;
        this.transform = transform;
        this.fieldLengths = fieldLengths;
        fieldOffsets = new int[fieldLengths.length];
        int offset = keyLen;
        for (int i = 0; i < fieldLengths.length; i++) {
            fieldOffsets[i] = offset;
            offset += fieldLengths[i];
        }
        this.config = config;
        // maxBlocks is the in-memory run size in records, and maxRuns is the scratch size in
        // records.
        int maxBlocks = config.cacheEntries;
        int maxRuns = config.cacheNodes;
        // This caps the in-memory run at a fifth of cacheSize. For example, with cacheSize
        // 1,000,000 and recordSize 100, maxBlocks is capped at 2000.
        if (maxBlocks > config.cacheSize / recordSize / 5) {
            maxBlocks = config.cacheSize / recordSize / 5;
        }
        if (maxRuns > maxBlocks * 4) {
            maxRuns = maxBlocks * 5;
        }
        // the scratch area is split into three equal parts during merging
        if (maxRuns % 3 != 0) {
            maxRuns = maxRuns / 3 * 3 + 3;
        }
        runs = new ObjectList(10);
        // With recordSize 100, maxBlocks 2000 and maxRuns 10002, runCapacity is 200000 bytes and
        // scratchSize and auxSize are 1000200 bytes each.
        runCapacity = recordSize * maxBlocks;
        scratchSize = recordSize * maxRuns;
        auxSize = scratchSize;
        recordSpan = recordSize;
        bufferStart = 0;
        scratchStart = bufferStart + runCapacity;
        auxStart = scratchStart + scratchSize;
        workStart = auxStart + auxSize;
        // The total covers the run area, scratch, aux and one work record. In the example above
        // that is 2200500 bytes.
        byte[] work = new byte[runCapacity + scratchSize + auxSize + recordSpan];
        workBuffer = work;
        sortBuffer = work;
        tempBuffer = work;
        buffer = work;
        bufferUsed = 0;
        this.keyName = keyName;
        this.output = output;
    }

    /**
     * Collapses sorted records with equal keys into one, keeping the record with the
     * smallest value part; in mode 98 the transform aggregates the collapsed records.
     * Returns the new byte length.
     */
    private final int mergeBlock(byte[] sortBuffer, int bufferStart, int recordSize, int argIndex) throws SQLException {
        // An empty block is returned unchanged. Other modes also return the length unchanged.
        if (recordSize != 0) {
            int count;
            int last;
            int remain;
            if (mergeMode == 98) {
                // remain is the record count. last indexes the record chosen for the current key
                // group, and count is the next output slot.
                remain = recordSize / this.recordSize;
                count = 0;
                last = 0;
                if (transform != null) {
                    transform.reset();
                    // The first record's state is accumulated before the loop, because the loop
                    // starts at index 1.
                    this.transform.accumulate(sortBuffer, bufferStart + keyLength + valueLength, argIndex, keyName);
                }

                for (int current = 1; current < remain; ++current) {
                    if (compareRecords(sortBuffer, bufferStart + last * this.recordSize, sortBuffer, bufferStart + current * this.recordSize, keyLength) == 0) {
                        // When the earlier choice has the larger value part, the current record
                        // replaces it. On a tie the earlier record is kept.
                        if (compareBytes(sortBuffer, bufferStart + last * this.recordSize + keyLength, sortBuffer, bufferStart + current * this.recordSize + keyLength, valueLength) > 0) {
                            last = current;
                        }
                    } else {
                        // On a key change, the chosen record is moved down to slot count and
                        // finish writes the aggregated state into that slot. For example, keys A,
                        // A, B with values 5, 3, 7 keep record 1 in slot 0 and record 2 in slot 1,
                        // and return 2 * recordSize.
                        if (count != last) {
                            System.arraycopy(sortBuffer, bufferStart + last * this.recordSize, sortBuffer, bufferStart + count * this.recordSize, this.recordSize);
                        }
                        if (this.transform != null) {
                            transform.finish(sortBuffer, bufferStart + count * this.recordSize + keyLength + valueLength, argIndex, keyName, config);
                            this.transform.reset();
                        }
                        ++count;
                        last = current;
                    }
                    if (this.transform != null) {
                        // Every record, including the first of a new group after reset, is fed to
                        // the transform.
                        transform.accumulate(sortBuffer, bufferStart + current * this.recordSize + keyLength + valueLength, argIndex, keyName);
                    }
                }
                output.throwIfStopped();
                // The last group is never closed inside the loop, so it is written out here.
                if (count != last) {
                    System.arraycopy(sortBuffer, bufferStart + last * this.recordSize, sortBuffer, bufferStart + count * this.recordSize, this.recordSize);
                }
                if (this.transform != null) {
                    transform.finish(sortBuffer, bufferStart + count * this.recordSize + keyLength + valueLength, argIndex, keyName, config);
                }
                ++count;
                recordSize = count * this.recordSize;
            } else if (mergeMode == 96) {
                // Same collapse as above but without a transform: only the record with the
                // smallest value part per key survives.
                remain = recordSize / this.recordSize;
                count = 0;
                last = 0;

                for (int current = 1; current < remain; ++current) {
                    if (compareRecords(sortBuffer, bufferStart + last * this.recordSize, sortBuffer, bufferStart + current * this.recordSize, keyLength) == 0) {
                        if (compareBytes(sortBuffer, bufferStart + last * this.recordSize + keyLength, sortBuffer, bufferStart + current * this.recordSize + keyLength, valueLength) > 0) {
                            last = current;
                        }
                    } else {
                        if (count != last) {
                            System.arraycopy(sortBuffer, bufferStart + last * this.recordSize, sortBuffer, bufferStart + count * this.recordSize, this.recordSize);
                        }
                        ++count;
                        last = current;
                    }
                }
                output.throwIfStopped();
                if (count != last) {
                    System.arraycopy(sortBuffer, bufferStart + last * this.recordSize, sortBuffer, bufferStart + count * this.recordSize, this.recordSize);
                }
                ++count;
                recordSize = count * this.recordSize;
            }
        }
        return recordSize;
    }

    /**
     * Chooses where merging starts. It walks back from the second-to-last run and stops before a
     * run longer than 64 KiB that is more than twice the length of the run after it. With lengths
     * 1000000, 100000, 90000, 80000 it returns 1, so the large first run is left alone. With two
     * or fewer runs it returns 0.
     */
    static private int mergeStartIndex(ObjectList list) throws SQLException {
        int index = 0;
        long length;
        if (list.size() > 2) {
            index = list.size() - 2;
            length = ((LargeObjectBuffer) list.get(index)).length();
            for (; index > 0; --index) {
                long current = ((LargeObjectBuffer) list.get(index - 1)).length();
                if (current > 65536L && length * 2L < current) {
                    break;
                }
                length = current;
            }
        }
        return index;
    }

    /**
     * Runs before start are kept as they are, and runs from start are merged in pairs. It recurses
     * until at most threshold runs remain after start.
     */
    private void mergeRuns(int start, int threshold, int argIndex) throws SQLException {
        if (runs.size() > 1) {
            ObjectList runList = new ObjectList(runs.size());
            runList.addRange(runs, 0, start);
            int index;
            LargeObjectBuffer runOne;
            LargeObjectBuffer runTwo;
            LargeObjectBuffer result;
            // Each pair uses one third of the scratch area per input and a third for the output
            // cache.
            int third = scratchSize / 3;
            for (index = start; index < runs.size() - 1; index += 2) {
                runOne = (LargeObjectBuffer) runs.get(index);
                runOne.flush();
                runOne.setBuffer(tempBuffer, scratchStart, third);
                runTwo = (LargeObjectBuffer) runs.get(index + 1);
                runTwo.flush();
                runTwo.setBuffer(tempBuffer, scratchStart + third, third);
                // When exactly two runs are left and a final stream already exists, the merge
                // appends straight onto currentRun. mergeTwoRuns begins writing at
                // result.length().
                if (currentRun != null && runs.size() == 2) {
                    result = currentRun;
                } else {
                    result = new LargeObjectBuffer(config);
                    result.setBuffer(tempBuffer, scratchStart + 2 * third, third);
                }
                mergeTwoRuns(mergeMode, runOne, tempBuffer, scratchStart, third, runTwo, tempBuffer, scratchStart + third, third, result, recordSize, keyLength, valueLength, transform, output, argIndex, config);
                runOne.close();
                runTwo.close();
                // currentRun is held in its own field, so it is not put back into the list.
                if (result != currentRun) {
                    result.flush();
                    runList.add(result);
                }
            }
            // An odd run left over after pairing is carried into the next round unmerged.
            if (index == runs.size() - 1) {
                runList.add(runs.get(runs.size() - 1));
            }
            runs.clear();
            runs.addAll(runList);
            if (runs.size() - start > threshold) {
                mergeRuns(start, threshold, argIndex);
            }
        }
    }

    /**
     * Appends, for every stored record, copies whose trailing key columns are replaced by
     * mask values; with deep set to FALSE every other column combination is added as well.
     */
    public void enumerateKeys(Boolean deep, boolean wide, byte[] targetPrefix, int argIndex) throws SQLException {
        // A null deep does nothing. Each new record has a bit pattern written both into the
        // trailing bytes of the key and at the start of the state area, and transform.initialize
        // prepares that state.
        if (deep != null) {
            int start = getFieldCount();
            if (start > 0) {
                // One bit per key column, rounded up to whole bytes and stored at the end of the
                // key. Three columns use 1 byte.
                int bytesLen = (keyOffsets.length + 7) / 8;
                int bytesStart = keyLength - bytesLen;
                int level = keyOffsets.length;
                byte[][] masks = new byte[level][];
                for (int i = 0; i < level; ++i) {
                    masks[i] = new byte[keyLengths[i]];
                    // For descending columns the mask is a 0 byte followed by 0xFF bytes. For
                    // other columns the mask is all 0xFF.
                    if (descendingFlags != null && descendingFlags[i]) {
                        masks[i][0] = 0;
                        for (int j = 1; j < masks[i].length; ++j) {
                            masks[i][j] = (byte) 0xFF;
                        }
                    } else {
                        for (int j = 0; j < masks[i].length; ++j) {
                            masks[i][j] = (byte) 0xFF;
                        }
                    }
                }
                int[] offsets = new int[level];
                byte[][] maskBits = new byte[offsets.length][bytesLen];
                // offsets[i] has its low level - i bits set. For level 3 this gives 7, 3 and 1 for
                // i = 0, 1 and 2.
                for (int i = offsets.length - 1; i >= 0; --i) {
                    offsets[i] = (1 << (level - i)) - 1;
                    ByteCodec.putInt(offsets[i], maskBits[i], 0, bytesLen);
                }
                for (int row = 0; row < start; ++row) {
                    readRecord(row, targetPrefix);
                    // targetPrefix is read once per row, so the masks add up. The first pass masks
                    // the last column, and each later pass masks one more column to the left,
                    // matching the bit patterns.
                    for (int i = offsets.length - 1; i >= 0; --i) {
                        System.arraycopy(maskBits[i], 0, targetPrefix, bytesStart, bytesLen);
                        System.arraycopy(masks[i], 0, targetPrefix, keyOffsets[i], keyLengths[i]);
                        System.arraycopy(maskBits[i], 0, targetPrefix, keyLength + valueLength, bytesLen);
                        transform.initialize(targetPrefix, keyLength + valueLength, argIndex);
                        appendRecord(targetPrefix, argIndex);
                    }
                }
                if (deep == Boolean.FALSE) {
                    // For level 3, extra is 8 - 1 - 3 = 4.
                    int extra = (1 << level) - 1 - level;
                    offsets = new int[extra];
                    maskBits = new byte[offsets.length][bytesLen];
                    int index = 0;
                    // This keeps the patterns from 2^level - 2 down to 2 that are not of the form
                    // 2^k - 1, which the loop above already produced. For level 3 it keeps 6, 5, 4
                    // and 2 and skips 3.
                    for (int i = (1 << level) - 2; i > 1; --i) {
                        if (((i + 1) & i) != 0) {
                            offsets[index] = i;
                            ByteCodec.putInt(offsets[index], maskBits[index], 0, bytesLen);
                            ++index;
                        }
                    }
                    byte[] keyChunk = new byte[targetPrefix.length];
                    for (int row = 0; row < start; ++row) {
                        readRecord(row, keyChunk);
                        // With wide set, the first key byte of every copy is set to 0xFF.
                        if (wide) {
                            keyChunk[0] = (byte) 0xFF;
                        }
                        for (int i = offsets.length - 1; i >= 0; --i) {
                            // Each pattern starts again from the row as read, because these masks
                            // do not build on one another.
                            System.arraycopy(keyChunk, 0, targetPrefix, 0, targetPrefix.length);
                            System.arraycopy(maskBits[i], 0, targetPrefix, bytesStart, bytesLen);
                            for (int j = level - 1; j >= 0; --j) {
                                // Bit level - 1 - j selects column j. For level 3, the pattern 6
                                // (binary 110) masks columns 0 and 1.
                                if ((offsets[i] & (1 << (level - 1 - j))) != 0) {
                                    System.arraycopy(masks[j], 0, targetPrefix, keyOffsets[j], keyLengths[j]);
                                }
                            }
                            System.arraycopy(maskBits[i], 0, targetPrefix, keyLength + valueLength, bytesLen);
                            transform.initialize(targetPrefix, keyLength + valueLength, argIndex);
                            appendRecord(targetPrefix, argIndex);
                        }
                    }
                }
                // Clearing sorted makes finishSort treat the in-memory records as unsorted again,
                // so they are sorted and collapsed together with the new copies.
                sorted = false;
                finishSort(argIndex);
            }
        }
    }

    public void finishSort(int argIndex) throws SQLException {
        int limit;
        // Remaining in-memory records are sorted and collapsed. They are spilled only if streams
        // already exist; otherwise the result stays in memory.
        if (bufferUsed > 0) {
            flushBuffer(argIndex);
            if (currentRun != null || runs.size() > 0) {
                spill();
            }
        }
        if (runs.size() != 0) {
            // Each pass merges from the chosen start down to one run after it. Passes repeat until
            // the start index reaches 0.
            do {
                limit = mergeStartIndex(runs);
                mergeRuns(limit, 1, argIndex);
            } while (limit != 0);
            // If no final stream exists yet, the lone remaining run becomes it and takes the aux
            // region as its cache.
            if (currentRun == null) {
                currentRun = (LargeObjectBuffer) runs.removeAt(0);
                currentRun.flush();
                currentRun.setBuffer(sortBuffer, auxStart, auxSize);
            } else if (runs.size() == 1) {
                currentRun.flush();
                currentRun.setBuffer(sortBuffer, auxStart, auxSize);
                LargeObjectBuffer source = (LargeObjectBuffer) runs.removeAt(0);
                copyStream(source, 0, currentRun, currentRun.length(), source.length(), tempBuffer, scratchStart, scratchSize);
                source.close();
            }
        }
        sorted = true;
    }

    /**
     * The parameter carries the argIndex value through to mergeBlock.
     */
    private void flushBuffer(int length) throws SQLException {
        // The whole record is the sort key only when the mode is not 96 and the record is exactly
        // key plus value. Otherwise only the key is compared. An empty buffer gives endIndex -1,
        // which insertionSort skips.
        quickSort(buffer, bufferStart, 0, bufferUsed / recordSize - 1, workBuffer, workStart, ((mergeMode == 96 || recordSize != keyLength + valueLength) ? keyLength : recordSize));
        bufferUsed = mergeBlock(buffer, bufferStart, bufferUsed, length);
        output.throwIfStopped();
    }

    /**
     * This only shrinks. When the count is already at most value, nothing changes. The stream case
     * copies the first value * recordSize bytes into a fresh stream in the aux region.
     */
    public void truncate(int value) throws SQLException {
        if (getFieldCount() > value) {
            if (currentRun == null) {
                bufferUsed = value * recordSize;
            } else {
                LargeObjectBuffer old = currentRun;
                currentRun = new LargeObjectBuffer(config);
                currentRun.setBuffer(sortBuffer, auxStart, auxSize);
                copyStream(old, 0, currentRun, 0, value * recordSize, tempBuffer, scratchStart, scratchSize);
                old.close();
            }
        }
    }

    public void removeRecord(int index) throws SQLException {
        if (index >= 0 && index < getFieldCount()) {
            // Removing the last record also moves the cursor past the end through close().
            if (index == getFieldCount() - 1) {
                truncate(getFieldCount() - 1);
                close();
            } else if (currentRun == null) {
                // In memory, the later records are shifted down by one slot.
                System.arraycopy(buffer, (bufferStart + (index + 1) * recordSize), buffer, bufferStart + index * recordSize, bufferUsed - (index + 1) * recordSize);
                bufferUsed -= recordSize;
            } else {
                LargeObjectBuffer old = currentRun;
                currentRun = new LargeObjectBuffer(config);
                currentRun.setBuffer(sortBuffer, auxStart, auxSize);
                // In the stream case, the bytes before and after the removed record are copied
                // into a fresh stream, leaving a gap of exactly one record.
                if (index > 0) {
                    copyStream(old, 0, currentRun, 0, index * recordSize, tempBuffer, scratchStart, scratchSize);
                }
                copyStream(old, (index + 1) * recordSize, currentRun, index * recordSize, old.length() - (index + 1) * recordSize, tempBuffer, scratchStart, scratchSize);
                old.close();
            }
        }
    }

    public void setRecord(int index, byte[] buffer) throws SQLException {
        // Only the first value field can be replaced, and buffer must be exactly fieldLengths[0]
        // bytes long.
        if (index >= 0 && index < getFieldCount() && buffer.length == fieldLengths[0]) {
            // An out-of-range index or a buffer of the wrong length is ignored without error.
            if (currentRun == null) {
                System.arraycopy(buffer, 0, this.buffer, bufferStart + index * recordSize + fieldOffsets[0], fieldLengths[0]);
            } else {
                currentRun.write(index * recordSize + fieldOffsets[0], buffer, 0, buffer.length);
            }
        }
    }

    /**
     * The upper half of the given area becomes src's cache, and the lower half is the transfer
     * buffer. With bufferSize 1000, each step moves up to 500 bytes. If read returns full steps,
     * copying 1200 bytes goes 500, 500, then 200 after trimming to the remaining length.
     */
    static private void copyStream(LargeObjectBuffer src, long srcOff, LargeObjectBuffer dest, long destOff, long length, byte[] buffer, int bufferStart, int bufferSize) throws SQLException {
        src.flush();
        src.setBuffer(buffer, bufferStart + bufferSize / 2, bufferSize / 2);
        int step = bufferSize / 2;
        long end = srcOff + length;
        while (srcOff < end && length > 0) {
            int n = src.read(srcOff, buffer, bufferStart, step);
            if (n < 0) {
                break;
            }
            if (n > length) {
                n = (int) length;
            }
            dest.write(destOff, buffer, bufferStart, n);
            destOff += n;
            srcOff += step;
            length -= n;
        }
    }

    public void writeKey(boolean useCompressor, int sqlType, boolean flipBits, Object obj, byte[] buffer, int offset, int length, byte padByte) throws SQLException {
        // The compressor path needs a compressor, which the constructor creates only when some
        // descendingFlags entry is true. In this path the length and padByte arguments are unused.
        if (useCompressor) {
            byte[] arr = ValueConverter.objectToBytes(sqlType, obj, keyName);
            if (flipBits && arr != null) {
                for (int i = 0; i < arr.length; i++) {
                    // Replacing each byte b with 0xFF - b reverses unsigned byte order. For
                    // example, 0x10 becomes 0xEF, so larger values then sort first.
                    arr[i] = (byte) (0xFF - arr[i]);
                }
            }
            compressor.encode(arr, buffer, offset);
        } else {
            // This path writes exactly length bytes padded with padByte, then flips them in place
            // when flipBits is set.
            ValueConverter.writeSortableObject(sqlType, obj, buffer, offset, length, padByte, keyName);
            if (flipBits) {
                for (int i = 0; i < length; i++) {
                    buffer[offset + i] = (byte) (0xFF - buffer[offset + i]);
                }
            }
        }
    }

    public void appendRecord(byte[] recordData, int argIndex) throws SQLException {
        appendBytes(recordData, 0, argIndex);
    }

    /**
     * Cursor index. It is -1 before the first record and getFieldCount() after the last.
     */
    private transient int position;

    protected int currentIndex() {
        return position;
    }

    public void open() {
        position = -1;
    }

    public void close() throws SQLException {
        position = getFieldCount();
    }

    /**
     * Returns the one-based cursor position: 0 before the first record.
     */
    public int getCount() throws SQLException {
        return position + 1;
    }

    /**
     * Moves the cursor by count and returns true while it lands on a record. Otherwise it clamps
     * the cursor to -1 or to the record count. For example, from -1 with count 1 it returns true
     * if there is at least one record.
     */
    public boolean isNull(int count) throws SQLException {
        position += count;
        if (position >= 0 && position < getFieldCount()) {
            return true;
        }
        if (position < 0) {
            position = -1;
        } else {
            position = getFieldCount();
        }
        return false;
    }

    public void readRecord(int index, byte[] dest) throws SQLException {
        readBytes(index, 0, dest, 0, recordSize);
    }

    /**
     * Returns the number of key bytes placed in dest. With no descending columns it is the raw key
     * length. With one column the compressor decodes dest in place.
     */
    public int decodeRecord(int index, byte[] dest) throws SQLException {
        if (descendingFlags == null) {
            readRecordTo(index, dest, 0);
            return keyLength;
        } else if (descendingFlags.length == 1) {
            readRecordTo(index, dest, 0);
            return compressor.decode(dest, 0, dest, 0);
        } else {
            byte[] buffer = new byte[keyLength];
            readRecordTo(index, buffer, 0);
            int srcPos = 0;
            int destOffset = 0;
            // The source position advances by the stored column length, while the output advances
            // by however many bytes each decode or copy produced.
            for (int i = 0; i < descendingFlags.length; i++) {
                if (descendingFlags[i]) {
                    destOffset += compressor.decode(buffer, srcPos, dest, destOffset);
                } else {
                    System.arraycopy(buffer, srcPos, dest, destOffset, keyLengths[i]);
                    destOffset += keyLengths[i];
                }
                srcPos += keyLengths[i];
            }
            return destOffset;
        }
    }

    public void readRecordTo(int index, byte[] buffer, int offset) throws SQLException {
        readBytes(index, 0, buffer, offset, keyLength);
    }

    /**
     * Reads the value part and state, everything after the key.
     */
    public void readTail(int index, byte[] buffer) throws SQLException {
        readBytes(index, keyLength, buffer, 0, recordSize - keyLength);
    }

    public void readTailTo(int index, byte[] buffer, int offset) throws SQLException {
        readBytes(index, keyLength, buffer, offset, recordSize - keyLength);
    }

    public void writeRecord(byte[] data, int argIndex) throws SQLException {
        // The work slot is zeroed first so that key, value and state bytes outside the first field
        // are 0 in the appended record.
        ArrayUtil.clear(workBuffer, workStart, recordSize);
        ArrayUtil.copyTo(data, workBuffer, workStart + fieldOffsets[0], fieldLengths[0]);
        appendBytes(workBuffer, workStart, argIndex);
    }

    public byte[] getBytes(int index) throws SQLException {
        // The record comes from the cursor position. index selects which field of it is returned.
        readBytes(position, 0, workBuffer, workStart, recordSize);
        return ArrayUtil.slice(workBuffer, workStart + fieldOffsets[index], fieldLengths[index]);
    }

    public void copyField(byte[] buffer, byte[] dest, int index) throws SQLException {
        // Source and destination both use the field's offset within a record.
        ArrayUtil.copyTo(buffer, dest, fieldOffsets[index], fieldLengths[index]);
    }

    public void writeField(int value, byte[] dest, int index) throws SQLException {
        ByteCodec.putInt(value, dest, fieldOffsets[index], fieldLengths[index]);
    }

    /**
     * In the stream case, the byte count is whatever the stream's read returns.
     */
    private int readBytes(int index, int arrayOff, byte[] dest, int destOff, int length) throws SQLException {
        if (currentRun == null) {
            System.arraycopy(buffer, bufferStart + index * recordSize + arrayOff, dest, destOff, length);
            return length;
        } else {
            return currentRun.read(index * recordSize + arrayOff, dest, destOff, length);
        }
    }

    private void appendBytes(byte[] buffer, int arrayOff, int argIndex) throws SQLException {
        // Sorted path: when the run area is full, its contents are spilled into currentRun. From
        // then on records go straight to the end of that stream, and are not sorted.
        if (sorted) {
            if (bufferUsed + recordSize > runCapacity) {
                spill();
            }
            if (currentRun == null) {
                System.arraycopy(buffer, arrayOff, this.buffer, bufferStart + bufferUsed, recordSize);
                bufferUsed += recordSize;
            } else {
                currentRun.write(currentRun.length(), buffer, arrayOff, recordSize);
            }
        } else {
            // Unsorted path: when full, sort and collapse first. The records are spilled as a run
            // only if collapsing did not free more than half. With runCapacity 200000 and
            // recordSize 100, 150000 bytes left gives 150100 > 100000, which spills. 40000 bytes
            // left keeps collecting in memory.
            if (bufferUsed + recordSize > runCapacity) {
                flushBuffer(argIndex);
                if (bufferUsed + recordSize > runCapacity / 2) {
                    spill();
                    // More than 16 spilled runs triggers an early merge of the trailing runs.
                    if (runs.size() > 16) {
                        mergeRuns(mergeStartIndex(runs), 1, argIndex);
                    }
                }
            }
            System.arraycopy(buffer, arrayOff, this.buffer, bufferStart + bufferUsed, recordSize);
            bufferUsed += recordSize;
        }
    }

    private void spill() throws SQLException {
        // The new stream uses the scratch area as its cache. After finishSort it becomes the final
        // stream; before that it is queued as a run.
        if (currentRun == null) {
            LargeObjectBuffer newRun = new LargeObjectBuffer(config);
            newRun.setBuffer(tempBuffer, scratchStart, scratchSize);
            newRun.write(newRun.length(), buffer, bufferStart, bufferUsed);
            newRun.flush();
            if (sorted) {
                currentRun = newRun;
            } else {
                runs.add(newRun);
            }
        } else {
            currentRun.write(currentRun.length(), buffer, bufferStart, bufferUsed);
        }
        // The run area is empty after either branch.
        bufferUsed = 0;
    }

    protected void finalize() {
        reset();
    }

    /**
     * Closes the streams and releases the compressor. The array aliases and config are dropped
     * only on the first call, while runs is still set, and the object cannot be used afterwards.
     */
    public void reset() {
        if (runs != null) {
            for (int i = 0; i < runs.size(); i++) {
                ((LargeObjectBuffer) runs.get(i)).close();
            }
            runs = null;
            config = null;
            workBuffer = null;
            sortBuffer = null;
            tempBuffer = null;
            buffer = null;
        }
        if (currentRun != null) {
            currentRun.close();
            currentRun = null;
        }
        if (compressor != null) {
            compressor.release();
            compressor = null;
        }
    }

    private void quickSort(byte[] buffer, int bufferOff, int startIndex, int endIndex, byte[] temp, int tempOff, int keyLen) throws SQLException {
        // Ranges of fewer than four records go to insertion sort. For example, indices 0 to 3
        // satisfy 0 + 3 <= 3 and are quicksorted.
        if (startIndex + 3 <= endIndex) {
            medianOfThree(buffer, bufferOff, startIndex, endIndex, temp, tempOff, keyLen);
            int rightMark;
            int leftMark = startIndex;
            // medianOfThree leaves the pivot at endIndex - 1, a record no larger than it at
            // startIndex, and one no smaller at endIndex. These act as stops for the two scans,
            // which therefore need no bounds checks.
            int pivotOff = bufferOff + (endIndex - 1) * recordSize;
            rightMark = endIndex - 1;
            while (true) {
                ++leftMark;
                while (compareRecords(buffer, bufferOff + leftMark * recordSize, buffer, pivotOff, keyLen) < 0) {
                    ++leftMark;
                }
                --rightMark;
                while (compareRecords(buffer, bufferOff + rightMark * recordSize, buffer, pivotOff, keyLen) > 0) {
                    --rightMark;
                }
                if (leftMark < rightMark) {
                    swap(buffer, bufferOff + leftMark * recordSize, bufferOff + rightMark * recordSize, temp, tempOff);
                } else {
                    break;
                }
            }
            // The pivot moves into its final slot leftMark, which is excluded from both recursive
            // calls.
            swap(buffer, bufferOff + leftMark * recordSize, bufferOff + (endIndex - 1) * recordSize, temp, tempOff);
            quickSort(buffer, bufferOff, startIndex, leftMark - 1, temp, tempOff, keyLen);
            quickSort(buffer, bufferOff, leftMark + 1, endIndex, temp, tempOff, keyLen);
        } else {
            insertionSort(buffer, bufferOff, startIndex, endIndex, temp, tempOff, recordSize, keyLen);
        }
    }

    /**
     * Orders the first, middle and last records so the median sits in the middle, then moves it to
     * endIndex - 1 for use as the pivot.
     */
    private void medianOfThree(byte[] buffer, int bufferOff, int startIndex, int endIndex, byte[] temp, int tempOff, int keyLen) throws SQLException {
        int left = startIndex;
        int right = endIndex;
        int mid = (startIndex + endIndex) / 2;
        int leftOff = bufferOff + left * recordSize;
        int rightOff = bufferOff + right * recordSize;
        int midOff = bufferOff + mid * recordSize;
        if (compareRecords(buffer, midOff, buffer, leftOff, keyLen) < 0) {
            swap(buffer, leftOff, midOff, temp, tempOff);
        }
        if (compareRecords(buffer, rightOff, buffer, leftOff, keyLen) < 0) {
            swap(buffer, leftOff, rightOff, temp, tempOff);
        }
        if (compareRecords(buffer, rightOff, buffer, midOff, keyLen) < 0) {
            swap(buffer, midOff, rightOff, temp, tempOff);
        }
        swap(buffer, midOff, bufferOff + (endIndex - 1) * recordSize, temp, tempOff);
    }

    private void insertionSort(byte[] buffer, int bufferOff, int startIndex, int endIndex, byte[] temp, int tempOff, int recordSize, int keyLen) throws SQLException {
        int index = startIndex + 1;
        while (index <= endIndex) {
            System.arraycopy(buffer, bufferOff + index * recordSize, temp, tempOff, recordSize);
            int seeker;
            // The record being inserted is held in temp while larger records shift up by one slot.
            for (seeker = index; seeker > startIndex && compareRecords(temp, tempOff, buffer, bufferOff + (seeker - 1) * recordSize, keyLen) < 0; --seeker) {
                System.arraycopy(buffer, bufferOff + (seeker - 1) * recordSize, buffer, bufferOff + seeker * recordSize, recordSize);
            }
            System.arraycopy(temp, tempOff, buffer, bufferOff + seeker * recordSize, recordSize);
            ++index;
        }
    }

    private final void swap(byte[] buffer, int from, int to, byte[] temp, int tempOff) {
        System.arraycopy(buffer, from, temp, tempOff, recordSize);
        System.arraycopy(buffer, to, buffer, from, recordSize);
        System.arraycopy(temp, tempOff, buffer, to, recordSize);
    }

    private final int compareRecords(byte[] buffer, int bufferOff, byte[] other, int otherOff, int keyLen) throws SQLException {
        int i;
        if (descendingFlags == null) {
            return compareBytes(buffer, bufferOff, other, otherOff, keyLen);
        }
        // With one descending column, the compressor compares only that column. The value part
        // breaks ties only when keyLen equals recordSize, that is, when flushBuffer asked for a
        // whole-record sort.
        if (descendingFlags.length == 1) {
            i = compressor.compare(buffer, bufferOff + keyOffsets[0], other, otherOff + keyOffsets[0]);
            if (i == 0 && keyLen == recordSize) {
                i = compareBytes(buffer, bufferOff + keyLength, other, otherOff + keyLength, valueLength);
            }
        } else {
            i = 0;
            // With several columns, each is compared by the compressor or as bytes, and the first
            // column that differs decides.
            for (int j = 0; j < descendingFlags.length; j++) {
                if (descendingFlags[j]) {
                    i = compressor.compare(buffer, bufferOff + keyOffsets[j], other, otherOff + keyOffsets[j]);
                } else {
                    i = compareBytes(buffer, bufferOff + keyOffsets[j], other, otherOff + keyOffsets[j], keyLengths[j]);
                }
                if (i != 0) {
                    break;
                }
            }
            if (i == 0 && keyLen == recordSize) {
                i = compareBytes(buffer, bufferOff + keyLength, other, otherOff + keyLength, valueLength);
            }
        }
        return i;
    }

    private static final int compareBytes(byte[] buffer, int bufferOff, byte[] other, int otherOff, int length) {
        while (length-- != 0) {
            byte value = buffer[bufferOff++];
            byte lhs = other[otherOff++];
            if (value != lhs) {
                // Bytes are compared unsigned. For example, 0x80 against 0x7F gives 128 - 127 = 1,
                // whereas a signed comparison would order them the other way.
                return (value < 0 ? 256 + value : value) - (lhs < 0 ? 256 + lhs : lhs);
            }
        }
        return 0;
    }

    /**
     * Merges two sorted runs into result; states 53 and 54 mark a pending aggregate
     * taken from the first or the second run, 129 means none is pending.
     */
    private void mergeTwoRuns(int mergeMode, LargeObjectBuffer runOne, byte[] bufferOne, int bufferOff1, int bufferSize1, LargeObjectBuffer runTwo, byte[] bufferTwo, int bufferOff2, int bufferSize2, LargeObjectBuffer result, int recordSize, int keyLen, int valueLength, Transform transform, QueryGuard output, int argIndex, ConnectionSettings config) throws SQLException {
        long off1 = 0;
        // The offsets are byte positions within each run, and end is the start of the last record.
        // An empty run gives a negative end, so its loop does not run.
        long end1 = runOne.length() - recordSize;
        int blocks1 = bufferSize1 / recordSize;
        long off2 = 0;
        long end2 = runTwo.length() - recordSize;
        int blocks2 = bufferSize2 / recordSize;
        long resultOff = result.length();
        runOne.loadBlockAt(off1);
        // After loadBlockAt, a record's slot in the cache is its index modulo the blocks count.
        // With recordSize 100 and a 1000-byte cache, offset 2300 is record 23, slot 3, at
        // bufferOff1 + 300.
        int off1Rel = bufferOff1 + (int) (off1 / recordSize) % blocks1 * recordSize;
        runTwo.loadBlockAt(off2);
        int off2Rel = bufferOff2 + (int) (off2 / recordSize) % blocks2 * recordSize;
        int state = 129;
        while (off1 <= end1 && off2 <= end2) {
            int n = compareRecords(bufferOne, off1Rel, bufferTwo, off2Rel, keyLen);
            if (n == 0 && (mergeMode == 96 || mergeMode == 98)) {
                n = compareBytes(bufferOne, off1Rel + keyLen, bufferTwo, off2Rel + keyLen, valueLength);
                // For equal keys in mode 96, one record is written (the smaller value part, with
                // ties going to run two) and both runs advance, so one record per key from each
                // run is consumed.
                if (mergeMode == 96) {
                    if (n < 0) {
                        result.write(resultOff, bufferOne, off1Rel, recordSize);
                    } else {
                        result.write(resultOff, bufferTwo, off2Rel, recordSize);
                    }
                    resultOff += recordSize;
                    off1 += recordSize;
                    runOne.loadBlockAt(off1);
                    off1Rel = bufferOff1 + (int) (off1 / recordSize) % blocks1 * recordSize;
                    off2 += recordSize;
                    runTwo.loadBlockAt(off2);
                    off2Rel = bufferOff2 + (int) (off2 / recordSize) % blocks2 * recordSize;
                } else {
                    // In mode 98, both states are gathered into the transform. The record with the
                    // smaller value stays at its run's head as the pending record, and the other
                    // run advances. For example, A(3) from run one against A(5) from run two sets
                    // state 53 and advances run two.
                    if (transform != null) {
                        if (state == 129) {
                            transform.reset();
                            transform.accumulate(bufferOne, off1Rel + keyLen + valueLength, argIndex, keyName);
                            transform.accumulate(bufferTwo, off2Rel + keyLen + valueLength, argIndex, keyName);
                        } else if (state == 53) {
                            transform.accumulate(bufferTwo, off2Rel + keyLen + valueLength, argIndex, keyName);
                        } else {
                            transform.accumulate(bufferOne, off1Rel + keyLen + valueLength, argIndex, keyName);
                        }
                        if (n < 0) {
                            state = 53;
                        } else {
                            state = 54;
                        }
                    }
                    if (n < 0) {
                        off2 += recordSize;
                        runTwo.loadBlockAt(off2);
                        off2Rel = bufferOff2 + (int) (off2 / recordSize) % blocks2 * recordSize;
                    } else {
                        off1 += recordSize;
                        runOne.loadBlockAt(off1);
                        off1Rel = bufferOff1 + (int) (off1 / recordSize) % blocks1 * recordSize;
                    }
                }
            } else {
                // On a key change, the pending record is finished before it is written, but only
                // when it is the smaller key about to be output. Finish writes the aggregate into
                // its state area in the cache.
                if (state != 129) {
                    if (n < 0) {
                        if (state == 53) {
                            transform.finish(bufferOne, off1Rel + keyLen + valueLength, argIndex, keyName, config);
                            state = 129;
                        }
                    } else {
                        if (state == 54) {
                            transform.finish(bufferTwo, off2Rel + keyLen + valueLength, argIndex, keyName, config);
                            state = 129;
                        }
                    }
                }
                // For other modes, equal keys are ordered by value part, and run one goes first on
                // a full tie.
                if (n == 0) {
                    n = compareBytes(bufferOne, off1Rel + keyLen, bufferTwo, off2Rel + keyLen, valueLength);
                }
                if (n <= 0) {
                    result.write(resultOff, bufferOne, off1Rel, recordSize);
                    resultOff += recordSize;
                    off1 += recordSize;
                    runOne.loadBlockAt(off1);
                    off1Rel = bufferOff1 + (int) (off1 / recordSize) % blocks1 * recordSize;
                } else {
                    result.write(resultOff, bufferTwo, off2Rel, recordSize);
                    resultOff += recordSize;
                    off2 += recordSize;
                    runTwo.loadBlockAt(off2);
                    off2Rel = bufferOff2 + (int) (off2 / recordSize) % blocks2 * recordSize;
                }
            }
            output.throwIfStopped();
        }
        // A group still pending when one run runs out is finished here. Its record is then copied
        // out by the tail loops below.
        if (state == 53) {
            transform.finish(bufferOne, off1Rel + keyLen + valueLength, argIndex, keyName, config);
        } else if (state == 54) {
            transform.finish(bufferTwo, off2Rel + keyLen + valueLength, argIndex, keyName, config);
        }
        // Whatever remains of either run is copied through, record by record.
        while (off1 <= end1) {
            runOne.loadBlockAt(off1);
            result.write(resultOff, bufferOne, bufferOff1 + (int) (off1 / recordSize) % blocks1 * recordSize, recordSize);
            off1 += recordSize;
            resultOff += recordSize;
        }
        output.throwIfStopped();
        while (off2 <= end2) {
            runTwo.loadBlockAt(off2);
            result.write(resultOff, bufferTwo, bufferOff2 + (int) (off2 / recordSize) % blocks2 * recordSize, recordSize);
            off2 += recordSize;
            resultOff += recordSize;
        }
        output.throwIfStopped();
    }

    public void readRecords(byte[] targets, int targetsOff, int argIndex) throws SQLException {
        if (transform != null) {
            // Reads the cursor record, optionally copies transform.stateLength state bytes out,
            // and lets the transform evaluate that state.
            readBytes(position, 0, workBuffer, workStart, recordSize);
            if (targets != null) {
                System.arraycopy(workBuffer, workStart + keyLength + valueLength, targets, targetsOff, transform.stateLength);
            }
            transform.evaluate(workBuffer, workStart + keyLength + valueLength, argIndex, keyName);
        }
    }

    public void readSegment(byte[] targets, int targetsOff, int argIndex) throws SQLException {
        if (transform != null) {
            // Same as readRecords, but the cursor record's state is accumulated into the transform
            // instead of evaluated.
            readBytes(position, 0, workBuffer, workStart, recordSize);
            if (targets != null) {
                System.arraycopy(workBuffer, workStart + keyLength + valueLength, targets, targetsOff, transform.stateLength);
            }
            transform.accumulate(workBuffer, workStart + keyLength + valueLength, argIndex, keyName);
        }
    }
}
