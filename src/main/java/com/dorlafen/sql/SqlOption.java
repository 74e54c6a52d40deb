package com.dorlafen.sql;

class SqlOption extends BaseRecord {

    protected String name;
    protected Boolean enabled;

    protected SqlOption(String name,Boolean enableValue)
    {
        // Record type 2 marks an option record.
        type = 2;
        this.name=name;
        this.enabled=enableValue;
    }

}
