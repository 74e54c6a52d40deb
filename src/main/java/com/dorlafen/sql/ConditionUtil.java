package com.dorlafen.sql;

/**
 * Helpers of index selection (AbstractTable): the table a condition refers to, and the join of two
 * row sets found through indexes.
 */
final class ConditionUtil {

    private ConditionUtil() {
    }

    /**
     * The table id that a condition's table ids come down to, or one of the composite codes.
     */
    static int opOf(int[] tableIds) {
        throw new UnsupportedOperationException("step 8: index selection for conditions");
    }

    /**
     * Combines two row sets of the same table under the link type of the condition chain.
     */
    static FieldDescriptor join(String name, int linkType, FieldDescriptor first, FieldDescriptor second) {
        throw new UnsupportedOperationException("step 8: joining index row sets");
    }
}
