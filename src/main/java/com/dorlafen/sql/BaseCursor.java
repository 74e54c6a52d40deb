package com.dorlafen.sql;

/**
 * Base type for cursor plans; it adds no members.
 */
abstract class BaseCursor extends Plan {

}
