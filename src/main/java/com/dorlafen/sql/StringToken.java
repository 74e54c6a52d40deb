package com.dorlafen.sql;

/**
 * A plain string literal node, kind 184.
 */
class StringToken extends BaseRecord {
    String text;

    protected StringToken(String s) {
        type = 184;
        text = s;
    }
}
