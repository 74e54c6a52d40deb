/*
 * Turns SQL text into the numbered terminals the parser reads, in two passes over text that
 * setInput reads whole. scan walks the characters once and builds Raw tokens: words, literals,
 * operators, comments, '?' markers and JDBC escapes. classify then cuts that list at ';' into
 * statements, and for each one statement() resets the per-statement fields (seg, depth, the
 * BETWEEN and CASE stacks, the statement-kind flags) and hands every WORD to word(). word()
 * chooses between hard keyword, multi-word token, type, soft keyword and NAME, partly by looking
 * back at tokens already emitted through last(). Every terminal goes through emit into the tokens
 * list, which getToken serves by index, so setInput must run before getToken and
 * getParameterCount, and a later setInput replaces the earlier result.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.parser.ParseResult;

import java.io.IOException;
import java.io.Reader;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splits SQL text into the terminals of the grammar in src/main/cup/sql.cup, numbered as in
 * SymbolID. The whole text is read at once by setInput. Each statement ends with a SEMICOLON
 * whose start and end span the statement's text; a text of one statement without ';' gets one
 * with end -1 (its text is then the whole text), and getToken keeps returning EOF past the last
 * token. A text made only of comments is one
 * COMMENT4SQL statement. Each '?' carries a ParameterRef numbered from 0 in order of
 * appearance; the SQL_Type_* tokens carry their java.sql.Types code as tag and as value (CREATE
 * SEQUENCE ... AS type reads the value), other keywords their text.
 *
 * Soft keywords, which the grammar needs only in some statements or positions, come out as
 * keywords only there and as NAME elsewhere, so that they do not block column names: type names
 * only in CREATE/ALTER TABLE, DECLARE and the sequence statements, the sequence options only in
 * CREATE/ALTER SEQUENCE, the transaction words only in SET/START TRANSACTION, function-like words
 * such as DATE or CAST only before "(", and so on (see softKeyword).
 *
 * The grammar has no CASE: CASE WHEN c1 THEN v1 ... [ELSE e] END comes out as the tokens of the
 * function call CASE(c1, v1, ..., e).
 */
class Lexer {

    /** Dialect: 0 SQL, 1 SQL expressions of index definitions, 2 dBase/xBase expressions. */
    public int cType;

    /**
     * The whole input. Every start and end offset in Raw and ParseResult indexes into it, and
     * getToken uses its length as the position of EOF.
     */
    private String text;
    /**
     * Output of the second pass. setInput clears it and emit appends to it; last() reads back from
     * its tail.
     */
    private final ArrayList<ParseResult> tokens = new ArrayList<ParseResult>();
    /**
     * Count of '?' markers seen so far. It is reset only by setInput, not per statement, so in "a
     * = ?; b = ?" the markers get ParameterRef 0 and 1.
     */
    private int markers;

    // Kinds of the raw tokens that the first pass finds.
    private static final int WORD = 0;
    /**
     * Raw text inside "..." or `...` (and [...] outside dBase); becomes a NAME whose value has the
     * quotes removed.
     */
    private static final int QUOTED = 1;
    /**
     * A literal string; becomes STRING valued with its content, with doubled quotes already
     * collapsed.
     */
    private static final int STR = 2;
    /**
     * A number. value is an Integer or Long for exact integers and null otherwise, which decides
     * INTEGER_VALUE versus FLOAT_VALUE.
     */
    private static final int NUM = 3;
    private static final int OP = 4;
    /**
     * A '?' parameter marker, numbered only during classification.
     */
    private static final int PARAM = 5;
    /**
     * A file path such as one starting with a drive letter and ":\" or with "\\", kept as one
     * token up to whitespace or one of , ; ( ).
     */
    private static final int UNC = 6;
    /**
     * A value already computed by the scanner, from a JDBC date, time, escape or v escape or a
     * dBase .T./.F.
     */
    private static final int CONST = 7;
    /**
     * A ';'. classify uses these only to split statements; they never reach statement().
     */
    private static final int SEMI = 8;
    /**
     * Kept as raw tokens so that classify can turn a text made only of comments into a COMMENT4SQL
     * statement; inside a statement they are dropped.
     */
    private static final int COMMENT = 9;
    /**
     * An unusable character or unterminated literal; statement() emits it as the error terminal so
     * parsing fails at its position.
     */
    private static final int BAD = 10;

    /** A raw token: a word, literal or operator, not yet told apart as keyword or name. */
    private static final class Raw {
        /**
         * One of the kind constants above; it selects the branch taken in statement().
         */
        int kind;
        int start;
        int end;
        String text;
        /**
         * Parsed value, set for STR, QUOTED, NUM and CONST only.
         */
        Object value;
        /**
         * Terminal of an OP token; the other kinds get theirs during classification.
         */
        int id;
        /**
         * Extra subkind sent with the terminal, such as which comparison or bitwise operator an OP
         * is.
         */
        int tag;

        Raw(int kind, int start, int end, String text) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /**
     * Words that are keywords in every position. Keys are upper case, and up() upper-cases each
     * word before the lookup.
     */
    private static final HashMap<String, Integer> KEYWORDS = new HashMap<String, Integer>();
    /**
     * Terminals of the soft keywords. softKeyword decides whether a word is one at its position,
     * and symbol() then reads its terminal here.
     */
    private static final HashMap<String, Integer> SOFT = new HashMap<String, Integer>();
    /**
     * Type name to a pair: the terminal at index 0 and the java.sql.Types code at index 1.
     */
    private static final HashMap<String, int[]> TYPES = new HashMap<String, int[]>();

