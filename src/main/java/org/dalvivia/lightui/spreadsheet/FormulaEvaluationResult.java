package org.dalvivia.lightui.spreadsheet;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dordanex.spreadsheet.formula.EvaluationError;

/**
 * Result of a formula evaluation: the modified cells and the errors encountered.
 */
public class FormulaEvaluationResult {

    private final List<EvaluationError> errors;
    private final Map<Sheet, List<SheetCell>> modifiedCells;

    /**
     * The lists and the map are stored as given, not copied.
     */
    FormulaEvaluationResult(List<EvaluationError> errors, Map<Sheet, List<SheetCell>> modifiedCells) {
        this.errors = errors;
        this.modifiedCells = modifiedCells;
    }

    public List<EvaluationError> getErrors() {
        return this.errors;
    }

    public boolean hasErrors() {
        // This throws if the errors list passed to the constructor was null.
        return !this.errors.isEmpty();
    }

    public Map<Sheet, List<SheetCell>> getModifiedCells() {
        return this.modifiedCells;
    }

    /**
     * @return the modified cells of the given sheet, empty when none
     */
    public List<SheetCell> getModifiedCells(Sheet sheet) {
        final List<SheetCell> cells = this.modifiedCells.get(sheet);
        // Unknown sheets give an immutable empty list rather than null.
        return cells != null ? cells : Collections.<SheetCell> emptyList();
    }

}
