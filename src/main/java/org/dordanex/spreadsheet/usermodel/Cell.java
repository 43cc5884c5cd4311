package org.dordanex.spreadsheet.usermodel;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

import org.dordanex.spreadsheet.formula.FormulaParseException;
import org.dordanex.spreadsheet.util.CellAddress;
import org.dordanex.spreadsheet.util.CellRangeAddress;

/**
 * A cell of a spreadsheet row: its place, its type, its stored value or formula, and its
 * decorations (style, comment, hyperlink).
 */
public interface Cell {

	int getColumnIndex();

	int getRowIndex();

	Row getRow();

	CellAddress getAddress();

	void setCellType(CellType cellType);

	void setBlank();

	/**
	 * For a formula cell, the type of its computed value comes from getCachedFormulaResultType.
	 */
	CellType getCellType();

	/**
	 * @return the type of the value last computed for a formula cell
	 */
	CellType getCachedFormulaResultType();

	void setCellValue(double value);

	void setCellValue(Date value);

	void setCellValue(LocalDateTime value);

	void setCellValue(Calendar value);

	void setCellValue(RichTextString value);

	void setCellValue(String value);

	void setCellValue(boolean value);

	/**
	 * @param value an error code, see {@link FormulaError#getCode()}
	 */
	void setCellErrorValue(int value);

	void setCellFormula(String formula) throws FormulaParseException, IllegalStateException;

	void removeFormula() throws IllegalStateException;

	String getCellFormula();

	double getNumericCellValue();

	Date getDateCellValue();

	LocalDateTime getLocalDateTimeCellValue();

	RichTextString getRichStringCellValue();

	String getStringCellValue();

	boolean getBooleanCellValue();

	/**
	 * A code like those given to setCellErrorValue; FormulaError.forInt maps it back and throws
	 * for a code it does not know.
	 */
	int getErrorCellValue();

	void setCellStyle(CellStyle style);

	CellStyle getCellStyle();

	void setAsActiveCell();

	void setCellComment(Comment comment);

	Comment getCellComment();

	void removeCellComment();

	Hyperlink getHyperlink();

	void setHyperlink(Hyperlink link);

	void removeHyperlink();

	CellRangeAddress getArrayFormulaRange();

	boolean isPartOfArrayFormulaGroup();
}
