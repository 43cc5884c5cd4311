/*
 * Copies a list of sheets into an in-memory workbook, evaluates every formula there, and writes
 * the results back into the original cells. computeValues makes two passes over the same row and
 * column indices. The first pass builds one workbook sheet per Sheet, keyed by name, with a
 * workbook cell for each non-null SheetCell. After evaluateAll, the second pass looks each
 * workbook sheet up by that name and compares its cells' values and errors with the originals. Any
 * difference is written back and recorded as modified. errorCode turns the workbook's numeric
 * error codes into display text.
 */
package org.dalvivia.lightui.spreadsheet;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dordanex.spreadsheet.formula.EvaluationError;
import org.dordanex.spreadsheet.simple.SimpleCell;
import org.dordanex.spreadsheet.simple.SimpleFormulaEvaluator;
import org.dordanex.spreadsheet.simple.SimpleRow;
import org.dordanex.spreadsheet.simple.SimpleSheet;
import org.dordanex.spreadsheet.simple.SimpleWorkbook;
import org.dordanex.spreadsheet.usermodel.CellType;
import org.dordanex.spreadsheet.usermodel.FormulaError;
import org.dalvivia.lightui.spreadsheet.SheetCell.ValueType;

public class FormulaEvaluator {

    /**
     * Returns the evaluator's error list unchanged, together with the changed cells grouped by
     * sheet.
     */
    public static FormulaEvaluationResult computeValues(List<Sheet> sheets) {

        SimpleWorkbook wb = new SimpleWorkbook();

        // Cycle through all the existing sheets and cells, and convert them into a workbook that
        // can be evaluated.
        for (final Sheet s : sheets) {
            SimpleSheet sSheet = (SimpleSheet) wb.createSheet(s.getName());
            final int rowCount = s.getRowCount();

            for (int i = 0; i < rowCount; i++) {
                final SheetRow row = s.getRow(i);
                // A workbook row is created for every index, even when the SheetRow holds no
                // cells, so row i always exists in the workbook. The second pass relies on this
                // when it uses getRow(i) without a null check.
                final SimpleRow sRow = (SimpleRow) sSheet.createRow(i);

                final int cellsCount = row.getCellsCount();
                for (int j = 0; j < cellsCount; j++) {
                    final SheetCell cell = row.getCell(j);

                    if (cell != null) {

                        // Null SheetCells get no workbook cell, so their position stays empty in
                        // the workbook and is skipped again when results are read back.
                        final SimpleCell sCell = (SimpleCell) sRow.createCell(j);

                        Object value = cell.getValue();
                        // Values are mapped by Java type: BigDecimal as double, Boolean as
                        // boolean, Instant as Date, and String as is. Any other object is stored
                        // as its toString text, and null is stored as the empty string.
                        if (value instanceof BigDecimal) {
                            sCell.setCellValue(((BigDecimal) value).doubleValue());
                        } else if (value instanceof Boolean) {
                            sCell.setCellValue(((Boolean) value).booleanValue());
                        } else if (value instanceof Instant) {
                            sCell.setCellValue(Date.from((Instant) value));
                        } else if (value instanceof String) {
                            sCell.setCellValue((String) value);
                        } else {
                            sCell.setCellValue(value != null ? value.toString() : "");
                        }

                        // Only a non-empty formula is handed to the workbook, so cells with a null
                        // or empty formula stay plain constants.
                        if (cell.getFormula() != null && !cell.getFormula().isEmpty()) {
                            sCell.setCellFormula(cell.getFormula());
                        }
                    }
                }
            }
        }

        SimpleFormulaEvaluator evaluator = new SimpleFormulaEvaluator(wb);
        final List<EvaluationError> errors = evaluator.evaluateAll();
        // Collect all modified cells in the sheets
        final Map<Sheet, List<SheetCell>> modifiedBySheet = new LinkedHashMap<>();
        for (final Sheet s : sheets) {

            final List<SheetCell> modifiedCells = new ArrayList<>();
            modifiedBySheet.put(s, modifiedCells);
            // If no workbook sheet is found under this name, the sheet keeps its empty list of
            // modified cells.
            SimpleSheet sSheet = (SimpleSheet) wb.getSheet(s.getName());
            if (sSheet == null) {
                continue;
            }

            final int rowCount = s.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                final SheetRow row = s.getRow(i);

                final int cellsCount = row.getCellsCount();
                for (int j = 0; j < cellsCount; j++) {
                    final SheetCell cell = row.getCell(j);

                    if (cell != null) {

                        final SimpleRow sRow = (SimpleRow) sSheet.getRow(i);
                        final SimpleCell sCell = (SimpleCell) sRow.getCell(j);

                        if (sCell != null) {
                            // Get the data from the cell in the evaluated workbook
                            final Object oldValue = cell.getValue();
                            Object newValue = null;
                            String newError = null;

                            // If a formula is present, that's where there could be modifications
                            if (cell.getFormula() != null && !cell.getFormula().isEmpty()) {

                                if (sCell.getValueType() == CellType.NUMERIC) {
                                    cell.setValueType(ValueType.NUMERIC);
                                    // The BigDecimal(double) constructor keeps the exact binary
                                    // value. For example, 0.1 becomes
                                    // 0.1000000000000000055511151231257827021181583404541015625,
                                    // unlike the valueOf call used for constants below.
                                    newValue = new BigDecimal(sCell.getNumericCellValue());
                                } else if (sCell.getValueType() == CellType.STRING) {
                                    cell.setValueType(ValueType.STRING);
                                    newValue = sCell.getStringCellValue();
                                } else if (sCell.getValueType() == CellType.BOOLEAN) {
                                    cell.setValueType(ValueType.BOOLEAN);
                                    newValue = sCell.getBooleanCellValue();
                                } else if (sCell.getValueType() == CellType.ERROR) {
                                    cell.setValueType(ValueType.STRING);
                                    newValue = "";
                                    newError = errorCode(sCell.getErrorCellValue());
                                } else {
                                    cell.setValueType(ValueType.STRING);
                                    newValue = "";
                                }

                            } else {

                                // Constant cells are read back according to their own value type.
                                // A null NUMERIC, DATE or BOOLEAN value stays null instead of
                                // picking up whatever the empty-string workbook cell would report.
                                if (oldValue == null && (cell.getValueType() == ValueType.NUMERIC
                                        || cell.getValueType() == ValueType.DATE
                                        || cell.getValueType() == ValueType.BOOLEAN)) {
                                    newValue = null;
                                } else if (cell.getValueType() == ValueType.NUMERIC) {
                                    final double d = sCell.getNumericCellValue();
                                    // The old object is kept when it converts to the same double,
                                    // because BigDecimal.equals compares scale. For example, an
                                    // old 1.50 gives 1.5, and BigDecimal.valueOf(1.5) would not
                                    // equal 1.50, so the cell would wrongly count as modified.
                                    newValue = oldValue instanceof BigDecimal && ((BigDecimal) oldValue).doubleValue() == d
                                            ? oldValue : BigDecimal.valueOf(d);
                                } else if (cell.getValueType() == ValueType.STRING) {
                                    newValue = sCell.getStringCellValue();
                                } else if (cell.getValueType() == ValueType.DATE) {
                                    newValue = sCell.getDateCellValue().toInstant();
                                } else if (cell.getValueType() == ValueType.BOOLEAN) {
                                    newValue = sCell.getBooleanCellValue();
                                } else {
                                    // Throwing here ends computeValues without a result. Cells
                                    // already updated at earlier positions keep their new values.
                                    throw new IllegalStateException("Unknown cell type: " + cell.getValueType());
                                }
                            }

                            // Are values different?
                            if ((!Objects.equals(newValue, oldValue)) || !Objects.equals(newError, cell.getError())) {
                                cell.setRawValue(newValue);
                                cell.setError(newError);
                                modifiedCells.add(cell);
                            }
                        }
                    }
                }
            }
        }

        return new FormulaEvaluationResult(errors, modifiedBySheet);
    }

    /**
     * Maps a code through FormulaError.forInt to its standard text. If forInt throws
     * IllegalArgumentException, the raw code is embedded instead, so 99 yields "#ERR? (99)".
     */
    private static String errorCode(int errorCode) {
        try {
            final FormulaError err = FormulaError.forInt(errorCode);
            return err.getString();
        } catch (IllegalArgumentException e) {
            return "#ERR? (" + errorCode + ")";
        }
    }
}
