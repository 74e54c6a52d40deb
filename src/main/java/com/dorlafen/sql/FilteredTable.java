package com.dorlafen.sql;

import com.dorlafen.util.ByteArrayList;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.sql.common.ColumnRef;

import java.sql.SQLException;

/**
 * A record table that consults a pending-request filter while one is set and active, and returns
 * to listening on its base table when reset.
 */
public class FilteredTable extends RecordTable {
	private RequestPool filter;

	public FilteredTable(Transaction tran, String name, ColumnRef f, int delete, ConnectionSettings ds) {
		super(tran, name, f, delete, ds);
	}

	public void setStore(AbstractTable t) {
		super.setStore(t);
		((TableBase) t).addListener(this);
	}

	protected void setFilter(RequestPool queue) {
		filter = queue;
	}

	/**
	 * Returns the number of records, taken from the filter while one is set.
	 */
	protected int countBaseRecords(boolean ignored) throws SQLException {
		// While a filter is set, the count comes from the filter's getTimeout value and not from
		// the base table.
		if (filter == null)
			return super.countBaseRecords(ignored);
		else
			return filter.getTimeout();
	}

	protected boolean isEmpty() {
		boolean baseEmpty = super.isEmpty();
		// The table is empty only when the base is empty and there is no filter or the filter is
		// idle.
		return baseEmpty && (filter == null || filter.isIdle());
	}

	/**
	 * Drops ids the filter already knows, adds matching pending records of the filter, then delegates to the base.
	 */
	protected FieldDescriptor applyDeltas(FieldDescriptor colnames, ParamHolder params, Bits output, int command, String msgStub) throws SQLException {
		// Ids that the filter has seen or holds a request for are dropped from the list. The
		// descriptor is rebuilt only when something was dropped or added, otherwise the original
		// list is kept.
		if (filter != null && !filter.isIdle()) {
			boolean motionOnly = true;
			ByteArrayList newIDs = new ByteArrayList(colnames.size());
			colnames.reset();
			while (colnames.hasNext()) {
				byte[] otid = colnames.getRawBytes();
				if (filter.hasSeen(otid)) {
					motionOnly = false;
				} else if (((RecordEntry) filter.requestsById.get(otid)) != null) {
					motionOnly = false;
				} else {
					newIDs.add(otid);
				}
			}

			// collect any new deltas
			for (int x = 0; x < filter.activeRequests.size();) {
				RecordEntry obj = (RecordEntry) filter.activeRequests.get(x);
				// The index is advanced before the body runs, so nothing inside it changes which
				// entry comes next.
				x++;
				if (!TableBase.isNull(obj.prefix)) {
					bindRecord(params, obj);
					// A pending record is added only when its bound values make the output
					// condition true.
					if (ExprFactory.isTrue(output, 32, msgStub)) {
						motionOnly = false;
						newIDs.add(obj.key);
					}
				}
			}
			if (!motionOnly) {
				colnames = new ByteListDescriptor(colnames.name, newIDs, colnames.type);
			}
		}
		FieldDescriptor results = super.applyDeltas(colnames, params, output, command, msgStub);
		return results;
	}

	/**
	 * Replaces values with those held by the filter and removes records the filter has already seen.
	 *
	 * @param params the rows to refresh
	 * @throws SQLException
	 */
	protected void refreshValues(ParamHolder params) throws SQLException {
		if (filter != null && !filter.isIdle()) {
			boolean purge[] = null;
			for (int x = 0; x < params.validRows; x++) {
				// check for updates in the filter queue
				RecordEntry obj = (RecordEntry) filter.requestsById.get(params.bytes[x]);
				if (obj != null) {
					params.setValue(x, obj.prefix);
				}
				// mark records already seen by the filter for removal
				if (filter.hasSeen(params.bytes[x])) {
					if (purge == null)
						purge = new boolean[params.validRows];
					purge[x] = true;
				}
			}

			// clear out any values which have been previously seen
			if (purge != null) {
				// Kept rows are compacted in place, keeping their order, and count is then cut to
				// the number kept.
				int cnt = 0;
				for (int x = 0; x < params.validRows; x++) {
					if (!purge[x]) {
						if (cnt != x) {
							params.setValue(cnt, params.fixedData[x]);
						}
						cnt++;
					}
				}
				params.validRows = cnt;
			}
		}
		super.refreshValues(params);
	}

	/**
	 * Finds a record, using the values held by the filter when it has them.
	 *
	 * @param tid id of the record to find
	 * @return the record bytes
	 */
	public byte[] findRecord(byte[] tid, byte[] buff) throws SQLException {
		if (filter != null && !filter.isIdle()) {
			// check if the record is in our filter queue
			RecordEntry obj;
			// A pending request in the filter takes precedence over the stored bytes; a copy of its
			// row is passed on as the buffer.
			if ((obj = (RecordEntry) filter.requestsById.get(tid)) != null) {
				buff = ArrayUtil.copy(obj.prefix);
			}
		}
		return super.findRecord(tid, buff);
	}

	protected void onReset() {
		super.onReset();
		if (filter != null) {
			// The filter is detached before the table listens on the base table again; a failure
			// to re-attach is ignored.
			filter.removeRequest(this);
			filter = null;
			try {
				// listen to the base table again
				getEngine().addListener(this);
			} catch (SQLException whocares) {
				;
			}

		}
	}

	public void reset() throws SQLException {
		super.reset();
		if (filter != null) {
			filter.removeRequest(this);
			filter = null;
			try {
				// listen to the base table again
				getEngine().addListener(this);
			} catch (SQLException whocares) {
				;
			}

		}
	}

}
