package com.dorlafen.sql;

import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.global.ObjectList;

/**
 * The JDBC call escape {call name(?, ...)} or {? = call name(...)}, statement code 188.
 * returnParameter is the ? that receives the return value, or null; arguments holds the argument
 * markers, or is null when there are none, which gives a count of 0.
 */
class CallStatement extends BaseRecord {
    ParameterRef returnParameter;

    String name;

    ParameterRef[] arguments;

    protected CallStatement(ParameterRef returnParameter, String name,
            ObjectList arguments) {
        type = 188;
        this.returnParameter = returnParameter;
        this.name = name;
        // A null list leaves arguments null, which getColumnCount reports as 0.
        if (arguments != null) {
            // The array is sized to the list, so the count equals the number of markers given.
            this.arguments = new ParameterRef[arguments.size()];
            arguments.copyInto(this.arguments);
        }
    }

    protected int getColumnCount() {
        return (arguments == null) ? 0 : arguments.length;
    }
}
