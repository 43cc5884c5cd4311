package org.dordanex.spreadsheet.formula;

import org.dordanex.spreadsheet.usermodel.Cell;

/**
 * A formula that could not be evaluated: the cell holding it and the cause.
 */
public class EvaluationError {

	private final EvaluationSheet sheet;
	private final Cell cell;
	private final Exception exception;

	/**
	 * No argument is checked. The evaluator passes either a parse error or an
	 * IllegalStateException for a circular reference.
	 */
	public EvaluationError(EvaluationSheet sheet, Cell cell, Exception exception) {
		this.sheet = sheet;
		this.cell = cell;
		this.exception = exception;
	}

	public EvaluationSheet getSheet() {
		return this.sheet;
	}

	public Cell getCell() {
		return this.cell;
	}

	public Exception getException() {
		return this.exception;
	}
}
