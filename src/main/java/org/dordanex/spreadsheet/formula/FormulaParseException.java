package org.dordanex.spreadsheet.formula;

/**
 * Thrown when the text of a formula cannot be read.
 */
public class FormulaParseException extends RuntimeException {

	/**
	 * Unchecked. The parser's messages end with the position and the full formula text.
	 */
	public FormulaParseException(String message) {
		super(message);
	}
}
