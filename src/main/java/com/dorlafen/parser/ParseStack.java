package com.dorlafen.parser;

import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;

/**
 * Skeleton of a table-driven LR parser. Subclasses supply the tables, the tokens and the reduce
 * actions. On a syntax error it shifts an error symbol and then looks for a window of 4 tokens
 * that parses from there.
 */
public abstract class ParseStack {

    /**
     * Get the size of the lookahead buffer.
     * 
     * @return size of the lookahead buffer (&gt;=1)
     */
    private int lookaheadSize() {
        return LOOKAHEAD_SIZE;
    }

    /**
     * Get the array with the production data.
     * 
     * @return the array containing the production data
     */
    protected abstract short[][] getProductions();

    /**
     * Get the array with the action table.
     * 
     * @return the array containing the action table
     */
    protected abstract short[][] getActionTable();

    /**
     * Get the array with the goto table.
     * 
     * @return the array containing the goto table
     */
    protected abstract short[][] getGotoTable();

    /**
     * Get the start state in the action table.
     * 
     * @return the state number for the start state
     */
    protected abstract int getStartState();

    /**
     * Get the accept production number.
     * 
     * @return the accept production number
     */
    protected abstract int getAcceptProduction();

    /**
     * Get the symbol number for the end symbol.
     * 
     * @return the end symbol number
     */
    protected abstract int getEndSymbol();

    /**
     * Get the symbol number that is shifted when recovering from an error.
     * 
     * @return the error recovery symbol number
     */
    protected abstract int getInputSymbol();

    /**
     * Make parser exit parse loop
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Looks up the action.
     * 
     * If the number of cells is big enough (20), it searches the table with a
     * binary search. The entry in the table consists of pairs of symbol number
     * and state number to shift to (positive), reduce by (negative) or error
     * (0). The row is ended by either the default reduction (symbol number of
     * -1) or the error action.
     * 
     * @param state
     *            the current state
     * @param read
     *            the input symbol
     * @return the next action &gt; 0 shift to state-1; &lt; 0 reduce by
     *         rule-(-return value)
     */
    private final short lookupAction(int state, int read) {
        // Rows are (symbol, action) pairs. The loop's own i++ together with the one in the body
        // steps through them two at a time. A symbol of -1 matches any input, so the default pair
        // must come last. An action of 5 shifts to state 4, and -3 reduces by production 2.
        short[] row = actionTable[state];

        if (row.length < 20) {
            for (int i = 0; i < row.length; i++) {
                short sym = row[i++];
                if (sym == read || sym == -1) {
                    return row[i];
                }
            }
            return 0; /* error */
        } else {
            /*
             * do a binary search
             */
            int from = 0;
            // The binary search needs the symbols sorted ascending and leaves out the final
            // default pair. With a 24-short row it searches pairs 0..10, and row[23] is the
            // fallback action.
            int to = (row.length - 1) / 2 - 1; /* default entry doesn't count */
            while (from <= to) {
                int index = (from + to) / 2;
                if (read == row[index * 2]) {
                    return row[index * 2 + 1];
                }
                if (read > row[index * 2]) {
                    from = index + 1;
                } else {
                    to = index - 1;
                }
            }
            return row[row.length - 1]; /* default reduce or error */
        }
    }

    /**
     * Looks up the goto table.
     * 
     * The table is searched linear. The entry in the table consists of pairs
     * of symbol number and state number to goto.
     * 
     * @param state
     *            the current state
     * @param symbol
     *            the non-terminal we want to goto
     * @return the next state &gt;= 0, or -1 if table contains default entry
     */
    private final short lookupGoto(int state, int symbol) {
        // A null row or a -1 symbol yields -1, the default goto.
        short[] row = gotoTable[state];
        if (row == null) {
            return -1; /* empty row, the default case */
        }
        for (int i = 0; i < row.length; i++) {
            short sym = row[i++];
            if (sym == symbol || sym == -1) {
                return row[i];
            }
        }
        return -1; /* default */
    }

    private ObjectStack stack = new ObjectStack();
    private static final int LOOKAHEAD_SIZE = 4;
    private boolean stopped = false;

    private short[][] productions;    
    private short[][] actionTable;    
    private short[][] gotoTable;

    private ParseResult[] window;
    private int windowIndex;
    private int stackDepth;
    private ParseResult currentToken;

    protected void beforeParse() throws Exception {
    }

    protected abstract void initialize() throws Exception;

    public abstract ParseResult nextToken() throws Exception;

    /**
     * @param message
     *            the error message.
     * @param context
     *            the a context object, usually a node
     * @exception SQLException
     *                thrown always.
     */
    protected void syntaxError(String message, Object context) throws Exception {
        // Stops the parse loop before it reports, and always ends by throwing. If the context is a
        // ParseResult, the message is replaced by its String value and start position, or failing
        // that by its start position.
        stop();
        logError(message, context);
        if ((context instanceof ParseResult) && ((ParseResult) context).value != null && ((ParseResult) context).value instanceof String) {
            message = " Stopped parse at " + ((ParseResult) context).value + " (character " + ((ParseResult) context).start + ")(id" + ((ParseResult) context).symbolId + ")";
        } else if ((context instanceof ParseResult) && ((ParseResult) context).start != -1) {
            message = " Stopped parse at character " + ((ParseResult) context).start + "(id" + ((ParseResult) context).symbolId + ")";
        }
        throw SQLState.SQLException("Syntax error: " + message, 172032);
    }

