package org.dordanex.spreadsheet.formula;

/**
 * A cell as the formula evaluator sees it.
 */
public interface EvaluationCell {

	/**
	 * @return an object that is the same for every access to this cell
	 */
	Object getIdentityKey();

	/**
	 * SimpleFormulaEvaluator casts the returned sheet to SimpleSheet.
	 */
	EvaluationSheet getEvaluationSheet();
}
