package org.dordanex.spreadsheet.usermodel;

/**
 * A named sheet of a workbook, holding rows by index.
 */
public interface Sheet {

	Row createRow(int rowNum);

	/**
	 * @return the row at that index, or null when none was created
	 */
	Row getRow(int rowNum);
}