    /**
     * Log the syntax error.
     * 
     * @param message
     *            the error message.
     * @param context
     *            the a context object, usually a node
     */

    protected void logError(String message, Object context) {
    }

    public void reportSyntaxError(ParseResult location) {
        logError("Syntax error", location);
    }

    /**
     * A syntax error has occurred and the parser decides to give up. The
     * default implementation throws an exception immediately.
     * 
     * This method is called after the method reportSyntaxError has been called.
     * 
     * @param location
     *            the location of the error
     */
    protected void abortParse(ParseResult location) throws Exception {
        syntaxError("Can't continue parse.", location);
    }

    /**
     * Parse the input. The method goes through the parse table until it reaches
     * an accept or an error.
     * 
     * @exception Exception
     *                thrown when accept was false (a syntax error occurred).
     * @return the product associated with the start symbol of the goal
     */
    public ParseResult parse() throws Exception {
        ParseResult dollarDollar = null;

        this.productions = getProductions();
        this.actionTable = getActionTable();
        this.gotoTable = getGotoTable();

        initialize();
        beforeParse();

        /*
         * Read the first token.
         */
        currentToken = nextToken();

        /*
         * Start with only the start state on the stack.
         */
        stack.clear();
        // A base entry holding the start state. stackDepth counts only the entries above it, which
        // is why it starts at 0.
        stack.push(new ParseResult(0, getStartState()));

        /*
         * Loop until the accept state or an error is reached
         */
        stackDepth = 0;
        stopped = false;
        while (!stopped) {

            /*
             * look up the shift/reduce/error action
             */
            short act = lookupAction(((ParseResult) stack.peek()).state, currentToken.symbolId);

            /*
             * shift
             */
            if (act > 0) {
                // The target state is stored in the token itself, so the stack holds states and
                // values together.
                currentToken.state = (act - 1);
                stackDepth++;
                stack.push(currentToken);

                /*
                 * get the next token.
                 */
                currentToken = nextToken();
            }

            /*
             * = reduce
             */
            else if (act < 0) {
                /*
                 * perform the action for the reduce.
                 */
                dollarDollar = reduce(-act - 1, this, stack, stackDepth);
                /*
                 * replace the children of the reduction with their product.
                 */
                short prod = productions[-act - 1][0];
                // A production row is [left-hand symbol, right-hand length], and that length is
                // how many entries get popped.
                short redsize = productions[-act - 1][1];

                for (int i = 0; i < redsize; i++) {
                    stack.pop();
                    stackDepth--;
                }
                /*
                 * GOTO next state.
                 */
                short gotostate = lookupGoto(((ParseResult) stack.peek()).state, prod);
                // The goto is taken from the state exposed after popping, not from the state that
                // was reduced.
                dollarDollar.state = gotostate;
                stack.push(dollarDollar);
                stackDepth++;
            }

            /*
             * error, there was an unexpected token.
             */
            else if (act == 0) {
                // The error is always reported first. abortParse throws by default; stop() ends
                // the loop if an override returns instead.
                reportSyntaxError(currentToken);

                if (tryRecover()) {
                    dollarDollar = (ParseResult) stack.peek();
                } else {
                    abortParse(currentToken);
                    stop();
                }
            }
        }

        // The loop has no accept branch and ends only through stop(). It returns the last
        // reduction product, or after recovery the top of the stack.
        return dollarDollar;
    }

    /**
     * Reduce by rule <CODE>num</CODE>.
     * 
     * @param num
     *            the rule number to reduce by
     * @param parser
     *            the parser calling this method
     * @param stack
     *            the parse stack
     * @param depth
     *            depth from base of stack
     * @exception Exception
     *                thrown for any error
     * @return the product of the reduction
     */
      protected abstract ParseResult reduce(int num, ParseStack parser,
            ObjectStack stack, int depth) throws Exception;

    /**
     * Try to recover from a syntax error.
     * 
     * @return {@code true} if we could recover from the error, {@code false}
     *         otherwise
     */
    private boolean tryRecover() throws Exception {
        // Recovery has three steps. First, pop down to a state that can shift the error symbol.
        // Next, drop leading tokens until the 4-token window parses from there. Finally, replay
        // the window on the real stack.
        if (!findRecoveryState()) {
            // Can't recover from the syntax error. Return false.
            return false;
        }

        fillWindow();

        while (!simulateParse()) {
            // With the end symbol at the front there is nothing left to drop.
            if (window[0].symbolId == getEndSymbol()) {
                // We're out of tokens and can't recover.
                return false;
            }

            shiftWindow();
        }

        // We're ready to continue parsing after an error.
        parseLoop();
        return true;
    }

