/*
 * Rebuilds the two-sheet workbook of the spreadsheet demo and runs FormulaEvaluator.computeValues
 * over both sheets. It checks the computed values, the per-cell error, and which cells the result
 * reports as modified. The format locale is forced to French for month names and restored in a
 * finally block.
 */
package org.dalvivia.lightui.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

import org.junit.Test;

public class FormulaEvaluatorTest {

    /**
     * The value's type picks the setter: a LocalDateTime becomes an Instant in the system zone,
     * and anything that is not a BigDecimal is cast to String.
     */
    private static SheetCell put(Sheet sheet, String pos, Object value, String formula) {
        final SheetCell cell = new SheetCell();
        if (value instanceof BigDecimal)
            cell.setValue((BigDecimal) value);
        else if (value instanceof LocalDateTime)
            cell.setValue(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        else
            cell.setValue((String) value);
        cell.setFormula(formula);
        sheet.put(pos, cell);
        return cell;
    }

    /** The computation SpreadsheetDemo runs, across its two sheets. */
    @Test
    public void computeValues() {
        final Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        // French month names make TEXT(D1,"mmmm") give "mars" for a March date.
        Locale.setDefault(Locale.Category.FORMAT, Locale.FRENCH);
        try {
            final LightUISpreadsheet spreadsheet = new LightUISpreadsheet();
            final Sheet sheet = new Sheet();
            sheet.setName("Feuille1");
            final Sheet matieres = new Sheet();
            matieres.setName("Matieres");
            put(matieres, "A2", "Bronze", null);
            put(matieres, "B2", new BigDecimal("8.80"), null);
            put(matieres, "A3", "Cuivre", null);
            put(matieres, "B3", new BigDecimal("8.96"), null);
            put(sheet, "D1", LocalDateTime.of(2026, 3, 15, 12, 0), null);
            final SheetCell a2 = put(sheet, "A2", "", "=TEXT(D1,\"mmmm\")");
            // MONTH(D1) is 3, so CHOOSE picks its third choice, "mars".
            final SheetCell a3 = put(sheet, "A3", "", "=CHOOSE(MONTH(D1),\"janvier\",\"février\",\"mars\")");
            put(sheet, "D6", "Cuivre", null);
            // "Cuivre" is looked up in column A of Matieres with an exact match, and column 2 of
            // its row gives 8.96.
            final SheetCell d7 = put(sheet, "D7", new BigDecimal(0), "=RECHERCHEV(D6,Matieres!A2:B11,2,0)");
            // 10 × 8.96 = 89.6, which is asserted below.
            final SheetCell d8 = put(sheet, "D8", "", "=10*D7");
            // This formula ends with the error #NAME? instead of a sum.
            final SheetCell d9 = put(sheet, "D9", "", "=SOMME(D7,D8)");
            spreadsheet.add(sheet);
            spreadsheet.add(matieres);

            final FormulaEvaluationResult result = FormulaEvaluator.computeValues(spreadsheet.getSheets());
            assertTrue(result.getErrors().isEmpty());
            assertEquals("mars", a2.getValue());
            assertEquals("mars", a3.getValue());
            assertEquals(0, new BigDecimal("8.96").compareTo((BigDecimal) d7.getValue()));
            assertEquals(0, new BigDecimal("89.6").compareTo((BigDecimal) d8.getValue()));
            assertNull(d8.getError());
            assertEquals("#NAME?", d9.getError());
            // Five cells are reported as modified: A2, A3, D7, D8 and D9, the cells with formulas;
            // D1 and D6 hold plain values.
            assertEquals(5, result.getModifiedCells(sheet).size());
            // plain values such as 8.80 come back unchanged
            assertTrue(result.getModifiedCells(matieres).isEmpty());
        } finally {
            // Restoring the locale keeps the French setting from reaching other tests.
            Locale.setDefault(Locale.Category.FORMAT, locale);
        }
    }
}
