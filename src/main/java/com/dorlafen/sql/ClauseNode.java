package com.dorlafen.sql;

/**
 * The plan of a clause whose rows are produced later, held by a DeferredResult.
 */
abstract class ClauseNode extends Plan {
}
