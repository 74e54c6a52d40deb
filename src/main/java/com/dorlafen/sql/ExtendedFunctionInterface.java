package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A set of user functions that SQL statements can call by name.
 */
public interface ExtendedFunctionInterface {

    /**
     * @return the type code of the result of the function
     */
    int getType(String functionName);

    /**
     * @return the type codes the arguments are converted to before the call
     */
    int[] getParameterTypes(String functionName);

    /**
     * The arguments arrive already converted to the types getParameterTypes gives for the same
     * name.
     */
    Object evaluate(String functionName, Object[] arguments) throws SQLException;

    /**
     * @return the size of a result of the function, for results without a fixed size
     */
    int estimateValueSize(String functionName);
}
