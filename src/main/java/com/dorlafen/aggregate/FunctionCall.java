package com.dorlafen.aggregate;

import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ExtendedFunctionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Binds a function name and its argument expressions to the function set that evaluates them. The
 * result type and parameter types are looked up once, here in the constructor.
 */
public final class FunctionCall implements Constant, Serializable {

    private int type;
    private int[] parameterTypes;

    public Object[] getArguments() {
        return arguments;
    }

    private ExtendedFunctionInterface functions = null;

    private String functionName = null;
    private Object[] arguments = null;

    public int[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * The arguments are converted according to the function's parameter types
     * before they are passed to the function.
     */
    protected FunctionCall(ExtendedFunctionInterface functions, String functionName, Object[] arguments) {
        this.functions = functions;
        this.functionName = functionName;
        this.arguments = arguments;
        // Both lookups go through the function set given at construction, so that set must already
        // know functionName.
        this.type = functions.getType(functionName);
        this.parameterTypes = functions.getParameterTypes(functionName);
    }

    public Object clone() {
        // The argument expressions are copied through ExprFactory.cloneAll, while the function set
        // is shared. The type lookups run again in the constructor.
        return new FunctionCall(functions, functionName, ExprFactory.cloneAll(arguments));
    }

    public String toString() {
        return appendCall(new StringBuffer(), functionName, arguments, false).toString();
    }

    public int hashCode() {
        return appendCall(new StringBuffer(), functionName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT), arguments, true).toString().hashCode();
    }

    public StringBuffer appendTo(StringBuffer sb) {
        return appendCall(sb, functionName, arguments, true);
    }

    /**
     * Append a call to the named function to a StringBuffer.
     * 
     * @param sb
     *            StringBuffer on which to append the function call.
     * @param funcName
     *            the name of the function that will be called.
     * @param funcArgs
     *            the expressions/values that will be the arguments.
     * @param toCanonicalString
     *            if <code>true</code> the canonical form of the expressions
     *            is appended.
     */
    protected final static StringBuffer appendCall(StringBuffer sb, String funcName, Object[] funcArgs, boolean toCanonicalString) {
        sb.append(funcName);
        sb.append('(');
        if (funcArgs != null) {
            if (toCanonicalString)
                ExprFactory.appendCanonical(sb, funcArgs, 0, funcArgs.length);
            else
                ExprFactory.appendPlain(sb, funcArgs, 0, funcArgs.length);
        }
        sb.append(')');
        return sb;
    }

    public boolean equals(Object obj) {
        // Aliases are unwrapped, so a call compares equal to the same call under an alias.
        while (obj instanceof AliasedExpression) {
            obj = ((AliasedExpression) obj).getInner();
        }
        if (obj instanceof FunctionCall) {
            FunctionCall other = (FunctionCall) obj;
            // Function names match without regard to case, and the arguments are compared element
            // by element.
            return (functionName.equalsIgnoreCase(other.functionName)) &&
                    ValueConverter.arraysEqual(arguments, other.arguments);
        }
        return false;
    }

    public Object getValue(int want, String collationName) throws SQLException {

        final Object[] svArguments;

        if (arguments == null) {
            svArguments = null;
        } else if (parameterTypes == null) {
            svArguments = ExprFactory.evaluateAll(arguments, want, collationName);
        } else {
            // Each argument position is converted on its own. If parameterTypes is {t, 0} and
            // there are three arguments, only the first is evaluated as type t. The other two are
            // evaluated plainly, because a 0 entry and positions past the array both mean "no
            // conversion".
            svArguments = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                if ((i < parameterTypes.length)
                        && (parameterTypes[i] != 0)) {
                    svArguments[i] = ExprFactory.evaluateAs(parameterTypes[i], arguments[i], want, collationName);
                } else {
                    svArguments[i] = ExprFactory.evaluate(arguments[i], want, collationName);
                }
            }
        }

        return functions.evaluate(functionName, svArguments);
    }

    public int getDisplaySize(int wantWidth) throws SQLException {
        // A positive fixed size for the result type is returned directly. Otherwise the function
        // set supplies the estimate.
        int esitmatedSize = ExprFactory.fixedSizeOf(getSqlType());
        if (esitmatedSize > 0)
            return esitmatedSize;
        return functions.estimateValueSize(functionName);
    }

    public int getSqlType() {
        return type;
    }

    /**
     * Writes the function name and the arguments to the stream.
     * 
     * @param out
     *            object output stream
     * 
     * @exception IOException
     *                error writing out
     */
    private void writeState(ObjectOutputStream out) throws IOException {

        // Write out the name
        out.writeObject(functionName);

        // Write out the parameters.
        int argLength = arguments == null ? 0 : arguments.length;
        // The count goes first so readState knows how many objects follow. A null argument array
        // is written as a count of 0.
        out.writeInt(argLength);

        for (int ix = 0; ix < argLength; ix++) {
            if (arguments[ix] == null)
                out.writeObject(null);
            else if (arguments[ix] instanceof Serializable)
                out.writeObject(arguments[ix]);
            else
                out.writeObject(arguments[ix].toString());
        }
    }


    /**
     * Reads the function name and the arguments from the stream.
     * 
     * @param in
     *            object input stream
     * @exception IOException
     *                error reading from the in-stream
     * @exception ClassNotFoundException
     *                class serializable not found
     */
    private void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // read in the name
        functionName = (String) in.readObject();

        // read in the parameters
        int argLength = in.readInt();
        // A count of 0 leaves arguments unset, so an empty array comes back as null.
        if (argLength > 0) {
            arguments = new Object[argLength];

            for (int ix = 0; ix < argLength; ix++)
                arguments[ix] = in.readObject();
        }
    }

}