    /**
     * Return true if the top-most state can shift on the symbol returned by
     * getInputSymbol().
     */
    protected boolean canShift() {
        return lookupAction(((ParseResult) stack.peek()).state, getInputSymbol()) > 0;
    }

    private boolean findRecoveryState() {
        // endPos is taken before popping, so the error symbol spans from the last popped entry's
        // start to the original top's end.
        long endPos = ((ParseResult) stack.peek()).end;
        long startPos = ((ParseResult) stack.peek()).start;

        // Remove states from the stack until one that can
        // shift is found.
        while (!canShift()) {
            startPos = ((ParseResult) stack.pop()).start;
            stackDepth--;

            // If the stack empties, even the base state could not shift the error symbol.
            if (stack.isEmpty()) {
                // Could not find a suitable recovery state.
                return false;
            }
        }

        // Shift the error token.
        short act = lookupAction(((ParseResult) stack.peek()).state, getInputSymbol());

        ParseResult errorSymbol = new ParseResult(getInputSymbol(), startPos, endPos);
        errorSymbol.state = (act - 1);
        stack.push(errorSymbol);
        stackDepth++;
        return true;
    }

    private void fillWindow() throws Exception {
        // Consumes 4 tokens. Afterwards currentToken is the token that follows the window.
        window = new ParseResult[lookaheadSize()];

        for (int i = 0; i < lookaheadSize(); i++) {
            window[i] = currentToken;
            currentToken = nextToken();
        }
        windowIndex = 0;
    }

    private ParseResult currentWindowToken() {
        return window[windowIndex];
    }

    /**
     * Advance the window. Returns true if there is another token in the window.
     */
    private boolean advanceWindow() {
        // Returns false once all 4 window tokens have been consumed.
        windowIndex++;
        return windowIndex < lookaheadSize();
    }

    /**
     * Drop the first token of the window and fill the last position in the
     * window with the next token.
     */
    protected void shiftWindow() throws Exception {
        // Drops the first window token. The token that followed the window becomes the last one
        // in it, and currentToken is again the token after the window, as fillWindow leaves it.
        for (int i = 1; i < lookaheadSize(); i++) {
            window[i - 1] = window[i];
        }
        window[lookaheadSize() - 1] = currentToken;
        currentToken = nextToken();
        windowIndex = 0;
    }

    private boolean simulateParse() throws Exception {
        // The simulation runs on a ParseCursor, so the real stack is left untouched and no reduce
        // actions run. It succeeds when the whole window shifts or the accept production is
        // reached.
        ParseCursor simulate = new ParseCursor(stack);
        while (true) {
            short action = lookupAction(simulate.peek(), currentWindowToken().symbolId);

            if (action == 0) {
                // Syntax error
                return false;
            }
            if (action > 0) {
                // Shift
                simulate.push(action - 1);

                if (!advanceWindow()) {
                    // We've successfully shifted the entire
                    // window.
                    return true;
                }
                continue;
            }

            // Reduce

            if (-action - 1 == getAcceptProduction()) {
                // Reduced to accept rule, this is a successful
                // parse.
                return true;
            }

            // Replace the children of the reduction with their
            // product.
            short prod = productions[-action - 1][0];
            short redsize = productions[-action - 1][1];

            for (int i = 0; i < redsize; i++) {
                simulate.pop();
            }

            int top = simulate.peek();
            short gotostate = lookupGoto(top, prod);

            simulate.push(gotostate);
        }
    }

    // Parses the tokens of the window on the real stack after a
    // successful simulation.
    private void parseLoop() throws Exception {
        ParseResult dollarDollar = null;

        // Replays the window from its first token, this time running the reduce actions for real.
        windowIndex = 0;

        while (!stopped) {
            short act = lookupAction(((ParseResult) stack.peek()).state, currentWindowToken().symbolId);

            if (act > 0) {
                currentWindowToken().state = (act - 1);
                stack.push(currentWindowToken());
                stackDepth++;

                if (!advanceWindow()) {
                    // Once the window is used up, parse() resumes with currentToken, which
                    // fillWindow or shiftWindow already set to the token after the window.
                    // We've successfully shifted the window. Return.
                    return;
                }
            } else if (act < 0) {
                dollarDollar = reduce(-act - 1, this, stack, stackDepth);

                short prod = productions[-act - 1][0];
                short redsize = productions[-act - 1][1];

                for (int i = 0; i < redsize; i++) {
                    stack.pop();
                    stackDepth--;
                }
                short gotostate = lookupGoto(((ParseResult) stack.peek()).state, prod);

                dollarDollar.state = gotostate;
                stack.push(dollarDollar);
                stackDepth++;
            } else if (act == 0) {
                // dollarDollar may still be null here. syntaxError then keeps the generic message.
                syntaxError("Syntax error", dollarDollar);
                return;
            }
        }
    }
}
