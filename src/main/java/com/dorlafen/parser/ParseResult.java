package com.dorlafen.parser;

/**
 * One grammar symbol on the parse stack: either a scanned token or the product of a reduction. A
 * start, end or state of -1 means unknown, and type is 0 unless a constructor sets it.
 */
public final class ParseResult {
    public long start = -1L;    // Start position in character stream of token
    public long end = -1L;  // End position of token
    public Object value = null; // Value carried by this symbol
    public int state = -1;      // Parse state associated with this token
    public int symbolId;    // Symbol number for this symbol
    public int type;    // Token subtype (an operator, join or type code), or a flag a reduction sets

    public ParseResult(int n) {
        symbolId = n;
    }

    public ParseResult(int n, int state) {
        symbolId = n;
        this.state = state;
    }

    public ParseResult(int n, long start, long end) {
        symbolId = n;
        this.start = start;
        this.end = end;
    }

    public ParseResult(int n, Object value) {
        symbolId = n;
        this.value = value;
    }

    public ParseResult(int n, long start, long end, Object o) {
        symbolId = n;
        this.start = start;
        this.end = end;
        value = o;
    }

    public ParseResult(int n, Object o, int type) {
        this.symbolId = n;
        this.value = o;
        this.type = type;
    }

    public ParseResult(int n, long start, long end, Object value, int type) {
        this.symbolId = n;
        this.start = start;
        this.end = end;
        this.value = value;
        this.type = type;
    }

}
