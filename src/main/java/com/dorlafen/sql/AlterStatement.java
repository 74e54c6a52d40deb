package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * Statement record of kind ALTER holding its options and session map.
 */
class AlterStatement extends BaseRecord {
    protected ColumnRef options;
    protected com.dorlafen.global.CompactHashMap session;

    protected AlterStatement(ColumnRef opts, com.dorlafen.global.CompactHashMap session) {
        super();
        type=SymbolID.ALTER;
        options = opts;
        this.session = session;
    }

}
