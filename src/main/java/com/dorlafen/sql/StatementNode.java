package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

/**
 * Holds an ObjectList with an initial capacity of 10 alongside a separate int size that nothing in
 * this class keeps in step with the list.
 */
class StatementNode {

    ObjectList   buffer = new ObjectList(10);
    int          size;

}
