package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;
import com.dorlafen.parsing.ParseResult;
import com.dorlafen.parsing.ParseStack;
import com.dorlafen.storage.ConnectionSettings;

import java.io.StringReader;
import java.sql.SQLException;

public class SqlParser extends ParseStack {

	protected static final short[][] actionTable = ByteCodec.toShortTable("");
	protected static final short[][] reduceTable = ByteCodec.toShortTable("");
	protected static final short[][] stateTable = ByteCodec.toShortTable("");

	protected TokenHandler tokenHandler;
	protected ConnectionSettings parserConfig;
	private int startState;
	private String initialSql = null;

	String sql;
	
	Lexer lexer = new Lexer();

	private int statementIndex;
	int statementCount;
	
	int tokenIndex;
	
	ObjectList resultStack = new ObjectList(5);
	ObjectList symbolStack = new ObjectList(5);

	public short[][] getActionTable() {
		return SqlParser.actionTable;
	}

	public short[][] getReduceTable() {
		return SqlParser.reduceTable;
	}

	public short[][] getStateTable() {
		return SqlParser.stateTable;
	}

	protected void initHandler() {
		tokenHandler = new TokenHandler();
	}

	public ParseResult performAction(int priority,
			ParseStack parserStack,
			ObjectStack converterStack,
			int code) throws Exception {
		ParseResult pr = tokenHandler.performAction(priority, parserStack,
				converterStack, code);
		return pr;
	}

	public int getInitialState() {
		return 0;
	}

	public int getInitialProduction() {
		return 0;
	}

	public int getEndSymbol() {
		return 0;
	}

	public int getErrorSymbol() {
		return 1;
	}

	public void initParse() throws Exception {
		tokenHandler.parserState = this;
		statementIndex = 0;
		statementCount = lexer.getTokenCount();
		tokenIndex = 0;
		resultStack.clear();
		symbolStack.clear();
	}

	public ParseResult nextToken() throws Exception {
		return lexer.getToken(statementIndex++);
	}

	protected SqlParser(ConnectionSettings sConfig) {
		this.parserConfig = sConfig;
	}

	private SqlParser(int startState, String initialSql) {
		this.startState = startState;
		this.initialSql = initialSql;
	}

	protected int getStartState() {
		return parserConfig == null ? startState : parserConfig.startState;
	}

	protected String getInitialSql() {
		return parserConfig == null ? initialSql : parserConfig.initialSql;
	}

	public void setSql(String sql) {
		this.sql = sql;
		lexer.setInput(new StringReader(sql));
	}
	
	// Parses the expression as a SELECT item and returns the first value of its first item.
	public static final Object parseSelectValue(int cType, String selectExpression,
			int parserStartState, String initialStatement)
			throws SQLException {
	
		try {
			SqlParser parser = new SqlParser(parserStartState, initialStatement);
	
			parser.lexer.cType = cType;

			parser.setSql("SELECT " + selectExpression);
			ResultNode rn = (ResultNode) ((StatementNode) parser.parse()
					.value).items.get(0);
			return rn
					.values
					.get(0);
		} catch (Exception e) {

			SQLException stmtException;
	
			if (e instanceof SQLException) {
				stmtException = SQLState.SQLException("Can't parse "
						+ selectExpression + "", 270336);
				stmtException.setNextException((SQLException) e);
			} else
				stmtException = SQLState.SQLException("Can't parse "
						+ selectExpression + "" + e.getMessage(), 270336);
			throw stmtException;
		}
	}

}
