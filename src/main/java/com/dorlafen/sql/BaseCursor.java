package com.dorlafen.sql;

import com.dorlafen.global.IntList;

/**
 * Base type for cursor plans.
 */
abstract class BaseCursor extends Plan {
    /**
     * The int list the plan is built with (CachedResult, DeferredResult).
     */
    protected IntList dataSpan;
}
