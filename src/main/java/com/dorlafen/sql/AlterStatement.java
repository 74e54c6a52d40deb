package com.dorlafen.sql;

import com.dorlafen.sql.common.AlterOptions;

/**
 * Statement record of kind ALTER holding its options and session map.
 */
class AlterStatement extends BaseRecord {
    protected AlterOptions options;
    protected com.dorlafen.global.CompactHashMap session;

    protected AlterStatement(AlterOptions opts, com.dorlafen.global.CompactHashMap session) {
        super();
        kind=SymbolID.ALTER;
        options = opts;
        this.session = session;
    }

}
