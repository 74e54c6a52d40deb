package com.dorlafen.sql;

/**
 * A statement made only of comments (the Lexer emits COMMENT4SQL for it), statement code 195. Its
 * text is the inherited sqlText.
 */
class CommentStatement extends BaseRecord {
	/**
	 * Only the statement code is set here; the text comes from BaseRecord.
	 */
	protected CommentStatement() {
		type = 195;
	}
}
