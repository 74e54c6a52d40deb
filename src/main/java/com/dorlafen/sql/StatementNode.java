package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

/**
 * The result of parsing one SQL text: its statements in order (buffer), and size, the number of
 * '?' parameters in the text, which named parameters added later continue from.
 */
class StatementNode {

    ObjectList   buffer = new ObjectList(10);
    int          size;

}
