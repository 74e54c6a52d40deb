package com.dorlafen.sql;

/**
 * Describes a filter expression whose column an index may serve (AbstractTable.getFilterParam).
 */
public class FilterSpec {
}
