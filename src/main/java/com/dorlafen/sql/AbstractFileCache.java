/*
 * Keeps per-column caches of objects tied to a record or a table, and offers static helpers that
 * read, append and remove entries in a line-based list file. addToCache puts items into a slot
 * array indexed by column position, with one extra slot past the last index for whole-object
 * entries. getCached merges that whole-object slot with the requested column slots and filters by
 * whether an entry is an IndexColumn. loadFileEntries, writeFileList and removeFrom share one list
 * format: one name or path per line, ended by CR LF and encoded with the given charset. In a list
 * file with extension "cgp", an entry with no extension resolves to the "ntx" extension.
 */
package com.dorlafen.sql;

import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;

import java.sql.SQLException;

public abstract class AbstractFileCache {

    public AbstractFileCache() {
    }

    /**
     * Slots indexed by mode. The array is created on the first add and stays null until then; its
     * length is lastIndex + 2, so slot lastIndex + 1 holds entries that apply to the whole object.
     */
    protected transient ObjectList[] cache            = null;

    /**
     * Lets a cache that is dropped without an explicit close still run the subclass close; the JVM
     * ignores any exception thrown from finalize.
     */
    protected void finalize() throws SQLException {
        close();
    }

    public abstract void close() throws SQLException;

    /**
     * Null items are ignored. mode must lie between 0 and lastIndex + 1. The array is sized only
     * by the first caller's lastIndex and is not grown by later calls.
     */
    protected void addToCache(Object o, int mode, Object item) throws SQLException {

        if (item == null) {
            return;
        }

        // Any object other than a Record or AbstractTable fails here with ClassCastException.
        int lastIndex = (o instanceof Record ? ( (Record) o).getMaxPosition()
            : ( (AbstractTable) o).getLastIndex());

        synchronized (this) {
            if (cache == null) {

                // For example, lastIndex 4 gives 6 slots: 0 to 4 for columns and 5 for
                // whole-object entries.
                cache = new ObjectList[lastIndex + 1 + 1];
            }

            if (cache[mode] == null) {
                cache[mode] = new ObjectList(8);
            }

            // An item equal to one already in the slot is stored only once.
            if (! (cache[mode].contains(item))) {
                cache[mode].add(item);
            }
        }
    }

