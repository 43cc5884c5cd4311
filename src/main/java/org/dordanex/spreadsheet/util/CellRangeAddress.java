/*
 * Holds an immutable rectangular cell range as four zero-based inclusive bounds, set once by the
 * constructor and read back through getters.
 */
package org.dordanex.spreadsheet.util;

/**
 * A rectangle of cells, bounds included, with zero-based indexes.
 */
public class CellRangeAddress {

	private final int firstRow;
	private final int lastRow;
	private final int firstColumn;
	private final int lastColumn;

	/**
	 * Arguments come as both row bounds, then both column bounds, and are stored as given without
	 * checking their order.
	 */
	public CellRangeAddress(int firstRow, int lastRow, int firstColumn, int lastColumn) {
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.firstColumn = firstColumn;
		this.lastColumn = lastColumn;
	}

	public int getFirstRow() {
		return this.firstRow;
	}

	public int getLastRow() {
		return this.lastRow;
	}

	public int getFirstColumn() {
		return this.firstColumn;
	}

	public int getLastColumn() {
		return this.lastColumn;
	}
}
