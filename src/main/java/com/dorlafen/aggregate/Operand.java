/*
 * Lets printers ask a node's precedence and whether it holds parameters.
 */
package com.dorlafen.aggregate;

public interface Operand {
    int getPrecedence();

    boolean hasParameter();
}