    /**
     * Returns a new list, empty when nothing was ever cached. Whole-object entries come first,
     * then the column slots in colindexes order. A true indexColumnsOnly keeps only IndexColumn
     * entries; false keeps only the others.
     */
    public ObjectList getCached(Object o, int[] colindexes,

                                  boolean indexColumnsOnly) throws SQLException {

        ObjectList res = new ObjectList();

        if (cache == null) {
            return res;
        }

        int lastIndex = (o instanceof Record ? ( (Record) o).getMaxPosition()
            : ( (AbstractTable) o).getLastIndex());

        if (cache[lastIndex + 1] != null) {
            int count = 0;

            for (count = 0; count < cache[lastIndex + 1].size(); count++) {
                Object item = cache[lastIndex + 1].get(count);

                if (item instanceof IndexColumn) {
                    if (indexColumnsOnly) {
                        res.add(item);
                    }
                }
                else if (!indexColumnsOnly) {
                    res.add(item);
                }
            }
        }

        // Each colindexes value is used directly as a slot index, so it must be within the array
        // created by addToCache.
        for (int count = 0; count < colindexes.length; count++) {

            int mode = colindexes[count];

            if (cache[mode] != null) {
                for (int i = 0; i < cache[mode].size(); i++) {

                    Object item = cache[mode].get(i);

                    // An item cached under several columns, or also under the whole object, is
                    // returned once.
                    if (res.contains(item)) {
                        continue;
                    }

                    if (item instanceof IndexColumn) {
                        if (indexColumnsOnly) {
                            res.add(item);
                        }
                    }
                    else if (!indexColumnsOnly) {
                        res.add(item);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Adds each listed entry that resolves to a plain file and is not already in res. Returns how
     * many were added, or 0 when source is not a plain file.
     */
    public static final int loadFileEntries(AbstractObjectList res,
                                              StorageFile source, int connId,
                                              String encoding) throws
            SQLException {


        int resultCount = 0;

        if (!source.isPlainFile()) {
            return resultCount;
        }

        int offset = 0;

        RandomAccessStore ras = StoreFactory.open(source, 6, connId,
                                                      new ConnectionSettings(0, null, null,
            null));
        int length;

        SerialBuffer stringBuffer = new SerialBuffer(100);
        String lineString;

        byte[] buffer = new byte[512];

        // Each read advances offset by the length returned; the loop ends when that length is 0 or
        // less.
        while ( (length = ras.readLineInto(offset, stringBuffer, buffer)) > 0) {

            offset += length;
            lineString = stringBuffer.decode(encoding);
            stringBuffer.reset();

            // Blank lines are skipped and do not count.
            if (lineString == null || lineString.length() == 0) {
                continue;
            }

            StorageFile itemFile = source.resolveChildName(lineString);
            String ext = itemFile.getExtension();

            // For example, in list "set.cgp" the line "idx1" resolves to "idx1.ntx", while
            // "idx1.abc" keeps its own extension.
            if (ext == null && "cgp".equalsIgnoreCase(source.getExtension())) {
                itemFile = source.resolveChild(lineString, "ntx");
            }

            // Entries that do not name a plain file are skipped silently, as are duplicates.
            if (!itemFile.isPlainFile()) {
                continue;
            }

            if (res.contains(itemFile)) {
                continue;
            }

            res.add(itemFile);
            resultCount++;
        }

        ras.close();

        ras = null;


        return resultCount;
    }

    /**
     * Appends one line per plain disk file to destinationFile. Returns 1 only when the file
     * already had content before the append; returns 0 when nothing was written, when the file was
     * empty, or when the destination is not a disk file.
     */
    public static final int writeFileList(AbstractObjectList files,
                                            StorageFile destinationFile,
                                            int connId, String encoding) throws
            SQLException {

        int changed = 0;

        if (!(destinationFile instanceof DiskStorageFile)) {
            return changed;
        }

        SerialBuffer buffer = new SerialBuffer(100);

        for (int i = 0; i < files.size(); i++) {
            StorageFile item = (StorageFile) files.get(i);

            if (! (item instanceof DiskStorageFile)) {
                continue;
            }
            if (!item.isPlainFile()) {
                continue;
            }

            String itemPath;

            // An item in the same directory as the list is stored by its bare name; any other item
            // is stored by a path made relative to the list's directory where possible.
            if (ValueConverter.valuesEqual(destinationFile.getParent(),
                                             item.getParent())) {
                itemPath = item.getFullName();
            }
            else {
                itemPath = item.getPath();

                String destParentPath = destinationFile.getParentPath();

                if (destParentPath != null && itemPath.startsWith(destParentPath)) {
                    itemPath = itemPath.substring(destParentPath.length());
                }
                else {
                    // Fallback prefix check on the underlying file paths. The extra +1 skips the
                    // separator: parent "/data" and item "/data/sub/x.ntx" give "sub/x.ntx". If
                    // neither prefix matches, the item's own path is kept.
                    String parentPath = ( (DiskStorageFile) destinationFile.
                                           getParent()).getFile().getPath();
                    String filePath = ( (DiskStorageFile) item).getFile().getPath();
                    if (filePath.startsWith(parentPath)) {
                        itemPath = filePath.substring(parentPath.length() + 1);
                    }
                }
            }

            // Every entry is ended with CR (13) LF (10), the terminator the readers split on.
            buffer.write(StringCodec.encode(itemPath, encoding));
            buffer.writeByte( (byte) 13);
            buffer.writeByte( (byte) 10);
        }

        if (buffer.size() > 0) {
            RandomAccessStore ras = StoreFactory.open(destinationFile, 3, connId,
                new ConnectionSettings(0, null, null, null));
            // Writing at the current size appends after the existing entries.
            long position = ras.size();
            byte[] buf = buffer.ensureCapacity(buffer.size());

            ras.writeRangeAt(position, buf, 0, buffer.size());
            ras.close();

            changed = (position > 0 ? 1 : 0);
        }

        return changed;
    }

    /**
     * Removes the first line that resolves to fileToRemove. Every following line is copied back
     * over it, then the file is cut at the end of the copied data. For example, "a", "b", "c" with
     * b removed: the match is at offset 3, c is rewritten at 3, and the file is truncated to 6
     * bytes, counting each line with its CR LF. Only the first match is removed, and each shifted
     * line is rewritten with CR LF.
     */
    public static final void removeFrom(StorageFile destinationFile,
                                          StorageFile fileToRemove,
                                          int connId, String encoding) throws
            SQLException {

        if (!destinationFile.isPlainFile()) {
            return;
        }

        long truncatePosition = -1;

        RandomAccessStore ras = StoreFactory.open(destinationFile, 1,
            connId,
            new ConnectionSettings(0, null, null, null));
        int offset = 0;
        int length;
        SerialBuffer sBuffer = new SerialBuffer(100);

        byte[] buffer = new byte[512];

        while ( (length = ras.readLineInto(offset, sBuffer, buffer)) > 0) {
            if (truncatePosition >= 0) {
                // shift the lines after the removed entry back over it
                sBuffer.writeByte( (byte) 13);
                sBuffer.writeByte( (byte) 10);
                ras.writeRangeAt(truncatePosition, sBuffer.getBuffer(), 0,
                                 sBuffer.size());
                truncatePosition += sBuffer.size();
                sBuffer.reset();
            }
            else {
                // Lines are compared only until a match is found; after that they are just
                // shifted.
                String lineString = sBuffer.decode(encoding);
                sBuffer.reset();

                if (lineString != null && lineString.length() != 0) {

                    StorageFile itemFile = destinationFile.resolveChildName(lineString);
                    String ext = itemFile.getExtension();

                    if (ext == null && "cgp".equalsIgnoreCase(destinationFile.getExtension())) {
                        itemFile = destinationFile.resolveChild(lineString, "ntx");
                    }

                    if (itemFile.equals(fileToRemove)) {
                        truncatePosition = offset;
                    }
                }
            }

            offset += length;
        }

        // A value of -1 means no match was found and the file is untouched. A value of 0 means the
        // match was the first line and nothing followed it, so the list is empty and is deleted
        // after closing.
        if (truncatePosition > 0) {
            ras.truncate(truncatePosition);
        }

        ras.close();
        ras = null;

        if (truncatePosition == 0) {
            destinationFile.delete();
        }

    }
}
