/*
 * Holds one spreadsheet cell in memory and serves it both to the user model (Cell) and to formula
 * evaluation (EvaluationCell). Two type fields work together: cellType says what the cell is and
 * stays FORMULA from setCellFormula until removeFormula, while valueType records the kind of value
 * last stored, which removeFormula falls back to. Each kind of value has its own field and each
 * setter writes only its own, so values of other kinds stay behind. Row index and sheet come from
 * the owning row on each call.
 */
package org.dordanex.spreadsheet.simple;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import org.dordanex.spreadsheet.formula.EvaluationCell;
import org.dordanex.spreadsheet.formula.EvaluationSheet;
import org.dordanex.spreadsheet.formula.FormulaParseException;
import org.dordanex.spreadsheet.usermodel.Cell;
import org.dordanex.spreadsheet.usermodel.CellStyle;
import org.dordanex.spreadsheet.usermodel.CellType;
import org.dordanex.spreadsheet.usermodel.Comment;
import org.dordanex.spreadsheet.usermodel.Hyperlink;
import org.dordanex.spreadsheet.usermodel.RichTextString;
import org.dordanex.spreadsheet.usermodel.Row;
import org.dordanex.spreadsheet.util.CellAddress;
import org.dordanex.spreadsheet.util.CellRangeAddress;

public class SimpleCell implements Cell, EvaluationCell {
	private final SimpleRow row;
	private final int columnIndex;
	
	/**
	 * Stays FORMULA while a formula is set, so value setters then store a cached result without
	 * changing it.
	 */
	private CellType cellType = CellType.BLANK;
	private CellType valueType = CellType.BLANK;
	
	/**
	 * Dates of all three kinds are stored here as milliseconds since the epoch, e.g. a Date one
	 * second after the epoch stores 1000.0.
	 */
	private double numericValue = 0;
	private String stringValue = "";
	private boolean booleanValue = false;
	private int errorValue = 0;
	
	private String formula = null;
	private CellStyle cellStyle = null;
	private Comment comment = null;
	private Hyperlink hyperlink = null;
	
	public SimpleCell(SimpleRow row, int columnIndex) {
		this.row = row;
		this.columnIndex = columnIndex;
	}
	
	@Override
	public int getColumnIndex() {
		return columnIndex;
	}
	
	@Override
	public int getRowIndex() {
		return row.getRowNum();
	}
	
	@Override
	public EvaluationSheet getEvaluationSheet() {
		// The row's sheet must implement EvaluationSheet, or this cast throws ClassCastException.
		return (EvaluationSheet) row.getSheet();
	}
	@Override
	public Row getRow() {
		return this.row;
	}
	
	@Override
	public void setCellType(CellType cellType) {
		// Changes only the reported type; stored values and valueType stay as they were, so
		// setting STRING on a numeric cell makes getStringCellValue return the last string stored,
		// or an empty string.
		this.cellType = cellType;
	}
	
	@Override
	public void setBlank() {
		// Style, comment and hyperlink are kept.
		cellType = CellType.BLANK;
		valueType = CellType.BLANK;
		stringValue = "";
		numericValue = 0;
		booleanValue = false;
		formula = null;
	}
	
	@Override
	public CellType getCellType() {
		return cellType;
	}
	
	public CellType getValueType() {
		return valueType;
	}
	
	@Override
	public CellType getCachedFormulaResultType() {
		if (cellType != CellType.FORMULA)
			throw new IllegalStateException("Not a formula cell");
		
		// Simple implementation: assume numeric for formula cells
		// A real implementation would track the cached value type
		return CellType.NUMERIC;
	}
	
	@Override
	public void setCellValue(double value) {
		// On a formula cell the formula stays and the number becomes its cached result: after
		// setCellFormula("A1+1") and setCellValue(3.0), getCellType is FORMULA and
		// getNumericCellValue is 3.0.
		if (cellType != CellType.FORMULA)
			cellType = CellType.NUMERIC;
		valueType = CellType.NUMERIC;
		numericValue = value;
	}

	@Override
	public void setCellValue(Date value) {
		if (cellType != CellType.FORMULA)
			cellType = CellType.NUMERIC;		valueType = CellType.NUMERIC;

		numericValue = (value != null) ? value.getTime() : 0;
	}

	@Override
	public void setCellValue(LocalDateTime value) {
		if (cellType != CellType.FORMULA) cellType = CellType.NUMERIC;
		// The stored number is milliseconds since the epoch, taken in the system time zone. A null value stores 0.
		numericValue = (value != null) ? value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : 0;
		valueType = CellType.NUMERIC;	}

	@Override
	public void setCellValue(Calendar value) {
		if (cellType != CellType.FORMULA) cellType = CellType.NUMERIC;
		valueType = CellType.NUMERIC;
		numericValue = (value != null) ? value.getTimeInMillis() : 0;

	}

	@Override
	public void setCellValue(RichTextString value) {
        if (cellType != CellType.FORMULA) cellType = CellType.STRING;
		valueType = CellType.STRING;
		// Only the plain text is kept; the formatting runs of the rich string are dropped.
		stringValue = (value != null) ? value.getString() : "";

	}

