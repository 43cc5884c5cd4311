package org.dordanex.spreadsheet.simple;

import java.util.Collection;
import java.util.TreeMap;

import org.dordanex.spreadsheet.usermodel.Cell;
import org.dordanex.spreadsheet.usermodel.Row;
import org.dordanex.spreadsheet.usermodel.Sheet;

/**
 * A row kept in memory, with its cells by column index.
 */
public class SimpleRow implements Row {

	private final SimpleSheet sheet;
	private final int rowNum;
	/**
	 * Ordered by column, so getCells walks cells from the lowest column up.
	 */
	private final TreeMap<Integer, SimpleCell> cells = new TreeMap<>();

	SimpleRow(SimpleSheet sheet, int rowNum) {
		this.sheet = sheet;
		this.rowNum = rowNum;
	}

	/**
	 * Creates a blank cell at that column, replacing one already there.
	 */
	@Override
	public Cell createCell(int column) {
		final SimpleCell cell = new SimpleCell(this, column);
		// A cell already at that column is dropped from the row.
		this.cells.put(column, cell);
		return cell;
	}

	@Override
	public Cell getCell(int column) {
		// Null when no cell was created at that column.
		return this.cells.get(column);
	}

	@Override
	public int getRowNum() {
		return this.rowNum;
	}

	@Override
	public Sheet getSheet() {
		return this.sheet;
	}

	Collection<SimpleCell> getCells() {
		// A view of the map, not a copy; later creations show through it.
		return this.cells.values();
	}
}
