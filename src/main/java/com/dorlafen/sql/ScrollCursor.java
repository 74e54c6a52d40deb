/*
 * Holds the rows a scrollable cursor has changed but not yet written, and merges them into
 * everything the cursor reads. Held images sit in two maps keyed by record id: rows for existing
 * records, with positive ids, and tempRows for inserted ones, with negative ids -1, -2 and so on
 * taken from nextTempId. When the owning transaction is not in autocommit, fetchBatch,
 * updateRowData and deleteRows hold a change instead of writing it. putRecord stores the change
 * and mirrors it into tempIndexState, while readRecord and refreshRecord fetch or drop it again.
 * Navigation (moveTo, moveRelative) and condition scans (openIndexScan, mergeCache, openRowScan)
 * let held images override the file and place new rows after the table's last record.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ColumnIndexMap;
import com.dorlafen.global.IntList;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;

import java.sql.SQLException;

public class ScrollCursor extends CursorResultSet {
    /**
     * Images of inserted rows, keyed by temporary id; the loops below read it by position through
     * peekByKey, from 0 to size()-1.
     */
    private RowHashIndex tempRows = new RowHashIndex();
    /**
     * Images of existing records, keyed by their positive record id.
     */
    private RowHashIndex rows = new RowHashIndex();
    /**
     * In ServerSettings.mode 1, maps a temporary id that refreshRecord dropped to the id given
     * with it. A missing key reads as -2147483648 (Integer.MIN_VALUE), which the lookups test for.
     */
    private ColumnIndexMap rowIndex = new ColumnIndexMap(16);
    /**
     * Only decreases. After ids -1 and -2 have been handed out it is -3, an id no row has, which
     * moveAfterLast stores as the after-last marker.
     */
    private int nextTempId = -1;

    ScrollCursor(Transaction paramTransaction, String paramString, ColumnRef paramColumnRef, int paramInt, ConnectionSettings paramConnectionSettings) {
        super(paramTransaction, paramString, paramColumnRef, paramInt, paramConnectionSettings);
    }

    //插入记录
    public void putRecord(int columnCount, RecordImage image) throws SQLException {
        //如果rowInfo的rowId小于0就放到tempRows；否则放到rows
        if (image.keyId < 0) {
            // The sign of keyId alone picks the map, so ids handed out by nextTempIndex always
            // land in tempRows.
            this.tempRows.insert(image, image.keyId);
        } else {
            this.rows.insert(image, image.keyId);
        }

        // Every change to a cached image is mirrored into tempIndexState. -77 and 'I' add an
        // entry, 'L' replaces its data image with the extra image, and 'M' removes the extra
        // image.
        if (this.tempIndexState != null) {
            // columnCount is the change kind here. holdChange passes 73, 76 and 77, which equal
            // the char codes of 'I', 'L' and 'M'; any other kind only updates the map.
            switch (columnCount) {
                case -77:
                case 'I':
                    this.tempIndexState.sendBytes(image.keyId, image.keyBytes, 0, image.keyBytes.length, this.descriptor.formatOptions, this.schemaName);
                    break;
                case 'L':
                	this.tempIndexState.sendBytePair(image.keyId, image.valueBytes, 0, image.valueBytes.length, image.keyBytes, 0, image.keyBytes.length, this.descriptor.formatOptions, this.schemaName);
                    break;
                case 'M':
                	this.tempIndexState.sendBytesToAll(image.keyId, image.valueBytes, 0, image.valueBytes.length, this.descriptor.formatOptions, this.schemaName);
                    break;
            }

        }

    }

    public void readRecord(CursorRow cursorRow) throws SQLException {
        //如果rowInfo.in_recno小于0，则在tempRows寻找；否则在rows寻找
        RecordImage rowInfo = cursorRow.columnCount < 0 ? (RecordImage) this.tempRows.pollByKey(cursorRow.columnCount) : (RecordImage) this.rows.pollByKey(cursorRow.columnCount);

        if ((rowInfo != null) && (this.tempIndexState != null)) {
            // Each case calls the counterpart of putRecord's call for the same kind:
            // sendBytesToAll where putRecord used sendBytes and the reverse, and for 'L' the two
            // images are passed in swapped order. Nothing is sent when no image was found.
            switch (cursorRow.kind) {
                case -77:
                case 'I':
                    this.tempIndexState.sendBytesToAll(rowInfo.keyId, rowInfo.keyBytes, 0, rowInfo.keyBytes.length, this.descriptor.formatOptions, this.schemaName);
                    break;
                case 'L':
                	this.tempIndexState.sendBytePair(rowInfo.keyId, rowInfo.keyBytes, 0, rowInfo.keyBytes.length, rowInfo.valueBytes, 0, rowInfo.valueBytes.length, this.descriptor.formatOptions, this.schemaName);
                    break;
                case 'M':
                	this.tempIndexState.sendBytes(rowInfo.keyId, rowInfo.valueBytes, 0, rowInfo.valueBytes.length, this.descriptor.formatOptions, this.schemaName);
                    break;
            }
        }
    }

    public int copyRecord(int recno, byte[] data, int offset) throws SQLException {
        //如果rono小于0，则在tempRows中找，否则在rows中找
        RecordImage rowInfo = (RecordImage) (recno < 0 ? this.tempRows : this.rows).get(recno);

        // When a non-negative id is not held, nothing is copied and the caller's offset is
        // returned unchanged.
        if (rowInfo == null) {
            if (recno < 0) {
                // A temporary id missing from tempRows may have been remapped by refreshRecord. If
                // -3 maps to 12, the copy is retried with 12, which reads rows entry 12.
                if (ServerSettings.mode == 1) {
                    int i = this.rowIndex.get(recno);
                    if (i != -2147483648) {
                        //递归执行
                        return copyRecord(i, data, offset);
                    }
                }
                if (rowInfo == null) {
                    throw SQLState.SQLException(new StringBuffer("Failed to go Record ").append(recno).append(" of table ").append(getTableName()).toString(), 393216);
                }
            }
        } else {
            // The image is always copied to data starting at index 0, ignoring offset, and its
            // length becomes the result.
            offset = rowInfo.keyBytes.length;
            System.arraycopy(rowInfo.keyBytes, 0, data, 0, offset);
        }

        return offset;
    }

    public int countRows(boolean flag) throws SQLException {
    	//返回数据总行数
        return baseRowCount(flag) + this.tempRows.size();
    }

    //刷新游标行
    protected void refreshRecord(int columnCount, CursorRow numberRow) throws SQLException {
        //删除与in_recno相同的rowInfo
        RecordImage ri = (RecordImage) this.tempRows.removeByKey(columnCount);

        if (ri != null) {
            if (this.tempIndexState != null) {
                this.tempIndexState.sendBytesToAll(ri.keyId, ri.keyBytes, 0, ri.keyBytes.length, this.descriptor.formatOptions, this.schemaName);
            }
            // The mapping lets copyRecord, moveRelative and moveTo follow a temporary id that is
            // no longer in tempRows.
            if (ServerSettings.mode == 1)
                //服务器模式存在映射
                this.rowIndex.put(columnCount, numberRow.columnCount);
        }
    }

    protected void onReset() {
        // Both reset paths drop the held images only after the superclass has done its own reset.
        super.onReset();

        clearBuffers();
    }

    /**
     * Closes like BaseTable.reset() and runs the same cleanup as onReset().
     */
    public void reset() throws SQLException {
        super.reset();

        clearBuffers();
    }

    private void clearBuffers() {
        // cacheRow is called for each held entry before the maps are cleared, because the entries
        // can no longer be read afterwards.
        for (int i = 0; i < this.tempRows.size(); i++) {
            cacheRow(this.tempRows.peekByKey(i).count());
        }

        this.tempRows.clear();

        for (int i = 0; i < this.rows.size(); i++) {
            cacheRow(this.rows.peekByKey(i).count());
        }

        this.rows.clear();

        if (this.tempIndexState != null)
            this.tempIndexState.reset();
    }

    //对未删除的缓存行重新计算参数值
    protected void writeBack(TypedParameter parameter) throws SQLException {
        // Only images for which the table's writeBytes returns false are replayed into
        // tempIndexState and given the parameter's value. tempIndexState is used without a null
        // check here, so it must exist whenever such an image is held.
        for (int i = 0; i < this.tempRows.size(); i++) {
        	RecordImage ri = (RecordImage) this.tempRows.peekByKey(i);
            if (!getStatementImpl().writeBytes(ri.keyBytes, 0, ri.keyBytes.length)) {
            	this.tempIndexState.writeBytes(ri.keyId, ri.keyBytes, 0, ri.keyBytes.length);
                // The value is stored under the row's id when getDefaultValue is null or
                // ExprFactory.matches accepts it.
                if ((parameter.getDefaultValue() == null) || (ExprFactory.matches(parameter.getDefaultValue(), this.descriptor.formatOptions, this.schemaName))) {
                    parameter.setIndexed(ExprFactory.evaluate(parameter.getValueObject(), this.descriptor.formatOptions, this.schemaName), ri.keyId, this.schemaName);
                }
            }
        }
        // Existing rows go through the same steps after the inserted ones.
        for (int i = 0; i < this.rows.size(); i++) {
            RecordImage ri = (RecordImage) this.rows.peekByKey(i);
            if (!getStatementImpl().writeBytes(ri.keyBytes, 0, ri.keyBytes.length)) {
            	this.tempIndexState.writeBytes(ri.keyId, ri.keyBytes, 0, ri.keyBytes.length);
                if ((parameter.getDefaultValue() == null) || (ExprFactory.matches(parameter.getDefaultValue(), this.descriptor.formatOptions, this.schemaName))) {
                    parameter.setIndexed(ExprFactory.evaluate(parameter.getValueObject(), this.descriptor.formatOptions, this.schemaName), ri.keyId, this.schemaName);
                }
            }
        }
    }
    
    //从缓冲区中取参数为value1的值，并与value比较，若相同，返回row；否则通过索引查找
    public int fetchFromCache(int row, byte[] value1, Object value2, ByteRowCursor writer, IndexColumn column, int size, String errorFunction) throws SQLException {
        Object rowsResult = null;
        RecordImage ri = null;
        //存在数据
        if (row > 0) {
            // Only positive ids are checked against held images. A negative id, or a positive one
            // not held, is returned unchanged, and only a row of 0 reaches the index lookup.
            ri = (RecordImage) this.rows.get(row);

            if (ri != null) {
                // A true writeBytes rejects the held image, so the lookup falls through to the
                // index.
                if (getStatementImpl().writeBytes(ri.keyBytes, 0, ri.keyBytes.length)) {
                    row = 0;
                } else {
                    // setRow and both evaluations run under the writer's monitor, so any other
                    // code synchronizing on the same writer cannot change its row in between.
                    synchronized (writer) {
                    	writer.setRow(ri.keyId, ri.keyBytes, 0, ri.keyBytes.length);
                    	
                        if ((column.filter != null) && (!ExprFactory.matches(column.filter, size, errorFunction))) {
                            row = 0;
                        } else {
                            rowsResult = ExprFactory.evaluate(column.value, size, errorFunction);
                        }
                    }
                    // The row is kept only if its computed value, turned into bytes by
                    // column.readBytes, equals value1 exactly. A held update that changed the key
                    // makes the bytes differ, so row becomes 0 and the index decides.
                    if ((row > 0) && (!com.dorlafen.global.ArrayUtil.equals(column.readBytes(rowsResult, errorFunction), value1))) {
                        row = 0;
                    }
                }
            }
        }
        //缓冲区未命中时，通过索引查找
        if (row == 0) {
            TypedParameter pp = getTemporaryIndex(column);
            row = this.tempIndexState.applyEntry(pp, value2, this.descriptor, this.schemaName);
        }

        return row;
    }

    //复制记录行到结果集
    protected static void copyRecordInto(ResultRow resultRow, RecordImage image) {
        // Loads a held image as row 0 of resultRow; mergeCache does this before each
        // ExprFactory.matches call.
        resultRow.slots[0] = image.keyId;

        System.arraycopy(image.keyBytes, 0, resultRow.data2, 0, image.keyBytes.length);

        resultRow.lengths[0] = image.keyBytes.length;
        resultRow.clearRows(0, 1);
    }

    protected int baseRowCount(boolean flag) throws SQLException {
        // Calls the superclass's countRows directly, bypassing the override above, so only table
        // records are counted. Navigation relies on this to tell table ids apart from positions of
        // new rows.
        return super.countRows(flag);
    }

    /**
     * Whether this cursor shows rows other than the table's (DbfRowScanner reads every record
     * then, since the index does not know them).
     */
    public boolean holdsRows() {
        return !isCacheEmpty();
    }

    protected boolean isCacheEmpty() {
        return (this.rows.size() == 0) && (this.tempRows.size() == 0);
    }
    //连接查询
    protected RowCursor openRowScan(ResultTable table, Object[] value, int[] columnIndexes, int size) throws SQLException {
        if (isCacheEmpty()) {
            return super.openRowScan(table, value, columnIndexes, size);
        }

        // The first condition sets both the link type used in chainStep and the sqlType of the
        // element returned.
        Bits bits1 = (Bits) value[columnIndexes[0]];
        FieldDescriptor descriptor1 = openIndexScan(table, bits1, size);

        int i = bits1.linkType;
		int offset;
		// Each further condition narrows the set, and the loop stops once it is empty. With
		// columnIndexes {2, 5}, value[5] is never evaluated if value[2] matched nothing.
		for (offset = 1; (offset < columnIndexes.length) && (descriptor1.size() != 0); offset++) {
			descriptor1 = chainStep(i, (FixedRecordBuffer) table, descriptor1, (Bits) value[columnIndexes[offset]], size);
		}
		
        return descriptor1.getElement(bits1.sqlType);
    }

    private final FieldDescriptor chainStep(int offset, FixedRecordBuffer first, FieldDescriptor previous, Bits current, int size) throws SQLException {
        String functionName = null;

        // Sets of at most eight ids are filtered row by row with buildList. Larger sets are joined
        // with an index scan of the next condition, using the first condition's link type.
        if (previous.size() <= 8) {
            IntList list = buildList(first, previous, current, size);
            return new RowBuffer(functionName, list, previous.type);
        }

        return ConditionUtil.join(functionName, offset, previous, openIndexScan(first, current, size));
    }

    private IntList buildList(FixedRecordBuffer first, FieldDescriptor previous, SqlExpression current, int size) throws SQLException {
        IntList list = new IntList(previous.size());

        for (previous.reset(); previous.hasNext(); ) {
            // moveTo is this class's override, so negative ids and held images are read as the
            // cursor sees them. Ids that cannot be positioned, or whose row isRowHidden, are
            // dropped without evaluating current.
            if ((moveTo(previous.getIntValue(), first, 1))) {
            	boolean result = false;
				boolean flag = getStatementImpl().isRowHidden(first, 0);
            		if(!flag){
                		result = ExprFactory.matches(current, size, this.schemaName);
            		}
                
                
                if (result) {
                    list.add(previous.getIntValue());
                }
            }
        }

        return list;
    }

    protected FieldDescriptor openIndexScan(ResultTable table, Bits bits1, int size) throws SQLException {
        FieldDescriptor descriptor = super.openIndexScan(table, bits1, size);

        // Every index scan passes through mergeCache, so held images override what the table's
        // index returned.
        return mergeCache(descriptor, (ResultRow) table, bits1, size, this.schemaName);
    }

    protected FieldDescriptor mergeCache(FieldDescriptor descriptor, ResultRow resultRow, Bits bits, int size, String functionName) throws SQLException {
    	//返回条件：缓存行与临时行都为零时
        if ((this.rows.size() == 0) && (this.tempRows.size() == 0)) {
            return descriptor;
        }

        // The scratch row is set to one valid row so that each copyRecordInto below makes its
        // image the current row.
        resultRow.currentRow = 0;
        resultRow.validRows = 1;
        // bodyIntList1 becomes the result list, bodyIntList collects positions in it to remove,
        // and newRows collects held ids to append.
        IntList bodyIntList1 = new IntList();
        IntList bodyIntList = new IntList();
        IntList newRows = new IntList();
        ColumnIndexMap cimap;
        if (this.rows.size() > 0) {
        	//缓冲区不为零时进入以下过程
        	if(descriptor instanceof RowBuffer){
        		// cimap maps a record id to its position in the descriptor's list; recno < 0 is
        		// treated as not listed.
        		cimap = ((RowBuffer) descriptor).getCachedIndex();
        	}else{
        		descriptor.fillList(bodyIntList1);
        		cimap = bodyIntList1.toIndexMap();
        	}
            for (int i = 0; i < this.rows.size(); i++) {
                RecordImage ri = (RecordImage) this.rows.peekByKey(i);
                int recno = cimap.get(ri.keyId);

                // For each held row: a rejected image removes its id if listed. Otherwise the
                // image is tested, and a match adds an unlisted id while a failed match removes a
                // listed one.
                if (getStatementImpl().writeBytes(ri.keyBytes, 0, ri.keyBytes.length)) {
                    if (recno >= 0) {
                        bodyIntList.add(recno);
                    }
                } else {
                    copyRecordInto(resultRow, ri);

                    if (ExprFactory.matches(bits, size, functionName)) {
                        if (recno < 0) {
                            newRows.add(ri.keyId);
                        }
                    } else if (recno >= 0) {
                        bodyIntList.add(recno);
                    }

                }

            }
            
            // With nothing to remove, nothing to add and no new rows, the original descriptor is
            // returned untouched.
            if ((bodyIntList.size() == 0) && (newRows.size() == 0) && (this.tempRows.size() == 0)) {
                return descriptor;
            }
            // For a RowBuffer the list was not filled above, so it is filled now; cimap positions
            // must follow the same order as fillList.
            if(bodyIntList1.size() == 0)
            {
            	descriptor.fillList(bodyIntList1);
            }
            if (bodyIntList.size() > 0) {
                bodyIntList.sortAll();

                // Positions are removed from the highest down, so each removal leaves the lower
                // positions valid. With positions 2 and 5, 5 goes first and then 2.
                for (int i = bodyIntList.size() - 1; i >= 0; i--){
                	bodyIntList1.removeAt(bodyIntList.lookup(i));
                }
            }

            if (newRows.size() > 0){
            	bodyIntList1.addAll(newRows);
            }
        } else {
            descriptor.fillList(bodyIntList1);
        }

        if (this.tempRows.size() > 0) {
        	for (int i = 0; i < this.tempRows.size(); i++) {
                RecordImage ri = (RecordImage) this.tempRows.peekByKey(i);
                if (!getStatementImpl().writeBytes(ri.keyBytes, 0, ri.keyBytes.length)) {
                    copyRecordInto(resultRow, ri);

                    // New rows are never in the descriptor's list, so a matching one is only
                    // appended, after the existing and newly matching ids.
                    if (ExprFactory.matches(bits, size, functionName))
                        bodyIntList1.add(ri.keyId);
                }
            }
        }

        // The new RowBuffer keeps the descriptor's name and type, so callers get the same kind of
        // result over the adjusted ids.
        RowBuffer buffer = new RowBuffer(descriptor.name, bodyIntList1, descriptor.type);

        return buffer;
    }

    /**
     * Whether the changes made through this cursor wait in it for the commit of its transaction:
     * they do while the transaction is not in autocommit, so a rollback leaves the file as it was.
     */
    private boolean holdsChanges() {
        return owner != null && !owner.autoCommit;
    }

    /**
     * The record of row id as this cursor sees it: its latest held image, else the table's.
     */
    private byte[] currentImage(int id) throws SQLException {
        RecordImage ri = (RecordImage) (id < 0 ? this.tempRows : this.rows).get(id);
        // A held image takes priority over the file, so a second update to the same row in one
        // transaction builds on the first.
        if (ri != null) {
            return ri.keyBytes;
        }
        AbstractCacheTable table = getStatementImpl();
        OffsetCounter record = new OffsetCounter(1, table.getRowCount(), table.getRecordSize());
        // Ids below 1 are refused before any read, so a temporary id that is not held also throws,
        // with code 212992.
        if (id < 1 || table.countRows(null, id, 1, record, 0) < 1) {
            throw SQLState.SQLException("Record " + id + " of " + getTableName() + " doesn't exist.", 212992);
        }
        return com.dorlafen.global.ArrayUtil.subArray(record.data2, 0, table.getRecordSize());
    }

    /**
     * Holds one change until its transaction ends: the row is locked for the transaction (the
     * lock goes back when the transaction ends), the image joins the rows this cursor shows and
     * the change becomes an operation that commit writes and rollback drops.
     */
    private void holdChange(int kind, int id, byte[] image, byte[] old) throws SQLException {
        CursorRow row = new CursorRow(this, kind, id, image, old, 0, this.descriptor.lockTimeout, this.schemaName);
        // Only positive ids are locked, since temporary ids have no record in the file. The row is
        // registered as a listener only when lockRow returns a lock.
        if (id > 0 && getStatementImpl().lockRow(this.owner, id, false, this.descriptor.lockTimeout) != null) {
            this.owner.addListener((RowListener) row);
        }
        // The image is held before the operation is queued, so the change is already visible to
        // reads through this cursor.
        putRecord(kind, new RecordImage(id, image, old));
        this.owner.addOperation(row);
    }

    /**
     * Inside a transaction the new row gets a temporary (negative) id until commit appends it.
     */
    protected int fetchBatch(int[] columns, Object[] values, Object[] keys) throws SQLException {
        if (!holdsChanges()) {
            return super.fetchBatch(columns, values, keys);
        }
        // 73 is the code of 'I', so putRecord takes its 'I' branch; the image is encoded with no
        // previous record.
        byte[] image = getStatementImpl().encodeRecord(73, null, columns, values, this.descriptor, this.schemaName);
        int id = nextTempIndex();
        // Keys are checked before holdChange, so a rejected row leaves no lock, held image or
        // queued operation behind.
        getStatementImpl().checkKeys(this, id, null, image, this.descriptor, this.schemaName);
        holdChange(73, id, image, null);
        return id;
    }

    protected boolean updateRowData(FixedRecordBuffer fs, int id, Object value, Object[] values, Object[] types,
            int[] columns, boolean indexes) throws SQLException {
        if (!holdsChanges()) {
            return super.updateRowData(fs, id, value, values, types, columns, indexes);
        }
        // cacheRow runs before the current image is read, and the new image is encoded on top of
        // that image. 76 is the code of 'L'.
        cacheRow(id);
        byte[] old = currentImage(id);
        byte[] image = getStatementImpl().encodeRecord(76, old, columns, values, this.descriptor, this.schemaName);
        getStatementImpl().checkKeys(this, id, old, image, this.descriptor, this.schemaName);
        holdChange(76, id, image, old);
        // fs and indexes are not used on this path; the change stays held until the transaction
        // ends.
        return true;
    }

    protected boolean deleteRows(int id, boolean existsByteValues) throws SQLException {
        if (!holdsChanges()) {
            return super.deleteRows(id, existsByteValues);
        }
        cacheRow(id);
        byte[] old = currentImage(id);
        // 77 is the code of 'M'. The deletion is held as an encoded image over the old record.
        holdChange(77, id, getStatementImpl().encodeRecord(77, old, null, null, this.descriptor, this.schemaName), old);
        return true;
    }

    /**
     * The rows this cursor's transaction added follow the rows of the table it sees.
     */
    protected boolean tryFetch(int index) throws SQLException {
        // With 100 table rows and 2 held inserts, positions up to 102 can be fetched and 103
        // cannot. Any negative index passes this test.
        return index <= baseRowCount(false) + this.tempRows.size();
    }

    public int nextTempIndex() {
        // Post-decrement: the first call returns -1, the next -2, and nextTempId is left one below
        // the last id issued.
        return this.nextTempId--;
    }

    //获取游标位置
    protected int getRowPosition(FixedRecordBuffer columnCount) throws SQLException {
        // The slot holds a record id, which is negative for a held insert.
        return ((ResultRow) columnCount).slots[columnCount.currentRow];
    }

    protected void resetRow(FixedRecordBuffer columnCount) {
        ((ResultRow) columnCount).slots[0] = 0;
        columnCount.currentRow = 0;
        columnCount.validRows = 0;
    }

    protected void moveAfterLast(FixedRecordBuffer columnCount) throws SQLException {
        ((ResultRow) columnCount).slots[0] = this.nextTempId;
        columnCount.currentRow = 0;
        columnCount.validRows = 0;
    }

    protected boolean moveRelative(FixedRecordBuffer columnCount, int offset) throws SQLException {
        ResultRow resultRow = (ResultRow) columnCount;

        // When stepping forward from the last table row, baseRowCount(true) is called only for its
        // effect and its result is discarded.
        if ((offset == 1) && (getRowPosition(resultRow) >= 0) && (getRowPosition(resultRow) + 1 == baseRowCount(false))) {
            baseRowCount(true);
        }

        // A target inside the loaded rows only moves currentRow. Anything outside them is resolved
        // to a record id and loaded again through moveTo.
        int tempPosition = resultRow.currentRow + offset;
        //游标判断
        if ((tempPosition < 0) || (tempPosition >= resultRow.validRows)) {                           
            if (tempPosition > 0) {                                     //下移
                if (resultRow.validRows > 0) {                              
                    // tempPosition becomes the number of steps past the last loaded row. With
                    // validRows 4, currentRow 3 and offset 2, it is 5 - 3 = 2 steps past slots[3].
                    tempPosition -= resultRow.validRows - 1;                //最后一条记录的位置
                    offset = resultRow.slots[(resultRow.validRows - 1)];   //最后一条记录的值                    
                } else {
                    offset = resultRow.slots[0];                       //当前游标所在的值
                }

                if (offset == this.nextTempId) {                        //到最后一条记录
                    moveAfterLast(resultRow);
                    return false;
                }                
                if (offset >= 0) {                                      //文件缓存的记录存在
                    offset += tempPosition;                             //当前位置
                    if(!tryFetch(offset)){
	                    moveAfterLast(resultRow);
	                    return false;
	                }
                    // Past the table's end the position turns into a new row. With 100 table rows,
                    // id 100 plus 2 steps is 102, giving tempRows position 1, the second new row.
                    if (offset > baseRowCount(false)) {             //当前位置在临时文件
                        offset = ((RecordImage) this.tempRows.peekByKey(offset - (baseRowCount(false) + 1))).keyId;
                    }
                } else {                                                //临时文件存在
                    // Starting from a new row, the steps count along tempRows; running past its
                    // end means after-last.
                    int i = this.tempRows.findIndex(offset);
                    if (i >= 0) {
                        int j = tempPosition + i;
                        if (j >= this.tempRows.size()) {
                            moveAfterLast(resultRow);
                            return false;
                        }
                        offset = ((RecordImage) this.tempRows.peekByKey(j)).keyId;
                    } else {
                        boolean flag = true;
                        // A temporary id no longer held is looked up in rowIndex in mode 1;
                        // otherwise the cursor goes after-last.
                        if (ServerSettings.mode == 1) {
                            offset = this.rowIndex.get(offset - tempPosition);
                            if (offset != -2147483648) {
                                flag = false;
                            }
                        }
                        if (flag) {
                            moveAfterLast(resultRow);
                            return false;
                        }
                    }
                }
            } else {
                // Moving backward from a new row can cross into the table. With 100 table rows,
                // slots[0] at tempRows position 1 and offset -3, tempPosition -3 + 1 = -2, so
                // offset becomes 101 - 2 = 99.
                offset = resultRow.slots[0];
                if (offset < 0) {
                    int i = this.tempRows.findIndex(offset);
                    if (i >= 0) {
                        tempPosition += i;
                        if (tempPosition >= 0) {
                            offset = ((RecordImage) this.tempRows.peekByKey(tempPosition)).keyId;
                        } else {
                            offset = baseRowCount(false) + 1;
                        }
                    } else {
                        boolean flag = true;
                        if (ServerSettings.mode == 1) {
                            offset = this.rowIndex.get(offset + tempPosition);
                            if (offset != -2147483648) {
                                flag = false;
                            }
                        }
                        if (flag) {
                            offset = baseRowCount(false) + 1;
                        }
                    }
                }

                // From a table row the steps are simply added. Reaching 0 or below, for example 3
                // - 5 = -2, puts the cursor before the first row.
                if (offset > 0) {
                    offset += tempPosition;
                    if (offset <= 0) {
                        resetRow(resultRow);
                        return false;
                    }
                }
            }

            // The move reloads rowCount rows starting at the resolved id.
            return moveTo(offset, resultRow, resultRow.rowCount);
        }

        resultRow.currentRow = tempPosition;
        offset = resultRow.slots[resultRow.currentRow];
        return true;
    }

    //加载缓冲区数据
    protected void loadCachedRecords(int columnCount, ResultRow numberRow) throws SQLException {
        if (this.rows.size() > 0)
            for (int i = 0; i < numberRow.validRows; i++) {
                // Held images overlay the rows just read from the file, slot i being record
                // columnCount + i. Starting at 10 with 3 valid rows, rows 10, 11 and 12 are
                // checked.
                RecordImage ri = (RecordImage) this.rows.get(columnCount + i);

                if (ri != null) {
                    System.arraycopy(ri.keyBytes, 0, numberRow.data2, i * numberRow.recordSize,
                            ri.keyBytes.length);

                    numberRow.lengths[i] = ri.keyBytes.length;
                }
            }
    }

    //移动到指定游标
    protected boolean moveTo(int currentPos, FixedRecordBuffer parent, int count) throws SQLException {
        if (currentPos == 0) {
            resetRow(parent);
            return false;
        }

        // Positions past the last new row, or at or below nextTempId, go after-last.
        if ((!tryFetch(currentPos)) || (currentPos <= this.nextTempId)) {
            moveAfterLast(parent);

            return false;
        }

        ResultRow resultRow = (ResultRow) parent;
        if (currentPos> 0) {
            // The file read is clipped at the table's end. With 100 rows, position 98 and count 5,
            // 98 + 5 > 101, so only 3 rows (98 to 100) are read.
            super.moveTo(currentPos, resultRow, currentPos + count > baseRowCount(false) + 1 ? baseRowCount(false) + 1 - currentPos : count);
            if (resultRow.validRows > 0) {
                loadCachedRecords(currentPos, resultRow);

            }

            // Slots still free after the table's end are filled with new rows from tempRows
            // position 0, at most tempRows.size() of them.
            if (count > resultRow.validRows) {
                int i = count - resultRow.validRows;
                if (i > this.tempRows.size()) {
                    i = this.tempRows.size();
                }
                RecordImage ri;
                for (int j = 0; j < i; j++) {
                	ri = (RecordImage) this.tempRows.peekByKey(j);
                	resultRow.slots[resultRow.validRows] = ri.keyId;
                	resultRow.writeRecord(resultRow.validRows, ri.keyBytes);
                	resultRow.validRows += 1;
                }
            }
        } else {
            // A negative id is located in tempRows. In mode 1 a missing one can still be remapped
            // through rowIndex and retried.
            int i = this.tempRows.findIndex(currentPos);
            if (i < 0) {
                if (ServerSettings.mode == 1) {
                    int j = this.rowIndex.get(currentPos);
                    if (j != -2147483648) {
                        return moveTo(j, resultRow, count);
                    }
                }
                moveAfterLast(resultRow);

                return false;
            }

            resultRow.currentRow = 0;
            resultRow.validRows = 0;
            // The buffer is cleared first, then loaded with at most count new rows from position i
            // onward.
            resultRow.clearRows(0, count);

            if (count > this.tempRows.size() - i) {
                count = this.tempRows.size() - i;
            }

            for (int j = 0; j < count; j++) {
                RecordImage ri = (RecordImage) this.tempRows.peekByKey(i + j);
                resultRow.slots[resultRow.validRows] = ri.keyId;
                resultRow.writeRecord(resultRow.validRows, ri.keyBytes);
                resultRow.validRows += 1;
            }

        }

        // True only when at least one row was loaded.
        return resultRow.validRows > 0;
    }
}
