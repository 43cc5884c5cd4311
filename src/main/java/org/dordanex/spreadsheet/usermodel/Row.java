package org.dordanex.spreadsheet.usermodel;

/**
 * A row of a sheet, holding cells by column index.
 */
public interface Row {

	/**
	 * In SimpleRow, a cell already at that column is replaced.
	 */
	Cell createCell(int column);

	/**
	 * @return the cell at that column, or null when none was created
	 */
	Cell getCell(int column);

	int getRowNum();

	Sheet getSheet();
}
