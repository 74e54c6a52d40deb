package com.dorlafen.sql.dbf;

/**
 * Marks an index whose descending keys are kept in descending order in the tree, so key
 * comparisons are reversed during a search instead of sorting the collected record numbers.
 */
interface DescendingKeyIndex {
}
