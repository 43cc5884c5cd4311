package org.dordanex.spreadsheet.simple;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.spreadsheet.usermodel.Sheet;

/**
 * A workbook kept in memory: sheets in creation order, found by name.
 */
public class SimpleWorkbook {

	/**
	 * Names are not checked on creation, so duplicates can exist and getSheet finds the first.
	 */
	private final List<SimpleSheet> sheets = new ArrayList<>();

	public Sheet createSheet(String name) {
		final SimpleSheet sheet = new SimpleSheet(name);
		this.sheets.add(sheet);
		return sheet;
	}

	/**
	 * @return the first sheet with that name, or null; names are compared ignoring case, as in a
	 *         formula reference
	 */
	public Sheet getSheet(String name) {
		for (SimpleSheet sheet : this.sheets) {
			// A null name never matches, so the method then returns null.
			if (sheet.getSheetName().equalsIgnoreCase(name))
				return sheet;
		}
		return null;
	}

	/**
	 * The list itself, so changes made through it affect the workbook.
	 */
	List<SimpleSheet> getSheets() {
		return this.sheets;
	}
}