	@Override
	public void setCellValue(String value) {
        if (cellType != CellType.FORMULA)
            cellType = CellType.STRING;
		valueType = CellType.STRING;
		stringValue = (value != null) ? value : "";
	}
	
	@Override
	public void setCellFormula(String formula) throws FormulaParseException, IllegalStateException {
		// No parsing or checking happens here; the text is stored as given, and valueType and the
		// stored values are left as they were.
		cellType = CellType.FORMULA;
		this.formula = formula;
	}
	
	@Override
	public void removeFormula() throws IllegalStateException {
		if (cellType != CellType.FORMULA)
			throw new IllegalStateException("Not a formula cell");
		// Removing a formula leaves a cell of the kind of the value last stored, which stays.
		cellType = valueType;
		formula = null;
	}
	
	@Override
	public String getCellFormula() {
		if (cellType != CellType.FORMULA)
			throw new IllegalStateException("Not a formula cell");
		return formula;
	}
	
	@Override
	public double getNumericCellValue() {
		// Returns the numeric field whatever the type, so a string cell gives the last number
		// stored, or 0 if none was.
		return numericValue;
	}

	/**
	 * Reads numericValue back as milliseconds; any fraction is truncated, and a cell never given a
	 * number yields the epoch instant.
	 */
	@Override
	public Date getDateCellValue() {
		// Convert numeric value back to date
		return new Date((long) numericValue);
	}

	@Override
	public LocalDateTime getLocalDateTimeCellValue() {
		// TODO: Implement proper conversion from numeric value to LocalDateTime
		return null;
	}

	@Override
	public RichTextString getRichStringCellValue() {
		// TODO: Implement proper RichTextString wrapper
		return null;
	}

	@Override
	public String getStringCellValue() {
		// An empty string, not null, when no string was ever stored or after setBlank.
		return stringValue;
	}
	
	@Override
	public void setCellValue(boolean value) {
		if (cellType != CellType.FORMULA)
			cellType = CellType.BOOLEAN;
		valueType = CellType.BOOLEAN;
		booleanValue = value;
	}
	
	@Override
	public void setCellErrorValue(int value) {
		// errorValue stays apart from the other stored values.
		if (cellType != CellType.FORMULA)
			cellType = CellType.ERROR;
		valueType = CellType.ERROR;
		errorValue = value;
	}
	
	@Override
	public boolean getBooleanCellValue() {
		return booleanValue;
	}
	
	@Override
	public int getErrorCellValue() {
		return errorValue;
	}
	
	@Override
	public void setCellStyle(CellStyle style) {
		this.cellStyle = style;
	}
	
	@Override
	public CellStyle getCellStyle() {
		return cellStyle;
	}
	
	@Override
	public void setAsActiveCell() {
		// Simple implementation - does nothing for now
		// Could set this as the active cell in the sheet for UI purposes
	}
	
	@Override
	public CellAddress getAddress() {
		// A new address on each call, built from the row's current index.
		return new CellAddress(getRowIndex(), columnIndex);
	}
	
	@Override
	public void setCellComment(Comment comment) {
		this.comment = comment;
	}
	
	@Override
	public Comment getCellComment() {
		return comment;
	}
	
	@Override
	public void removeCellComment() {
		this.comment = null;
	}
	
	@Override
	public Hyperlink getHyperlink() {
		return hyperlink;
	}
	
	@Override
	public void setHyperlink(Hyperlink link) {
		this.hyperlink = link;
	}
	
	@Override
	public void removeHyperlink() {
		this.hyperlink = null;
	}	
	@Override
	public CellRangeAddress getArrayFormulaRange() {
		// Simple implementation - no array formula support yet
		return null;
	}
	
	@Override
	public boolean isPartOfArrayFormulaGroup() {
		// Simple implementation - no array formula support yet
		return false;
	}
	
	/**
	 * Returns the cell object itself; as equals is not overridden here, two distinct cells at the
	 * same address give different keys.
	 */
	@Override
	public Object getIdentityKey() {
		// Simple implementation - return this cell as identity key
		// A more sophisticated implementation might use cell address
		return this;
	}
	
	@Override
	public String toString() {
		// Shows the formula, null for non-formula cells, and only the numeric value, whatever the
		// value type.
		return super.toString() + " " + this.formula + " val:" + this.numericValue + " type:" + this.getCellType() ;
	}
	
	
	public void dump(PrintStream out) {
		out.println("Cell " + this.getAddress() + " Type: " + this.getCellType());
		
		// Switches on cellType, not valueType, so a formula cell always prints its numeric field
		// even when its cached value is a string or boolean.
		switch (this.getCellType()) {
			case NUMERIC:
				out.println("  Numeric value: " + this.getNumericCellValue());
				break;
			case STRING:
				out.println("  String value: " + this.getStringCellValue());
				break;
			case FORMULA:
                // Cannot throw here, as this case is reached only for FORMULA cells.
                out.println("  Formula: " + this.getCellFormula() );
				out.println("  Numeric value: " + this.getNumericCellValue());
				break;
			case BLANK:
				out.println("  (blank)");
				break;
			case BOOLEAN:
				out.println("  Boolean value: " + this.getBooleanCellValue());
				break;
			case ERROR:
				out.println("  Error value: " + this.getErrorCellValue());
				break;
			default:
				out.println("  Unknown cell type");
				break;
		}
	}
}
