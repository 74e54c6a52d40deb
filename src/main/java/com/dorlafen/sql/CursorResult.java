package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Manages a set of records using a local ResultSet.
 */
public class CursorResult extends ResultSetTable {
	/**
	 * Only the constructor that takes a TimedTable sets cursorHolder, and only the one that takes
	 * a ResultSetData sets resources.
	 */
	private TimedTable cursorHolder;
	private ResultSet resultSet;
	private StatementImpl resources;

	public CursorResult(ColumnRef f, ObjectList colNames, com.dorlafen.sql.common.ResultSetData values, StatementImpl resources,
				ConnectionSettings ds, String context) throws SQLException {
		super(f.getName(), ds);
		setQualifier(f.getQualifier());

		// turn the value headers into ColumnDefs
		Object[] valueHeads = values.getColumnHeaders();
		// When names are given they replace the column names by position, so colNames must not be
		// longer than the header array.
		if(colNames != null) {
			for(int i = 0; i < colNames.size(); i ++) {
				com.dorlafen.sql.common.ColumnDef cv = ColumnMetaData.toColumn(valueHeads[i], context);
				cv.setName((String)colNames.get(i));
				valueHeads[i] = cv;
			}
		}
		super.loadColumns(valueHeads, true, context);
		this.resultSet = values;
		this.resources = resources;
	}

	protected CursorResult(ColumnRef f, TimedTable results, ConnectionSettings ds, String context)
		throws SQLException {
		super(f.getName(), ds);
		setQualifier(f.getQualifier());
		this.cursorHolder = results;
		// A clone of the handle is read, so the cursor does not change the state of the shared
		// handle.
		com.dorlafen.sql.common.ResultSetData v = (com.dorlafen.sql.common.ResultSetData) ((com.dorlafen.sql.common.ResultSetData)results.getHandle()).clone();
		super.loadColumns(v.getColumnHeaders(), true, context);
		this.resultSet = v;
	}

	/**
	 * Takes the current rows of the view, before the first of them, so that every run of a
	 * statement of the connection reads them anew.
	 */
	protected void reload(AbstractConnection conn) throws SQLException {
		cursorHolder.refresh(conn);
		resultSet = (ResultSet) ((com.dorlafen.sql.common.ResultSetData) cursorHolder.getHandle()).clone();
		moveBeforeFirst();
	}

	protected ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	/**
	 * Releases the holder, the result set and the statement in that order. Each field is set to
	 * null in a finally block, so a second close does nothing. Close errors from the result set
	 * and the statement are swallowed, but an error from the holder's release is thrown.
	 */
	protected void close(int placementUid) throws SQLException {
		super.close(placementUid);
		if (cursorHolder != null) {
			try {
				cursorHolder.releaseLock(6, 0);
			} finally {
				cursorHolder = null;
			}
		}
		if (resultSet != null) {
			try {
				resultSet.close();
			}catch(SQLException whocares) {
			} finally {
				resultSet = null;
			}
		}

		if (resources != null) {
			try {
				resources.close();
			} catch (SQLException whocares) {
			} finally {
				resources = null;
			}
		}
	}
}
