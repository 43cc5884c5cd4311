/*
 * Tests SimpleFormulaEvaluator on a SimpleWorkbook. The cases cover arithmetic, text, boolean and
 * comparison operators, French-named functions reading other cells and sheets, error codes, and
 * the error list that evaluateAll returns. Each test writes constants and formulas with the cell
 * and formula helpers, evaluates the whole workbook once, and then reads the cached results. The
 * format locale is set to French before each test and restored after, because TEXT output and the
 * decimal separator depend on it.
 */
package org.dordanex.spreadsheet.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dordanex.spreadsheet.formula.EvaluationError;
import org.dordanex.spreadsheet.formula.FormulaParseException;
import org.dordanex.spreadsheet.usermodel.CellType;
import org.dordanex.spreadsheet.usermodel.FormulaError;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimpleFormulaEvaluatorTest {
	/**
	 * Captured when the test instance is built, before setUp changes the default, so that tearDown
	 * can restore it.
	 */
	private final Locale locale = Locale.getDefault(Locale.Category.FORMAT);
	private SimpleWorkbook wb;
	private SimpleSheet sheet;

	@Before
	public void setUp() {
		Locale.setDefault(Locale.Category.FORMAT, Locale.FRENCH);
		this.wb = new SimpleWorkbook();
		this.sheet = (SimpleSheet) this.wb.createSheet("Feuille1");
	}

	@After
	public void tearDown() {
		Locale.setDefault(Locale.Category.FORMAT, this.locale);
	}

	/**
	 * Row and column are zero-based; the row is created on first use, and createCell is called
	 * every time.
	 */
	private SimpleCell cell(SimpleSheet s, int row, int col) {
		SimpleRow r = (SimpleRow) s.getRow(row);
		if (r == null)
			r = (SimpleRow) s.createRow(row);
		return (SimpleCell) r.createCell(col);
	}

	private SimpleCell formula(int row, int col, String formula) {
		final SimpleCell c = cell(this.sheet, row, col);
		c.setCellValue("");
		c.setCellFormula(formula);
		return c;
	}

	/** The formulas of SpreadsheetDemo, the lookup reading another sheet. */
	@Test
	public void demoValues() {
		final SimpleSheet matieres = (SimpleSheet) this.wb.createSheet("Matieres");
		final String[] names = { "Acier", "Aluminium", "Bronze", "Cuivre", "Fonte" };
		final double[] weights = { 7.85, 2.70, 8.80, 8.96, 7.20 };
		for (int i = 0; i < names.length; i++) {
			cell(matieres, i + 1, 0).setCellValue(names[i]);
			cell(matieres, i + 1, 1).setCellValue(weights[i]);
		}
		// D8 comes before D7, which it reads
		final SimpleCell d8 = formula(7, 3, "=10*D7");
		final SimpleCell a2 = formula(1, 0, "=TEXT(D1,\"mmmm\")");
		final SimpleCell a3 = formula(2, 0, "=CHOOSE(MONTH(D1),\"janvier\",\"février\",\"mars\",\"avril\",\"mai\",\"juin\",\"juillet\",\"août\","
				+ "\"septembre\",\"octobre\",\"novembre\",\"décembre\")");
		// D1 holds a date in the third month, so under the French locale both TEXT with "mmmm" and
		// CHOOSE on MONTH give "mars".
		cell(this.sheet, 0, 3).setCellValue(Date.from(LocalDateTime.of(2026, 3, 15, 12, 0).atZone(ZoneId.systemDefault()).toInstant()));
		cell(this.sheet, 1, 3).setCellValue(12);
		cell(this.sheet, 2, 3).setCellValue(0.3);
		final SimpleCell d4 = formula(3, 3, "D2+D3");
		cell(this.sheet, 5, 3).setCellValue("cuivre");
		// RECHERCHEV finds the lowercase "cuivre" against "Cuivre" with exact match 0, so the
		// lookup ignores case; it returns column 2, which is 8.96, and D8 = 10 * 8.96 = 89.6. Rows
		// of the range beyond the five filled ones are empty.
		final SimpleCell d7 = formula(6, 3, "=RECHERCHEV(D6,Matieres!A2:B11,2,0)");

		// An empty error list means no formula failed to parse or looped; D8 still gets its value,
		// even though it was created before D7, which it reads.
		assertTrue(new SimpleFormulaEvaluator(this.wb).evaluateAll().isEmpty());
		assertEquals("mars", a2.getStringCellValue());
		assertEquals("mars", a3.getStringCellValue());
		assertEquals(12.3, d4.getNumericCellValue(), 1e-9);
		assertEquals(8.96, d7.getNumericCellValue(), 1e-9);
		assertEquals(89.6, d8.getNumericCellValue(), 1e-9);
		assertEquals(CellType.NUMERIC, d8.getValueType());
		// without its formula, a cell keeps its last value
		a2.removeFormula();
		assertEquals(CellType.STRING, a2.getCellType());
	}

	@Test
	public void operators() {
		cell(this.sheet, 0, 0).setCellValue("4");
		final SimpleCell[] cells = { formula(1, 0, "1+2*3^2-A1/2"), formula(1, 1, "-2^2"), formula(1, 2, "50%*A1"), formula(1, 3, "\"a\"\"b\"&A1&(1=1)"),
				formula(1, 4, "A1>=4"), formula(1, 5, "\"abc\"<>\"ABC\""), formula(1, 6, "(Z9+1)*2"), formula(1, 7, "1/0"), formula(1, 8, "\"x\"+1"),
				formula(1, 9, "TEXT(1234.5;\"0.00\")") };
		new SimpleFormulaEvaluator(this.wb).evaluateAll();
		// Worked values: the text "4" in A1 counts as the number 4, so 1+2*3^2-A1/2 = 1+18-2 = 17.
		// -2^2 gives 4, so negation binds before ^. 50%*A1 = 0.5*4 = 2. "a""b" holds an escaped
		// quote, and & joins it with 4 and TRUE.
		assertEquals(17.0, cells[0].getNumericCellValue(), 0);
		assertEquals(4.0, cells[1].getNumericCellValue(), 0);
		assertEquals(2.0, cells[2].getNumericCellValue(), 0);
		assertEquals("a\"b4TRUE", cells[3].getStringCellValue());
		// A1>=4 is true with the text A1 read as a number, while "abc"<>"ABC" is false, so text
		// comparison ignores case.
		assertTrue(cells[4].getBooleanCellValue());
		assertEquals(CellType.BOOLEAN, cells[5].getValueType());
		assertTrue(!cells[5].getBooleanCellValue());
		// The empty cell Z9 counts as 0, so (0+1)*2 = 2.
		assertEquals(2.0, cells[6].getNumericCellValue(), 0);
		// Dividing by zero gives DIV0, and adding text that is not a number gives VALUE; both are
		// stored as error values, not thrown.
		assertEquals(FormulaError.DIV0.getCode(), cells[7].getErrorCellValue());
		assertEquals(FormulaError.VALUE.getCode(), cells[8].getErrorCellValue());
		// The semicolon works as an argument separator, and the French locale prints the decimal
		// comma, giving "1234,50".
		assertEquals("1234,50", cells[9].getStringCellValue());
	}

	@Test
	public void errorValues() {
		// SOMME is not a known function here, so the cell gets NAME, and A1+1 then passes that
		// NAME on. A missing sheet gives REF, a failed exact lookup in an empty range gives NA,
		// and F1 reading itself gives REF.
		final SimpleCell unknown = formula(0, 0, "=SOMME(1,2)");
		final SimpleCell badSheet = formula(0, 1, "=Nowhere!A1");
		final SimpleCell propagated = formula(0, 2, "=A1+1");
		final SimpleCell notFound = formula(0, 3, "=RECHERCHEV(\"x\",B3:C4,2,0)");
		final SimpleCell badParse = formula(0, 4, "=1+(2");
		final SimpleCell circular = formula(0, 5, "=F1*2");

		final List<EvaluationError> errors = new SimpleFormulaEvaluator(this.wb).evaluateAll();
		assertEquals(FormulaError.NAME.getCode(), unknown.getErrorCellValue());
		assertEquals(CellType.ERROR, unknown.getValueType());
		assertEquals(FormulaError.REF.getCode(), badSheet.getErrorCellValue());
		assertEquals(FormulaError.NAME.getCode(), propagated.getErrorCellValue());
		assertEquals(FormulaError.NA.getCode(), notFound.getErrorCellValue());
		assertEquals(FormulaError.REF.getCode(), circular.getErrorCellValue());
		// only the parse failure and the circular reference are reported
		assertEquals(2, errors.size());
		// The parse failure comes first in the list, and its entry carries the cell, the
		// FormulaParseException and the sheet it is on.
		assertEquals(badParse, errors.get(0).getCell());
		assertTrue(errors.get(0).getException() instanceof FormulaParseException);
		assertEquals("Feuille1", errors.get(0).getSheet().getSheetName());
		assertEquals(circular, errors.get(1).getCell());
	}
}
