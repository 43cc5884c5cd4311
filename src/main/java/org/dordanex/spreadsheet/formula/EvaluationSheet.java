package org.dordanex.spreadsheet.formula;

/**
 * A sheet as the formula evaluator sees it.
 */
public interface EvaluationSheet {

	String getSheetName();
}
