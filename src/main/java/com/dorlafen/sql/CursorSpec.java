package com.dorlafen.sql;

/**
 * Describes the rows a table cursor is asked to open (see Record.openCursor).
 */
public class CursorSpec {
}
