package com.dorlafen.global;

/**
 * string append interface
 */
public interface StringAppender {

    /**
     * Appends a text form to the given buffer and returns a StringBuffer, which allows chained
     * calls.
     */
    StringBuffer appendTo(StringBuffer buffer);

}
