package com.dorlafen.sql;

/**
 * Record carrying a text message, tagged with record type 182.
 */
class MessageException extends BaseRecord {

    String message;

    protected MessageException(String message) {
        this.type = 182;
        this.message = message;
    }
}
