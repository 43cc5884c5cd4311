package org.dordanex.spreadsheet.util;

/**
 * The place of a cell: zero-based row and column indexes, written as "A1", "B12", "AA3"...
 */
public class CellAddress {

	private final int row;
	private final int column;

	public CellAddress(int row, int column) {
		this.row = row;
		this.column = column;
	}

	/**
	 * @param column a zero-based column index
	 * @return its letters: 0 gives "A", 25 "Z", 26 "AA"
	 */
	private static String columnName(int column) {
		final StringBuilder sb = new StringBuilder();
		// Letters count from 1, not 0: column 27 gives c = 28, first 'B' from 27 % 26, then c = 1
		// adds 'A', so "AB".
		for (int c = column + 1; c > 0; c = (c - 1) / 26) {
			sb.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// The row is shown one-based: row 0, column 1 gives "B1".
		return columnName(this.column) + (this.row + 1);
	}
}
