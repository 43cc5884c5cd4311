package org.dordanex.spreadsheet.usermodel;

/**
 * What a cell holds, or for a formula cell, what its computed value is.
 */
public enum CellType {
	/**
	 * Used both for what a cell stores and for the type of a formula's computed value.
	 */
	NUMERIC, STRING, FORMULA, BLANK, BOOLEAN, ERROR
}