    static {
        // words and ids are parallel arrays: the keyword at index i maps to the terminal at index
        // i, so an entry added to one needs one at the same place in the other.
        String[] words = {"SELECT", "FROM", "WHERE", "INSERT", "UPDATE", "DELETE", "DROP",
            "CREATE", "ALTER", "VALUES", "INTO", "SET", "HAVING", "AS", "ASC", "DESC", "DISTINCT",
            "AND", "OR", "NOT", "IS", "IN", "BETWEEN", "EXISTS", "NULL", "ON", "USING", "FOR",
            "ALL", "ANY", "DEFAULT", "UNIQUE", "CONSTRAINT", "REFERENCES", "CHECK", "WITH", "TO",
            "MOD"};
        int[] ids = {SymbolID.SELECT, SymbolID.FROM, SymbolID.WHERE, SymbolID.INSERT,
            SymbolID.UPDATE, SymbolID.DELETE, SymbolID.DROP, SymbolID.CREATE, SymbolID.ALTER,
            SymbolID.VALUES, SymbolID.INTO, SymbolID.SET, SymbolID.HAVING, SymbolID.AS,
            SymbolID.ASC, SymbolID.DESC, SymbolID.DISTINCT, SymbolID.AND, SymbolID.OR,
            SymbolID.NOT, SymbolID.IS, SymbolID.IN, SymbolID.BETWEEN, SymbolID.EXISTS,
            SymbolID.NULL, SymbolID.ON, SymbolID.USING, SymbolID.FOR, SymbolID.ALL, SymbolID.ANY,
            SymbolID.DEFAULT, SymbolID.UNIQUE, SymbolID.CONSTRAINT, SymbolID.REFERENCES,
            SymbolID.CHECK, SymbolID.WITH, SymbolID.TO, SymbolID.MOD};
        // Pairs each word with its terminal by position.
        for (int i = 0; i < words.length; i++)
            KEYWORDS.put(words[i], new Integer(ids[i]));
        // SOME is read as the same terminal as ANY.
        KEYWORDS.put("SOME", new Integer(SymbolID.ANY));

        // words that are keywords only where softKeyword says so
        String[] soft = {"COMMIT", "ROLLBACK", "LOCK", "UNLOCK", "DECLARE", "REINDEX", "PACK",
            "RELEASE", "TABLE", "INDEX", "VIEW", "CATALOG", "SEQUENCE", "DATABASE", "INCREMENT",
            "MINVALUE", "MAXVALUE", "CACHE", "CYCLE", "RESTART", "NO", "READ", "WRITE", "ONLY",
            "UNCOMMITTED", "COMMITTED", "REPEATABLE", "SERIALIZABLE", "ROLLUP", "CUBE", "PIVOT",
            "UNPIVOT", "CAST", "GROUP_CONCAT", "IF", "LEFT", "RIGHT", "CHAR", "DATE", "TIME",
            "TIMESTAMP", "ADD", "MODIFY", "COLUMN", "COMMENT", "AUTO_INCREMENT"};
        // Parallel to soft, index for index, just as ids is to words.
        int[] softIds = {SymbolID.COMMIT, SymbolID.ROLLBACK, SymbolID.LOCK, SymbolID.UNLOCK,
            SymbolID.DECLARE, SymbolID.REINDEX, SymbolID.PACK, SymbolID.RELEASE, SymbolID.TABLE,
            SymbolID.INDEX, SymbolID.VIEW, SymbolID.CATALOG, SymbolID.SEQUENCE, SymbolID.DATABASE,
            SymbolID.INCREMENT, SymbolID.MINVALUE, SymbolID.MAXVALUE, SymbolID.CACHE,
            SymbolID.CYCLE, SymbolID.RESTART, SymbolID.NO, SymbolID.READ, SymbolID.WRITE,
            SymbolID.ONLY, SymbolID.UNCOMMITTED, SymbolID.COMMITTED, SymbolID.REPEATABLE,
            SymbolID.SERIALIZABLE, SymbolID.ROLLUP, SymbolID.CUBE, SymbolID.PIVOT,
            SymbolID.UNPIVOT, SymbolID.CAST, SymbolID.GROUP_CONCAT, SymbolID.IF, SymbolID.LEFT,
            SymbolID.RIGHT, SymbolID.CHAR, SymbolID.DATE, SymbolID.TIME, SymbolID.TIMESTAMP,
            SymbolID.ADD, SymbolID.MODIFY, SymbolID.COLUMN, SymbolID.COMMENT,
            SymbolID.AUTO_INCREMENT};
        // Fills SOFT in the same positional way.
        for (int i = 0; i < soft.length; i++)
            SOFT.put(soft[i], new Integer(softIds[i]));

        // type name -> {terminal, java.sql.Types code}
        type("BIT", SymbolID.SQL_Type_1, Types.BIT);
        // LOGICAL gets the same terminal and code as BIT.
        type("LOGICAL", SymbolID.SQL_Type_1, Types.BIT);
        type("BOOLEAN", SymbolID.SQL_Type_1, Types.BOOLEAN);
        type("TINYINT", SymbolID.SQL_Type_1, Types.TINYINT);
        type("SMALLINT", SymbolID.SQL_Type_1, Types.SMALLINT);
        type("INTEGER", SymbolID.SQL_Type_1, Types.INTEGER);
        type("BIGINT", SymbolID.SQL_Type_1, Types.BIGINT);
        type("REAL", SymbolID.SQL_Type_1, Types.REAL);
        type("FLOAT", SymbolID.SQL_Type_1, Types.FLOAT);
        type("DOUBLE", SymbolID.SQL_Type_1, Types.DOUBLE);
        type("LONGVARCHAR", SymbolID.SQL_Type_1, Types.LONGVARCHAR);
        type("MEMO", SymbolID.SQL_Type_1, Types.LONGVARCHAR);
        type("LONGVARBINARY", SymbolID.SQL_Type_1, Types.LONGVARBINARY);
        type("CLOB", SymbolID.SQL_Type_1, Types.CLOB);
        type("BLOB", SymbolID.SQL_Type_1, Types.BLOB);
        // VARCHAR and NVARCHAR share one terminal and differ only in the Types code carried with
        // it.
        type("VARCHAR", SymbolID.SQL_Type_2, Types.VARCHAR);
        type("NVARCHAR", SymbolID.SQL_Type_2, Types.NVARCHAR);
        type("BINARY", SymbolID.SQL_Type_3, Types.BINARY);
        type("VARBINARY", SymbolID.SQL_Type_3, Types.VARBINARY);
        type("NCHAR", SymbolID.SQL_Type_3, Types.NCHAR);
        type("DECIMAL", SymbolID.SQL_Type_4, Types.DECIMAL);
        type("NUMERIC", SymbolID.SQL_Type_4, Types.NUMERIC);
        // NUMBER has its own terminal but the same Types code as NUMERIC.
        type("NUMBER", SymbolID.SQL_Type_NUMBER, Types.NUMERIC);
        // INT through DATETIME have terminals outside the SQL_Type group. word() emits them with
        // their text as value and the Types code only as tag. CHAR, DATE, TIME and TIMESTAMP are
        // also soft keywords, used when they are not in a type position.
        type("INT", SymbolID.INT, Types.INTEGER);
        type("CHAR", SymbolID.CHAR, Types.CHAR);
        type("CHARACTER", SymbolID.CHARACTER, Types.CHAR);
        type("DATE", SymbolID.DATE, Types.DATE);
        type("TIME", SymbolID.TIME, Types.TIME);
        type("TIMESTAMP", SymbolID.TIMESTAMP, Types.TIMESTAMP);
        // DATETIME produces exactly the tokens TIMESTAMP does.
        type("DATETIME", SymbolID.TIMESTAMP, Types.TIMESTAMP);
    }

    /**
     * Registers one entry of TYPES.
     */
    private static void type(String name, int id, int sqlType) {
        TYPES.put(name, new int[] {id, sqlType});
    }

    /**
     * Reads and tokenizes the whole text. A character that starts no token, or a literal left
     * open, becomes an error token, so that the parser reports a syntax error there.
     */
    public void setInput(Reader in) {
        // Collects the characters of the reader until it is exhausted.
        StringBuffer sb = new StringBuffer();
        // A read error is recorded instead of thrown. The characters read before it are still
        // tokenized, and one BAD token is appended at the end so the parser reports the error
        // there.
        String failure = null;
        try {
            char[] buf = new char[4096];
            int n;
            // Reader.read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0)
                sb.append(buf, 0, n);
        } catch (IOException e) {
            failure = e.toString();
        }
        text = sb.toString();
        // Both reset here so that a second setInput does not carry tokens or parameter numbers
        // over from the first.
        tokens.clear();
        markers = 0;
        // First pass over the characters; the second pass, classify, needs the full list because
        // it counts statements before emitting anything.
        ArrayList<Raw> raw = scan();
        if (failure != null)
            raw.add(new Raw(BAD, text.length(), text.length(), failure));
        classify(raw);
    }

