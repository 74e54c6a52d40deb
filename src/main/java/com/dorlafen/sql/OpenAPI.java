package com.dorlafen.sql;

/**
 * Base of the static entry points the drivers offer to applications (e.g. dbf.OpenAPI).
 */
public class OpenAPI {
}
