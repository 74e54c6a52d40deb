package com.dorlafen.sql;

class StringFlagRecord extends BaseRecord {

    protected String stringValue;
    protected Boolean boolValue;

    /**
     * Always sets kind 8 and stores both arguments as given.
     */
    protected StringFlagRecord(String type, Boolean length) {
        this.type = 8;
        stringValue = type;
        boolValue = length;
    }
}