    /** Returns the number of '?' parameters in the text. */
    public int getParameterCount() {
        // Valid only after setInput, because markers is filled during classification.
        return markers;
    }

    /** Returns token i, or EOF for every i at or past the end. */
    public ParseResult getToken(int i) {
        // Indexes past the end do not throw, so the parser can look ahead freely after the last
        // statement.
        if (i < tokens.size())
            return tokens.get(i);
        // A new EOF token with start and end both at the text length is built on each call.
        return new ParseResult(SymbolID.EOF, text.length(), text.length());
    }

    // ---- first pass: characters to raw tokens ----------------------------------------------

    private ArrayList<Raw> scan() {
        // Raw tokens in text order. Whitespace produces none.
        ArrayList<Raw> list = new ArrayList<Raw>();
        // For each open '{': TRUE when the brace belongs to a {fn ...} or {oj ...} escape and is
        // dropped together with its '}'.
        ArrayList<Boolean> braces = new ArrayList<Boolean>();
        // Each branch below advances i by at least one character, so the loop ends after one walk
        // over the text.
        int len = text.length();
        int i = 0;
        // The branches are tried in order, so comments win over '-' and '/', paths win over words,
        // and in dBase mode dot words win over '.' numbers and PERIOD.
        while (i < len) {
            char c = text.charAt(i);
            // d is 0 past the end, which matches none of the characters tested below.
            char d = i + 1 < len ? text.charAt(i + 1) : 0;
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && d == '-') {
                // A line comment stops before its newline; the newline is then skipped as
                // whitespace. Without a newline it runs to the end of the text.
                i = text.indexOf('\n', i);
                if (i < 0)
                    i = len;
                list.add(new Raw(COMMENT, start, i, text.substring(start, i)));
            } else if (c == '/' && d == '*') {
                // An unclosed block comment runs to the end of the text, and is still a COMMENT
                // rather than an error.
                i = text.indexOf("*/", i + 2);
                i = i < 0 ? len : i + 2;
                list.add(new Raw(COMMENT, start, i, text.substring(start, i)));
            } else if (c == '\'') {
                // Single quotes always make a string literal, in every dialect.
                i = quoted(list, i, '\'', STR);
            } else if (c == '"' || c == '`') {
                // Double quotes and backticks quote names, except that in dialect 2 a
                // double-quoted text is a string literal.
                i = quoted(list, i, c, cType == 2 && c == '"' ? STR : QUOTED);
            } else if (c == '[') {
                // Brackets quote a name, or in dialect 2 a string. No doubled ']' escape applies
                // to them, because quoted() collapses doubled closers only for other quote
                // characters.
                i = quoted(list, i, ']', cType == 2 ? STR : QUOTED);
            } else if (cType == 2 && c == '.' && dotOperator(list, i)) {
                // dotOperator added the token, so scanning resumes after its closing dot.
                i = list.get(list.size() - 1).end;
            } else if (c >= '0' && c <= '9' || c == '.' && d >= '0' && d <= '9') {
                i = number(list, i);
            } else if (Character.isLetter(c) && d == ':' && i + 2 < len
                    && (text.charAt(i + 2) == '\\' || text.charAt(i + 2) == '/')
                    || c == '\\' && d == '\\') {
                while (i < len && !Character.isWhitespace(text.charAt(i))
                        && ",;()".indexOf(text.charAt(i)) < 0)
                    i++;
                list.add(new Raw(UNC, start, i, text.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_' || c == '@' && cType != 2) {
                i++;
                while (i < len && (Character.isLetterOrDigit(text.charAt(i))
                        || text.charAt(i) == '_'
                        || cType != 2 && (text.charAt(i) == '$' || text.charAt(i) == '@')))
                    i++;
                list.add(new Raw(WORD, start, i, text.substring(start, i)));
            } else if (c == '{') {
                i = escape(list, braces, i);
            } else if (c == '}') {
                i++;
                if (braces.isEmpty() || braces.remove(braces.size() - 1) != Boolean.TRUE)
                    list.add(op(start, i, SymbolID.RCURLY_BRACE, 0));
            } else if (c == ';') {
                i++;
                list.add(new Raw(SEMI, start, i, ";"));
            } else if (c == '?') {
                i++;
                list.add(new Raw(PARAM, start, i, "?"));
            } else {
                // Every other character is an operator, or BAD when it is none.
                i = operator(list, i, c, d);
            }
        }
        return list;
    }

    /**
     * Builds an OP raw whose text is the exact source slice, which becomes the emitted value.
     */
    private Raw op(int start, int end, int id, int tag) {
        Raw r = new Raw(OP, start, end, text.substring(start, end));
        r.id = id;
        r.tag = tag;
        return r;
    }

    /**
     * Maps one- and two-character operators to a terminal and tag and returns the index after
     * them. n is the operator length: for "<>", id is COMPARISON_OPOERATOR, tag is NOT_EQUAL and n
     * is 2.
     */
    private int operator(ArrayList<Raw> list, int i, char c, char d) {
        int id;
        int tag = 0;
        int n = 1;
        switch (c) {
        case ',': id = SymbolID.COMMA; break;
        case '(': id = SymbolID.LPAREN; break;
        case ')': id = SymbolID.RPAREN; break;
        case '*': id = SymbolID.ASTERISK; break;
        case '.': id = SymbolID.PERIOD; break;
        case '+': id = SymbolID.PLUS; break;
        case '-': id = SymbolID.MINUS; break;
        case '/': id = SymbolID.DIVIDE; break;
        // '%' yields the same terminal as the keyword MOD.
        case '%': id = SymbolID.MOD; break;
        case '~': id = SymbolID.BITWISE_NOT; break;
        case '$': id = SymbolID.STRINGSERACH; break;
        case '\\': id = SymbolID.BACKSLASH; break;
        // '&', '^' and a single '|' share one terminal and differ by tag.
        case '&': id = SymbolID.BITWISE_OPOERATOR; tag = SymbolID.BITWISE_AND; break;
        case '^': id = SymbolID.BITWISE_OPOERATOR; tag = SymbolID.BITWISE_XOR; break;
        // "||" is string concatenation, taken before the single '|' case.
        case '|':
            if (d == '|') {
                id = SymbolID.STRINGCONCAT;
                n = 2;
            } else {
                id = SymbolID.BITWISE_OPOERATOR;
                tag = SymbolID.BITWISE_OR;
            }
            break;
        // "==" is a comparison with tag EXACT_EQUAL, while a lone '=' has its own EQUAL terminal,
        // which softKeyword looks for before PRIOR and CALL.
        case '=':
            if (d == '=') {
                id = SymbolID.COMPARISON_OPOERATOR;
                tag = SymbolID.EXACT_EQUAL;
                n = 2;
            } else
                id = SymbolID.EQUAL;
            break;
        case '<':
            id = SymbolID.COMPARISON_OPOERATOR;
            tag = SymbolID.LESS_THAN;
            if (d == '=') {
                tag = SymbolID.LESS_THAN_OR_EQUAL;
                n = 2;
            } else if (d == '>') {
                tag = SymbolID.NOT_EQUAL;
                n = 2;
            } else if (d == '<') {
                id = SymbolID.BITWISE_OPOERATOR;
                tag = SymbolID.BITWISE_LEFT_SHIFT;
                n = 2;
            }
            break;
        case '>':
            id = SymbolID.COMPARISON_OPOERATOR;
            tag = SymbolID.GREATER_THAN;
            if (d == '=') {
                tag = SymbolID.GREATER_THAN_OR_EQUAL;
                n = 2;
            } else if (d == '>') {
                id = SymbolID.BITWISE_OPOERATOR;
                tag = SymbolID.BITWISE_RIGHT_SHIFT;
                n = 2;
            }
            break;
        // A '!' not followed by '=' is an error token; "!=" means NOT_EQUAL like "<>".
        case '!':
            if (d != '=') {
                list.add(new Raw(BAD, i, i + 1, "!"));
                return i + 1;
            }
            id = SymbolID.COMPARISON_OPOERATOR;
            tag = SymbolID.NOT_EQUAL;
            n = 2;
            break;
        // '#' means not-equal only in dialect 2; elsewhere it is an error.
        case '#':
            if (cType != 2) {
                list.add(new Raw(BAD, i, i + 1, "#"));
                return i + 1;
            }
            id = SymbolID.COMPARISON_OPOERATOR;
            tag = SymbolID.NOT_EQUAL;
            break;
        // Any character not handled above becomes a one-character error, and scanning continues
        // after it.
        default:
            list.add(new Raw(BAD, i, i + 1, String.valueOf(c)));
            return i + 1;
        }
        list.add(op(i, i + n, id, tag));
        return i + n;
    }

    /** Reads a literal or quoted name up to close; a doubled close stands for one. */
    private int quoted(ArrayList<Raw> list, int start, char close, int kind) {
        StringBuffer sb = new StringBuffer();
        int len = text.length();
        int i = start + 1;
        while (i < len) {
            char c = text.charAt(i++);
            if (c == close) {
                // The close != ']' test keeps "]]" from counting as an escaped bracket; a
                // bracketed name ends at its first ']'.
                if (i < len && text.charAt(i) == close && close != ']') {
                    sb.append(c);
                    i++;
                    continue;
                }
                Raw r = new Raw(kind, start, i, text.substring(start, i));
                r.value = sb.toString();
                list.add(r);
                return i;
            }
            sb.append(c);
        }
        // An unterminated literal consumes the rest of the text as one BAD token, so scanning
        // stops there.
        list.add(new Raw(BAD, start, len, text.substring(start, len)));
        return len;
    }

    /**
     * Reads digits, then a fraction only when '.' is followed by a digit, then an exponent only
     * when digits follow the 'e' and its optional sign. For "12.x" the number is "12" and the '.'
     * is scanned afterwards; for "3em" it is "3" followed by the word "em".
     */
    private int number(ArrayList<Raw> list, int start) {
        int len = text.length();
        int i = start;
        boolean exact = true;
        while (i < len && Character.isDigit(text.charAt(i)))
            i++;
        if (i + 1 < len && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
            exact = false;
            i++;
            while (i < len && Character.isDigit(text.charAt(i)))
                i++;
        }
        // The i + 1 < len test requires a character after the 'e'.
        if (i + 1 < len && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
            int j = i + 1;
            // A sign is taken only when some character follows it; the digit test below then
            // decides whether the exponent counts.
            if (j + 1 < len && (text.charAt(j) == '+' || text.charAt(j) == '-'))
                j++;
            if (j < len && Character.isDigit(text.charAt(j))) {
                exact = false;
                i = j;
                while (i < len && Character.isDigit(text.charAt(i)))
                    i++;
            }
        }
        Raw r = new Raw(NUM, start, i, text.substring(start, i));
        // Only pure digit strings count as exact. They become an Integer when they fit in an int
        // and a Long otherwise: 2147483647 is an Integer and 2147483648 a Long.
        if (exact) {
            try {
                long v = Long.parseLong(r.text);
                r.value = v == (int) v ? (Object) new Integer((int) v) : new Long(v);
            } catch (NumberFormatException e) {
                // too long for a Long: kept as a FLOAT_VALUE text
            }
        }
        // A leading minus is never part of the number; the scanner emits it as MINUS.
        list.add(r);
        return i;
    }

    /** The dBase operators .AND. .OR. .NOT. and the constants .T. .F. (cType 2). */
    private boolean dotOperator(ArrayList<Raw> list, int i) {
        int j = text.indexOf('.', i + 1);
        if (j < 0 || j - i > 4)
            return false;
        // Upper-cased, so ".and." and ".t." match too.
        String w = text.substring(i + 1, j).toUpperCase();
        Raw r;
        if (w.equals("AND"))
            r = op(i, j + 1, SymbolID.AND, 0);
        else if (w.equals("OR"))
            r = op(i, j + 1, SymbolID.OR, 0);
        else if (w.equals("NOT"))
            r = op(i, j + 1, SymbolID.NOT, 0);
        else if (w.equals("T") || w.equals("F")) {
            // .T. and .F. become CONSTANT tokens valued TRUE or FALSE.
            r = new Raw(CONST, i, j + 1, text.substring(i, j + 1));
            r.value = w.equals("T") ? Boolean.TRUE : Boolean.FALSE;
        } else
            return false;
        list.add(r);
        return true;
    }

    /**
     * Reads a JDBC escape. {d '...'}, {t '...'}, {ts '...'}, {escape 'c'} and {v 'name'} become
     * one CONSTANT; the braces of {fn ...} and {oj ...} are dropped; any other '{', such as the
     * one of {call ...} and {?= call ...}, is an LCURLY_BRACE.
     */
    private int escape(ArrayList<Raw> list, ArrayList<Boolean> braces, int start) {
        int len = text.length();
        int i = start + 1;
        while (i < len && Character.isWhitespace(text.charAt(i)))
            i++;
        int w = i;
        while (i < len && Character.isLetter(text.charAt(i)))
            i++;
        String word = text.substring(w, i).toLowerCase();
        // For {fn UCASE(x)} only the tokens of UCASE(x) remain: the TRUE entry makes the matching
        // '}' disappear, and scanning resumes just after the word, which is dropped too.
        if (word.equals("fn") || word.equals("oj")) {
            braces.add(Boolean.TRUE);
            return i;
        }
        int j = i;
        while (j < len && Character.isWhitespace(text.charAt(j)))
            j++;
        // The literal forms need a word, a quoted string and then a closing '}' after optional
        // whitespace. Anything else falls through to an LCURLY_BRACE.
        if (word.length() > 0 && j < len && text.charAt(j) == '\'') {
            // The string is scanned into a separate list so that a failed attempt leaves nothing
            // behind in the real token list.
            ArrayList<Raw> lit = new ArrayList<Raw>();
            int k = quoted(lit, j, '\'', STR);
            while (k < len && Character.isWhitespace(text.charAt(k)))
                k++;
            // quoted always adds exactly one token, a STR or, for an unterminated literal, a BAD.
            Raw s = lit.get(0);
            if (s.kind == STR && k < len && text.charAt(k) == '}') {
                // A null value, from an unknown word or a badly formed date or time, also falls
                // through to LCURLY_BRACE.
                Object value = escapeValue(word, (String) s.value);
                if (value != null) {
                    Raw r = new Raw(CONST, start, k + 1, text.substring(start, k + 1));
                    r.value = value;
                    list.add(r);
                    return k + 1;
                }
            }
        }
        // The FALSE entry makes the matching '}' come out as RCURLY_BRACE.
        braces.add(Boolean.FALSE);
        list.add(op(start, start + 1, SymbolID.LCURLY_BRACE, 0));
        // Only the '{' is consumed, so a word such as call after it is scanned again as an
        // ordinary word.
        return start + 1;
    }

    /**
     * Turns the word and the string of a JDBC escape into its value, or returns null when the pair
     * is not a known literal escape.
     */
    private static Object escapeValue(String word, String s) {
        try {
            if (word.equals("d"))
                return java.sql.Date.valueOf(s.trim());
            if (word.equals("t"))
                return java.sql.Time.valueOf(s.trim());
            if (word.equals("ts"))
                return java.sql.Timestamp.valueOf(s.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        // {escape 'c'} needs a string of exactly one character.
        if (word.equals("escape") && s.length() == 1)
            return new Character(s.charAt(0));
        // {v 'name'} becomes an AliasedExpression built from the string.
        if (word.equals("v"))
            return new AliasedExpression(s);
        return null;
    }

    // ---- second pass: raw tokens to terminals, statement by statement ----------------------

    // the statement being classified
    private Raw[] seg;
    /**
     * Start offset of the statement's first token. last() ignores tokens that start before it, so
     * an earlier statement never affects the current one.
     */
    private int segStart;
    /**
     * Parenthesis depth within the statement. It also counts the "(" that stands in for the first
     * WHEN of a CASE.
     */
    private int depth;
    /**
     * Depths at which a BETWEEN still waits for its AND, innermost last.
     */
    private final ArrayList<Integer> betweens = new ArrayList<Integer>();
    // For each open CASE: the parenthesis depth inside the "(" that stands for its WHEN.
    private final ArrayList<Integer> cases = new ArrayList<Integer>();
    /**
     * When set, a type name right after a NAME is a type terminal. CREATE TABLE, ALTER TABLE and
     * DECLARE set it, and AS at depth 0 in CREATE TABLE clears it.
     */
    private boolean ddl;
    /**
     * Set by statement() from the head words and read by word() and softKeyword.
     */
    private boolean createTable;
    private boolean alter;
    private boolean sequence;
    private boolean transaction;
    private boolean indexStmt;
    /**
     * Set by CONNECT BY within the statement and needed for PRIOR.
     */
    private boolean connectBy;

    /**
     * Counts statements first: a statement is a run holding at least one non-comment token, ended
     * by ';' or by the end of the list. The count decides whether comments with no statement
     * around them produce a COMMENT4SQL.
     */
    private void classify(ArrayList<Raw> raw) {
        int statements = 0;
        for (int i = 0, n = 0; i < raw.size(); i++) {
            int kind = raw.get(i).kind;
            if (kind == SEMI) {
                if (n > 0)
                    statements++;
                n = 0;
            } else if (kind != COMMENT)
                n++;
            // A final run without ';' counts as a statement too.
            if (i == raw.size() - 1 && n > 0)
                statements++;
        }
        ArrayList<Raw> words = new ArrayList<Raw>();
        Raw comment = null;
        Raw lastComment = null;
        // The last statement may lack its ';'. When it is the only statement, its SEMICOLON gets
        // end -1, so that its text is the whole text; after other statements it ends at its
        // last token.
        boolean first = true;
        // Runs one step past the end with r == null so that the last run, which may lack its ';',
        // is flushed.
        for (int i = 0; i <= raw.size(); i++) {
            Raw r = i < raw.size() ? raw.get(i) : null;
            if (r != null && r.kind == COMMENT) {
                if (comment == null)
                    comment = r;
                lastComment = r;
                continue;
            }
            // Comments are skipped above, so a comment between the words of a statement is simply
            // dropped.
            if (r != null && r.kind != SEMI) {
                words.add(r);
                continue;
            }
            if (!words.isEmpty()) {
                seg = words.toArray(new Raw[words.size()]);
                statement();
                // With "SELECT 1" alone, the SEMICOLON spans 0 to -1. With "SELECT 1; SELECT 2"
                // the second SEMICOLON ends where the 2 ends. With a real ';' it ends after the
                // ';'.
                emit(SymbolID.SEMICOLON, segStart,
                        r != null ? r.end : first ? -1 : seg[seg.length - 1].end, ";", 0);
                first = false;
            } else if (comment != null && (r != null || statements == 0)) {
                String s = text.substring(comment.start, lastComment.end);
                emit(SymbolID.COMMENT4SQL, comment.start, lastComment.end, s, 0);
                emit(SymbolID.SEMICOLON, comment.start,
                        r != null ? r.end : first ? -1 : lastComment.end, ";", 0);
                first = false;
            }
            // Both are cleared so the next run starts its own statement and comment span.
            words.clear();
            comment = null;
        }
    }

    /**
     * The single place that appends to tokens.
     */
    private void emit(int id, long start, long end, Object value, int tag) {
        tokens.add(new ParseResult(id, start, end, value, tag));
    }

    /** Emits the raw tokens from..to (inclusive) as one terminal valued with their text. */
    private int emit(int id, int from, int to, int tag) {
        emit(id, seg[from].start, seg[to].end, text.substring(seg[from].start, seg[to].end), tag);
        return to - from + 1;
    }

    /**
     * Returns "" for a non-word or an index past the end, so the is() checks for a next word never
     * throw.
     */
    private String up(int i) {
        return i < seg.length && seg[i].kind == WORD ? seg[i].text.toUpperCase() : "";
    }

    private boolean is(int i, String word) {
        return up(i).equals(word);
    }

    /**
     * Bounds-checked, so callers may pass i + 1 without testing the length.
     */
    private boolean isOp(int i, int id) {
        return i >= 0 && i < seg.length && seg[i].kind == OP && seg[i].id == id;
    }

    /**
     * Terminal of the back-th most recent emitted token, or -1 when there is none or it belongs to
     * an earlier statement. last(1) is the token just before the word being classified.
     */
    private int last(int back) {
        int n = tokens.size() - back;
        return n >= 0 && n < tokens.size() && tokens.get(n).start >= segStart
                ? tokens.get(n).symbolId : -1;
    }

    /**
     * Classifies the tokens in seg into terminals, after setting the statement-kind flags from its
     * first words.
     */
    private void statement() {
        segStart = seg[0].start;
        depth = 0;
        betweens.clear();
        cases.clear();
        // All per-statement state is reset, so nothing leaks from one statement into the next.
        ddl = createTable = alter = sequence = transaction = indexStmt = connectBy = false;
        String head = up(0);
        if (head.equals("CREATE")) {
            // Skips OR REPLACE and TEMPORARY to find the object word, as in CREATE OR REPLACE
            // TEMPORARY TABLE.
            int k = 1;
            if (is(1, "OR") && is(2, "REPLACE"))
                k = 3;
            if (is(k, "TEMPORARY"))
                k++;
            // Only CREATE TABLE turns on both createTable and ddl, so type words become types
            // there.
            createTable = ddl = is(k, "TABLE");
            sequence = is(k, "SEQUENCE");
            indexStmt = is(k, "INDEX");
        } else if (head.equals("ALTER")) {
            // ALTER TABLE sets alter and ddl, while ALTER SEQUENCE sets only sequence.
            alter = ddl = is(1, "TABLE");
            sequence = is(1, "SEQUENCE");
        } else if (head.equals("DROP")) {
            // DROP INDEX and CREATE INDEX are the only statements where OF is a keyword.
            indexStmt = is(1, "INDEX");
        } else if (head.equals("DECLARE")) {
            // DECLARE makes a type after a variable name a type terminal.
            ddl = true;
        } else if (head.equals("SET") || head.equals("START")) {
            // SET TRANSACTION and START TRANSACTION enable the isolation and access-mode words.
            transaction = is(1, "TRANSACTION");
        }
        // Each case advances i by the number of raw tokens it consumed, which can be more than one
        // for words.
        for (int i = 0; i < seg.length;) {
            Raw r = seg[i];
            switch (r.kind) {
            case WORD:
                i += word(i);
                break;
            case QUOTED:
                emit(SymbolID.NAME, r.start, r.end, r.value, 0);
                i++;
                break;
            case STR:
                emit(SymbolID.STRING, r.start, r.end, r.value, 0);
                i++;
                break;
            // A NUM with a value is an exact integer. Fractions, exponents and integers too long
            // for a Long become FLOAT_VALUE carrying their source text.
            case NUM:
                if (r.value != null)
                    emit(SymbolID.INTEGER_VALUE, r.start, r.end, r.value, 0);
                else
                    emit(SymbolID.FLOAT_VALUE, r.start, r.end, r.text, 0);
                i++;
                break;
            case PARAM:
                // Numbering runs in order of appearance across the whole text.
                emit(SymbolID.QUESTION_MARK, r.start, r.end, new ParameterRef(markers++), 0);
                i++;
                break;
            case UNC:
                emit(SymbolID.UNCPath, r.start, r.end, r.text, 0);
                i++;
                break;
            case CONST:
                emit(SymbolID.CONSTANT, r.start, r.end, r.value, 0);
                i++;
                break;
            case OP:
                // depth is updated before the emit, both for real parentheses and for later word()
                // checks in this statement.
                if (r.id == SymbolID.LPAREN)
                    depth++;
                else if (r.id == SymbolID.RPAREN)
                    depth--;
                // ", INTERVAL" merges into one COMMA_INTERVAL spanning both raw tokens, but only
                // when interval() sees a value after INTERVAL. Otherwise the comma is emitted
                // alone and INTERVAL is left to word().
                if (r.id == SymbolID.COMMA && is(i + 1, "INTERVAL") && interval(i + 1))
                    i += emit(SymbolID.COMMA_INTERVAL, i, i + 1, 0);
                else {
                    emit(r.id, r.start, r.end, r.text, r.tag);
                    i++;
                }
                break;
            // Only BAD reaches here, since classify keeps SEMI and COMMENT out of seg.
            default:
                emit(SymbolID.error, r.start, r.end, r.text, 0);
                i++;
            }
        }
    }

    /** Classifies the word at i, merging multi-word tokens; returns how many raw tokens it took. */
    private int word(int i) {
        String u = up(i);
        // CASE WHEN c THEN v [WHEN ...] [ELSE e] END is read as the call CASE(c, v, ..., e),
        // the searched CASE of FuncExpr. The simple form CASE x WHEN a ... is not rewritten.
        if (u.equals("CASE") && is(i + 1, "WHEN")) {
            emit(SymbolID.NAME, seg[i].start, seg[i].end, "CASE", 0);
            emit(SymbolID.LPAREN, i + 1, i + 1, 0);
            cases.add(new Integer(++depth));
            return 2;
        }
        // WHEN, THEN, ELSE and END belong to the innermost CASE only at its own depth. Inside
        // nested parentheses or a nested CASE they do not match here.
        if (!cases.isEmpty() && cases.get(cases.size() - 1).intValue() == depth) {
            if (u.equals("WHEN") || u.equals("THEN") || u.equals("ELSE"))
                return emit(SymbolID.COMMA, i, i, 0);
            if (u.equals("END")) {
                cases.remove(cases.size() - 1);
                depth--;
                return emit(SymbolID.RPAREN, i, i, 0);
            }
        }
        // multi-word tokens
        if (u.equals("GROUP") && is(i + 1, "BY"))
            return emit(SymbolID.GROUP_BY, i, i + 1, 0);
        if (u.equals("ORDER") && is(i + 1, "BY"))
            return emit(SymbolID.ORDER_BY, i, i + 1, 0);
        if (u.equals("PRIMARY") && is(i + 1, "KEY"))
            return emit(SymbolID.PRIMARY_KEY, i, i + 1, 0);
        if (u.equals("FOREIGN") && is(i + 1, "KEY"))
            return emit(SymbolID.FOREIGN_KEY, i, i + 1, 0);
        if (u.equals("IF") && is(i + 1, "EXISTS"))
            return emit(SymbolID.IF_EXISTS, i, i + 1, 0);
        if (u.equals("IF") && is(i + 1, "NOT") && is(i + 2, "EXISTS"))
            return emit(SymbolID.IF_NOT_EXISTS, i, i + 2, 0);
        if (u.equals("CREATE") && is(i + 1, "OR") && is(i + 2, "REPLACE"))
            return emit(SymbolID.CREATE_OR_REPLACE, i, i + 2, 0);
        if (u.equals("SET") && is(i + 1, "TRANSACTION"))
            return emit(SymbolID.SET_TRANSACTION, i, i + 1, 0);
        if (u.equals("START") && is(i + 1, "TRANSACTION"))
            return emit(SymbolID.START_TRANSACTION, i, i + 1, 0);
        if (u.equals("ISOLATION") && is(i + 1, "LEVEL"))
            return emit(SymbolID.ISOLATION_LEVEL, i, i + 1, 0);
        // Also marks the statement so that PRIOR can be a keyword later. A following NOCYCLE is
        // merged in, and tag 1 records it.
        if (u.equals("CONNECT") && is(i + 1, "BY")) {
            connectBy = true;
            if (is(i + 2, "NOCYCLE"))
                return emit(SymbolID.CONNECT_BY, i, i + 2, 1);
            return emit(SymbolID.CONNECT_BY, i, i + 1, 0);
        }
        if (u.equals("INTO") && is(i + 1, "OUTFILE"))
            return emit(SymbolID.INTO_OUTFILE, i, i + 1, 0);
        // The tag names the operation. With ALL it is shifted by the distance from UNION to
        // UNION_ALL, so INTERSECT ALL gets INTERSECT plus that distance.
        if (u.equals("UNION") || u.equals("INTERSECT") || u.equals("EXCEPT")) {
            int tag = u.equals("UNION") ? SymbolID.UNION
                    : u.equals("INTERSECT") ? SymbolID.INTERSECT : SymbolID.EXCEPT;
            if (is(i + 1, "ALL"))
                return emit(SymbolID.UNION_Type, i, i + 1, tag + SymbolID.UNION_ALL - SymbolID.UNION);
            return emit(SymbolID.UNION_Type, i, i, tag);
        }
        // join returns 0 when no JOIN ends the run, so words such as LEFT go on to be classified
        // below.
        int join = join(i);
        if (join > 0)
            return join;
        // NOT LIKE becomes one LIKE token valued TRUE, while a plain LIKE below is valued null.
        // The tag tells LIKE from ILIKE in both cases.
        if (u.equals("NOT") && (is(i + 1, "LIKE") || is(i + 1, "ILIKE"))) {
            int tag = is(i + 1, "LIKE") ? SymbolID.LIKE : SymbolID.ILIKE;
            emit(SymbolID.LIKE, seg[i].start, seg[i + 1].end, Boolean.TRUE, tag);
            return 2;
        }
        if (u.equals("LIKE") || u.equals("ILIKE")) {
            emit(SymbolID.LIKE, seg[i].start, seg[i].end, null, u.equals("LIKE") ? SymbolID.LIKE : SymbolID.ILIKE);
            return 1;
        }
        // The foreign key action goes in the tag as a DatabaseMetaData constant, and n counts the
        // raw words consumed. With an unknown action, ON and DELETE fall through and are
        // classified on their own.
        if (u.equals("ON") && is(i + 1, "DELETE")) {
            int action = -1;
            int n = 3;
            if (is(i + 2, "CASCADE"))
                action = DatabaseMetaData.importedKeyCascade;
            else if (is(i + 2, "RESTRICT"))
                action = DatabaseMetaData.importedKeyRestrict;
            else if (is(i + 2, "SET") && is(i + 3, "NULL")) {
                action = DatabaseMetaData.importedKeySetNull;
                n = 4;
            } else if (is(i + 2, "SET") && is(i + 3, "DEFAULT")) {
                action = DatabaseMetaData.importedKeySetDefault;
                n = 4;
            } else if (is(i + 2, "NO") && is(i + 3, "ACTION")) {
                action = DatabaseMetaData.importedKeyNoAction;
                n = 4;
            }
            if (action >= 0)
                return emit(SymbolID.Type_CASCADE, i, i + n - 1, action);
        }
        // In sequence statements INCREMENT BY becomes one INCREMENT token.
        if (sequence && u.equals("INCREMENT") && is(i + 1, "BY"))
            return emit(SymbolID.INCREMENT, i, i + 1, 0);
        // In ALTER TABLE, ADD COLUMN and DROP COLUMN merge into ADD or DROP, valued with the first
        // word's source text.
        if (alter && (u.equals("ADD") || u.equals("DROP")) && is(i + 1, "COLUMN")) {
            emit(u.equals("ADD") ? SymbolID.ADD : SymbolID.DROP, seg[i].start, seg[i + 1].end, seg[i].text, 0);
            return 2;
        }
        // ESCAPE followed by a one-character string becomes the same Character constant as {escape
        // 'c'}. The cast holds because STR values are always Strings.
        if (u.equals("ESCAPE") && i + 1 < seg.length && seg[i + 1].kind == STR
                && ((String) seg[i + 1].value).length() == 1) {
            emit(SymbolID.CONSTANT, seg[i].start, seg[i + 1].end,
                    new Character(((String) seg[i + 1].value).charAt(0)), 0);
            return 2;
        }
        if (u.equals("TRUE") || u.equals("FALSE")) {
            emit(SymbolID.CONSTANT, seg[i].start, seg[i].end, Boolean.valueOf(u.equals("TRUE")), 0);
            return 1;
        }
        if (u.equals("BETWEEN")) {
            // An AND that follows "x [NOT] BETWEEN y" at the same parenthesis depth belongs to
            // BETWEEN. BETWEEN(x, a, b), the function form, has no such AND.
            int before = last(1) == SymbolID.NOT ? last(2) : last(1);
            // Without a following "(" this is infix BETWEEN. With "(" it is infix only after an
            // operand, so "x BETWEEN (1) AND 3" expects an AND while "SELECT BETWEEN(x, 1, 3)"
            // does not.
            if (!isOp(i + 1, SymbolID.LPAREN) || operand(before))
                betweens.add(new Integer(depth));
            return emit(SymbolID.BETWEEN, i, i, 0);
        }
        // In "a BETWEEN 1 AND 2 AND b" the first AND becomes AND_4_BETWEEN and pops the entry, so
        // the second AND is an ordinary AND.
        if (u.equals("AND") && !betweens.isEmpty()
                && betweens.get(betweens.size() - 1).intValue() == depth) {
            betweens.remove(betweens.size() - 1);
            return emit(SymbolID.AND_4_BETWEEN, i, i, 0);
        }
        // CREATE TABLE t AS SELECT ...: AS outside parentheses ends the part where type names are
        // types, so type words in the query stay names.
        if (u.equals("AS") && createTable && depth == 0)
            ddl = false;
        // Hard keywords are checked before types and soft keywords, so a word in KEYWORDS never
        // becomes a NAME.
        Integer id = KEYWORDS.get(u);
        if (id != null)
            return emit(id.intValue(), i, i, 0);
        int[] type = TYPES.get(u);
        // A type follows the column or variable name (or AS in a sequence); elsewhere in these
        // statements, as in CHECK (date > ...), the word stays a name.
        if (type != null && (ddl && last(1) == SymbolID.NAME || sequence && last(1) == SymbolID.AS)) {
            // Types in the SQL_Type_1..SQL_Type_NUMBER range carry the Types code as value and
            // tag. The others carry their text as value and the code only as tag.
            if (type[0] >= SymbolID.SQL_Type_1 && type[0] <= SymbolID.SQL_Type_NUMBER)
                emit(type[0], seg[i].start, seg[i].end, new Integer(type[1]), type[1]);
            else
                emit(type[0], i, i, type[1]);
            return 1;
        }
        int soft = softKeyword(u, i);
        if (soft >= 0)
            return emit(soft, i, i, type != null ? type[1] : 0);
        // Whatever is left, including INT outside a type position, is a plain NAME.
        return emit(SymbolID.NAME, i, i, 0);
    }

    /** [NATURAL] [INNER | LEFT | RIGHT | FULL | CROSS] [OUTER] JOIN; returns 0 if none. */
    private int join(int i) {
        int j = i;
        boolean natural = is(j, "NATURAL");
        if (natural)
            j++;
        int tag = SymbolID.INNER;
        if (is(j, "INNER"))
            j++;
        else if (is(j, "LEFT")) {
            tag = SymbolID.LEFT;
            j++;
        } else if (is(j, "RIGHT")) {
            tag = SymbolID.RIGHT;
            j++;
        } else if (is(j, "FULL")) {
            tag = SymbolID.FULL;
            j++;
        } else if (is(j, "CROSS")) {
            tag = SymbolID.CROSS;
            j++;
        }
        if (is(j, "OUTER"))
            j++;
        if (!is(j, "JOIN"))
            return 0;
        emit(SymbolID.JOIN_Type, seg[i].start, seg[j].end,
                natural ? text.substring(seg[i].start, seg[j].end) : null, tag);
        return j - i + 1;
    }

    /**
     * Terminals that can end an operand. After one of them, BETWEEN followed by "(" is still
     * infix.
     */
    private static boolean operand(int id) {
        switch (id) {
        case SymbolID.NAME:
        case SymbolID.STRING:
        case SymbolID.INTEGER_VALUE:
        case SymbolID.FLOAT_VALUE:
        case SymbolID.CONSTANT:
        case SymbolID.NULL:
        case SymbolID.QUESTION_MARK:
        case SymbolID.RPAREN:
        case SymbolID.RCURLY_BRACE:
            return true;
        default:
            return false;
        }
    }

    /** INTERVAL starts an interval value: INTERVAL 5 DAY, INTERVAL ? DAY, INTERVAL x DAY. */
    private boolean interval(int i) {
        if (i + 1 >= seg.length)
            return false;
        int k = seg[i + 1].kind;
        return k == NUM || k == STR || k == PARAM || isOp(i + 1, SymbolID.LPAREN)
                || isOp(i + 1, SymbolID.MINUS) || k == WORD && i + 2 < seg.length && seg[i + 2].kind == WORD;
    }

    /** Returns the terminal of a soft keyword at i, or -1 when it is a name there. */
    private int softKeyword(String u, int i) {
        boolean call = isOp(i + 1, SymbolID.LPAREN);
        int prev = last(1);
        // These start statements, so they are keywords only as the statement's first word.
        if (u.equals("COMMIT") || u.equals("ROLLBACK") || u.equals("LOCK") || u.equals("UNLOCK")
                || u.equals("DECLARE") || u.equals("REINDEX") || u.equals("PACK") || u.equals("RELEASE"))
            return i == 0 ? symbol(u) : -1;
        // TRUNCATE is a keyword as the first word or before "(". As with the other words returned
        // directly here, its terminal comes from SymbolID rather than from SOFT.
        if (u.equals("TRUNCATE"))
            return i == 0 || call ? SymbolID.TRUNCATE : -1;
        if (u.equals("RENAME"))
            return i == 0 || alter ? SymbolID.RENAME : -1;
        // Covers SAVEPOINT s, RELEASE SAVEPOINT s, and ROLLBACK TO SAVEPOINT s.
        if (u.equals("SAVEPOINT"))
            return i == 0 || prev == SymbolID.RELEASE || prev == SymbolID.TO && is(0, "ROLLBACK")
                    ? SymbolID.SAVEPOINT : -1;
        // Object words are keywords only right after one of the verbs listed. DATABASE is also a
        // keyword in call form, as in DATABASE().
        if (u.equals("TABLE") || u.equals("INDEX") || u.equals("VIEW") || u.equals("CATALOG")
                || u.equals("SEQUENCE") || u.equals("DATABASE")) {
            switch (prev) {
            case SymbolID.CREATE:
            case SymbolID.CREATE_OR_REPLACE:
            case SymbolID.TEMPORARY:
            case SymbolID.DROP:
            case SymbolID.ALTER:
            case SymbolID.TRUNCATE:
            case SymbolID.PACK:
            case SymbolID.LOCK:
            case SymbolID.UNLOCK:
            case SymbolID.RENAME:
                return symbol(u);
            default:
                return u.equals("DATABASE") && call ? SymbolID.DATABASE : -1;
            }
        }
        if (u.equals("TEMPORARY"))
            return prev == SymbolID.CREATE || prev == SymbolID.CREATE_OR_REPLACE ? SymbolID.TEMPORARY : -1;
        // START is a keyword in sequence statements, or when WITH follows it.
        if (u.equals("START"))
            return sequence || is(i + 1, "WITH") ? SymbolID.START : -1;
        if (u.equals("INCREMENT") || u.equals("MINVALUE") || u.equals("MAXVALUE") || u.equals("CACHE")
                || u.equals("CYCLE") || u.equals("RESTART") || u.equals("NO"))
            return sequence ? symbol(u) : -1;
        if (u.equals("READ") || u.equals("WRITE") || u.equals("ONLY") || u.equals("UNCOMMITTED")
                || u.equals("COMMITTED") || u.equals("REPEATABLE") || u.equals("SERIALIZABLE"))
            return transaction ? symbol(u) : -1;
        // TOP needs SELECT, DISTINCT or ALL before it and a number after it, as in SELECT TOP 10.
        if (u.equals("TOP"))
            return (prev == SymbolID.SELECT || prev == SymbolID.DISTINCT || prev == SymbolID.ALL)
                    && i + 1 < seg.length && seg[i + 1].kind == NUM ? SymbolID.TOP : -1;
        // PERCENT only directly after TOP n.
        if (u.equals("PERCENT"))
            return prev == SymbolID.INTEGER_VALUE && last(2) == SymbolID.TOP ? SymbolID.PERCENT : -1;
        // LIMIT only before a number or '?'.
        if (u.equals("LIMIT"))
            return i + 1 < seg.length && (seg[i + 1].kind == NUM || seg[i + 1].kind == PARAM)
                    ? SymbolID.LIMIT : -1;
        if (u.equals("ROLLUP") || u.equals("CUBE"))
            return prev == SymbolID.WITH ? symbol(u) : -1;
        // PRIOR only in a statement with CONNECT BY, and only right after CONNECT BY or '='.
        if (u.equals("PRIOR"))
            return connectBy && (prev == SymbolID.CONNECT_BY || prev == SymbolID.EQUAL) ? SymbolID.PRIOR : -1;
        if (u.equals("PIVOT") || u.equals("UNPIVOT") || u.equals("CAST") || u.equals("GROUP_CONCAT"))
            return call ? symbol(u) : -1;
        // TRIM is a keyword only when FROM appears directly inside its parentheses, as in
        // TRIM(LEADING 'x' FROM s). Plain TRIM(s) stays a name.
        if (u.equals("TRIM"))
            return call && trimFrom(i + 1) ? SymbolID.TRIM : -1;
        if (u.equals("IF") || u.equals("LEFT") || u.equals("RIGHT"))
            return call ? symbol(u) : -1;
        // After AS these words stay names even before "(", as in CAST(x AS CHAR(10)).
        if (u.equals("CHAR") || u.equals("DATE") || u.equals("TIME") || u.equals("TIMESTAMP"))
            return call && prev != SymbolID.AS ? symbol(u) : -1;
        if (u.equals("ADD") || u.equals("MODIFY") || u.equals("COLUMN"))
            return alter ? symbol(u) : -1;
        // COMMENT is a keyword in DDL only before a string literal.
        if (u.equals("COMMENT"))
            return ddl && i + 1 < seg.length && seg[i + 1].kind == STR ? SymbolID.COMMENT : -1;
        // AUTO_INCREMENT is not a keyword right after "(" or ",", where a column name stands.
        if (u.equals("AUTO_INCREMENT"))
            return ddl && prev != SymbolID.LPAREN && prev != SymbolID.COMMA ? SymbolID.AUTO_INCREMENT : -1;
        if (u.equals("OF"))
            return indexStmt ? SymbolID.OF : -1;
        // CALL after "{", or after "?=" as in {?= call f(?)}, where the two preceding tokens are
        // QUESTION_MARK and EQUAL.
        if (u.equals("CALL"))
            return prev == SymbolID.LCURLY_BRACE
                    || prev == SymbolID.EQUAL && last(2) == SymbolID.QUESTION_MARK ? SymbolID.CALL : -1;
        if (u.equals("INTERVAL"))
            return interval(i) ? SymbolID.INTERVAL : -1;
        return -1;
    }

    /** True if the parenthesis at i holds FROM at its own level: TRIM(... FROM x). */
    private boolean trimFrom(int i) {
        int level = 0;
        for (int j = i; j < seg.length; j++) {
            if (isOp(j, SymbolID.LPAREN))
                level++;
            else if (isOp(j, SymbolID.RPAREN) && --level == 0)
                return false;
            else if (level == 1 && is(j, "FROM"))
                return true;
        }
        return false;
    }

    /**
     * Every caller passes only words that are keys of SOFT.
     */
    private static int symbol(String u) {
        return SOFT.get(u).intValue();
    }
}
