package org.dordanex.spreadsheet.simple;

import java.util.Collection;
import java.util.TreeMap;

import org.dordanex.spreadsheet.formula.EvaluationSheet;
import org.dordanex.spreadsheet.usermodel.Row;
import org.dordanex.spreadsheet.usermodel.Sheet;

/**
 * A sheet kept in memory, with its rows by index.
 */
public class SimpleSheet implements Sheet, EvaluationSheet {

	private final String name;
	/**
	 * Ordered by index, so getRows walks rows from the lowest index up.
	 */
	private final TreeMap<Integer, SimpleRow> rows = new TreeMap<>();

	SimpleSheet(String name) {
		this.name = name;
	}

	@Override
	public String getSheetName() {
		return this.name;
	}

	/**
	 * Creates the row at that index, replacing one already there.
	 */
	@Override
	public Row createRow(int rowNum) {
		final SimpleRow row = new SimpleRow(this, rowNum);
		// A row already at that index is dropped with all its cells.
		this.rows.put(rowNum, row);
		return row;
	}

	@Override
	public Row getRow(int rowNum) {
		return this.rows.get(rowNum);
	}

	Collection<SimpleRow> getRows() {
		// A view of the map, not a copy; later creations show through it.
		return this.rows.values();
	}
}
