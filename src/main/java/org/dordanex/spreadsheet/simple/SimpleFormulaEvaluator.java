package org.dordanex.spreadsheet.simple;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.dordanex.spreadsheet.formula.EvaluationError;
import org.dordanex.spreadsheet.formula.FormulaParseException;
import org.dordanex.spreadsheet.simple.FormulaParser.Node;
import org.dordanex.spreadsheet.usermodel.CellType;
import org.dordanex.spreadsheet.usermodel.FormulaError;
import org.dordanex.spreadsheet.util.CellRangeAddress;

/**
 * Computes the formula cells of a {@link SimpleWorkbook} and stores each result in its cell.
 * <p>
 * Values are numbers (Double), texts, booleans, {@link FormulaError}s and, for ranges, areas of
 * cells. An empty cell, or a cell holding an empty text, counts as 0 for numbers, "" for texts
 * and FALSE for booleans. Dates are numbers of milliseconds since the epoch, the way
 * {@link SimpleCell} stores them, and are read in the default time zone. Known functions: TEXT,
 * CHOOSE, MONTH and RECHERCHEV (VLOOKUP); any other name gives #NAME?.
 */
public class SimpleFormulaEvaluator {

	/** The value of an empty cell. */
	private static final Object BLANK = new Object();
	/**
	 * Unlike the parser's pattern, this one allows a sign, so texts such as " -3 " or "+1e2" read
	 * as numbers after trimming.
	 */
	private static final Pattern NUMBER = Pattern.compile("[+-]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");

	/** A range of cells, as given to a function. */
	private static final class Area {
		final SimpleSheet sheet;
		final CellRangeAddress range;

		Area(SimpleSheet sheet, CellRangeAddress range) {
			this.sheet = sheet;
			this.range = range;
		}

		/**
		 * Bounds are inclusive: A1:C3 has 3 rows and 3 columns.
		 */
		int rows() {
			return this.range.getLastRow() - this.range.getFirstRow() + 1;
		}

		int columns() {
			return this.range.getLastColumn() - this.range.getFirstColumn() + 1;
		}
	}

	private final SimpleWorkbook workbook;
	/** Computed values of the formula cells, by identity key. */
	private final Map<Object, Object> values = new HashMap<>();
	/**
	 * Cells being computed right now. Meeting one of them again means a cycle.
	 */
	private final Set<Object> inProgress = new HashSet<>();
	private List<EvaluationError> errors;

	public SimpleFormulaEvaluator(SimpleWorkbook workbook) {
		this.workbook = workbook;
	}

	/**
	 * Computes every formula cell, the cells it reads first, and stores the results in the cells.
	 * 
	 * @return the formulas that could not be read and the circular references
	 */
	public List<EvaluationError> evaluateAll() {
		// Results last for one run only, so each call reads every cell again.
		this.values.clear();
		this.errors = new ArrayList<>();
		for (SimpleSheet sheet : this.workbook.getSheets()) {
			for (SimpleRow row : sheet.getRows()) {
				for (SimpleCell cell : row.getCells()) {
					// Cells already computed as inputs of earlier formulas are found in the values
					// map and are not computed twice.
					if (cell.getCellType() == CellType.FORMULA)
						evaluate(cell);
				}
			}
		}
		return this.errors;
	}

	private Object evaluate(SimpleCell cell) {
		final Object key = cell.getIdentityKey();
		Object value = this.values.get(key);
		// Stored values are never null, because result turns an empty cell into 0. So null means
		// not computed yet.
		if (value != null)
			return value;
		final SimpleSheet sheet = (SimpleSheet) cell.getEvaluationSheet();
		// A cell met again while it is being computed is part of a cycle. That inner read gives
		// #REF! and is logged, and the outer formula goes on with it.
		if (!this.inProgress.add(key)) {
			this.errors.add(new EvaluationError(sheet, cell, new IllegalStateException("Circular reference to " + cell.getAddress())));
			return FormulaError.REF;
		}
		try {
			// Runtime exceptions other than parse errors pass through. The finally block still
			// clears the in-progress mark.
			value = result(FormulaParser.parse(cell.getCellFormula()).eval(this, sheet));
		} catch (FormulaParseException e) {
			this.errors.add(new EvaluationError(sheet, cell, e));
			// A formula that can't be read gives #NAME?.
			value = FormulaError.NAME;
		} finally {
			this.inProgress.remove(key);
		}
		this.values.put(key, value);
		// result leaves only Double, String, Boolean or FormulaError, so the cast in the last
		// branch holds. These setters keep the cell a FORMULA cell.
		if (value instanceof Double) {
			cell.setCellValue((Double) value);
		} else if (value instanceof String) {
			cell.setCellValue((String) value);
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else {
			cell.setCellErrorValue(((FormulaError) value).getCode());
		}
		return value;
	}

	/** The value a formula cell keeps: a range gives #VALUE!, an empty cell 0. */
	private Object result(Object value) {
		value = scalar(value);
		if (value == BLANK)
			return 0.0;
		if (value instanceof Area)
			return FormulaError.VALUE;
		// Infinite or NaN results, such as 10^400 or (-8)^0.5, become #NUM!.
		if (value instanceof Double && !Double.isFinite((Double) value))
			return FormulaError.NUM;
		return value;
	}

	private Object cellValue(SimpleCell cell) {
		if (cell == null)
			return BLANK;
		switch (cell.getCellType()) {
		case FORMULA:
			return evaluate(cell);
		case NUMERIC:
			return cell.getNumericCellValue();
		case STRING:
			// An empty text reads as an empty cell, so it counts as 0 in arithmetic.
			return cell.getStringCellValue().isEmpty() ? BLANK : cell.getStringCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case ERROR:
			try {
				// Unknown error codes read as #VALUE!.
				return FormulaError.forInt(cell.getErrorCellValue());
			} catch (IllegalArgumentException e) {
				return FormulaError.VALUE;
			}
		default:
			return BLANK;
		}
	}

	private Object valueAt(Area area, int row, int column) {
		final SimpleRow r = (SimpleRow) area.sheet.getRow(area.range.getFirstRow() + row);
		// A missing row, or a null cell, reads as empty.
		return cellValue(r == null ? null : (SimpleCell) r.getCell(area.range.getFirstColumn() + column));
	}

	/** A range of one cell gives that cell's value. */
	private Object scalar(Object value) {
		if (value instanceof Area) {
			final Area area = (Area) value;
			// An area of several cells stays an area. Callers that need one value turn it into
			// #VALUE!.
			return area.rows() == 1 && area.columns() == 1 ? valueAt(area, 0, 0) : value;
		}
		return value;
	}

	// Called by the nodes of FormulaParser

	Object reference(String sheetName, CellRangeAddress range, boolean single, SimpleSheet sheet) {
		// A reference without a sheet name points to the sheet holding the formula. An unknown
		// sheet name gives #REF!.
		final SimpleSheet target = sheetName == null ? sheet : (SimpleSheet) this.workbook.getSheet(sheetName);
		if (target == null)
			return FormulaError.REF;
		final Area area = new Area(target, range);
		return single ? valueAt(area, 0, 0) : area;
	}

	Object unknownName() {
		return FormulaError.NAME;
	}

	Object negate(boolean minus, Object value) {
		final Object n = number(scalar(value));
		// A "+" sign still converts: +"3" gives 3 and -TRUE gives -1. Errors pass through
		// unchanged.
		return minus && n instanceof Double ? -(Double) n : n;
	}

	Object operate(String op, Object left, Object right) {
		left = scalar(left);
		right = scalar(right);
		// Errors win over every other value, the left one first.
		if (left instanceof FormulaError)
			return left;
		if (right instanceof FormulaError)
			return right;
		if (left instanceof Area || right instanceof Area)
			return FormulaError.VALUE;
		// Comparisons and & run before any number conversion, so texts compare as texts and 1&2
		// gives "12".
		switch (op) {
		case "&":
			return text(left) + text(right);
		case "=":
			// Values of different kinds are never equal: 1="1" is FALSE.
			return compare(left, right) == 0;
		case "<>":
			return compare(left, right) != 0;
		case "<":
			return compare(left, right) < 0;
		case ">":
			return compare(left, right) > 0;
		case "<=":
			return compare(left, right) <= 0;
		case ">=":
			return compare(left, right) >= 0;
		}
		final Object l = number(left);
		final Object r = number(right);
		if (!(l instanceof Double))
			return l;
		if (!(r instanceof Double))
			return r;
		final double x = (Double) l;
		final double y = (Double) r;
		switch (op) {
		case "+":
			return x + y;
		case "-":
			return x - y;
		case "*":
			return x * y;
		case "/":
			// Dividing by 0, including by an empty cell, gives #DIV/0!.
			return y == 0 ? FormulaError.DIV0 : x / y;
		default:
			// Only ^ reaches this point; the parser makes no other binary operator.
			return Math.pow(x, y);
		}
	}

	Object call(String name, List<Node> args, SimpleSheet sheet) {
		// Names arrive upper-cased by the parser, so "text(...)" matches too. A wrong number of
		// arguments gives #VALUE!.
		switch (name) {
		case "TEXT":
			return args.size() == 2 ? text(scalar(args.get(0).eval(this, sheet)), scalar(args.get(1).eval(this, sheet))) : FormulaError.VALUE;
		case "CHOOSE":
			return args.size() >= 2 ? choose(args, sheet) : FormulaError.VALUE;
		case "MONTH":
			return args.size() == 1 ? month(scalar(args.get(0).eval(this, sheet))) : FormulaError.VALUE;
		case "RECHERCHEV":
			return args.size() == 3 || args.size() == 4 ? lookup(args, sheet) : FormulaError.VALUE;
		default:
			return unknownName();
		}
	}

	// Functions

	/** TEXT(value, format): a date format (d, m, y, h, s) or a DecimalFormat pattern. */
	private Object text(Object value, Object format) {
		if (value instanceof FormulaError)
			return value;
		if (format instanceof FormulaError)
			return format;
		final Object n = number(value);
		// A text that isn't a number comes back unchanged: TEXT("abc";"0") gives "abc".
		if (!(n instanceof Double))
			return value instanceof String ? value : n;
		final String f = text(format);
		final Locale locale = Locale.getDefault(Locale.Category.FORMAT);
		if (f.isEmpty() || f.equalsIgnoreCase("General"))
			return text(n);
		// Checked before DecimalFormat, so a number pattern holding d, m, y, h or s outside quotes
		// is taken as a date format.
		if (isDateFormat(f))
			return formatDate(dateTime((Double) n), f, locale);
		try {
			final DecimalFormat decimalFormat = new DecimalFormat(f, DecimalFormatSymbols.getInstance(locale));
			// HALF_UP, so TEXT(2.5;"0") gives "3" rather than DecimalFormat's default "2".
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
			return decimalFormat.format(n);
		} catch (IllegalArgumentException e) {
			return FormulaError.VALUE;
		}
	}

	/** CHOOSE(index, value1, value2...): the value at that index, from 1. */
	private Object choose(List<Node> args, SimpleSheet sheet) {
		final Object index = number(scalar(args.get(0).eval(this, sheet)));
		if (!(index instanceof Double))
			return index;
		// The index is truncated: 2.9 picks the second value.
		final int i = (int) (double) (Double) index;
		// args includes the index itself, so CHOOSE(i;a;b) accepts i from 1 to 2 only.
		if (i < 1 || i >= args.size())
			return FormulaError.VALUE;
		// Only the chosen argument is computed, and a range comes back as an area.
		return args.get(i).eval(this, sheet);
	}

	/** MONTH(date): 1 to 12. */
	private Object month(Object date) {
		final Object n = number(date);
		// The month is read from the milliseconds date in the default time zone.
		return n instanceof Double ? (Object) (double) dateTime((Double) n).getMonthValue() : n;
	}

	/**
	 * RECHERCHEV(value, table, column[, approximate]): looks for the value in the first column of
	 * the table and gives the one in the same row of the given column, from 1. An exact search
	 * (approximate FALSE or 0) ignores case for texts; an approximate one, the default, expects a
	 * first column sorted in ascending order and takes the last row not greater than the value.
	 */
	private Object lookup(List<Node> args, SimpleSheet sheet) {
		final Object searched = scalar(args.get(0).eval(this, sheet));
		if (searched instanceof FormulaError)
			return searched;
		final Object table = args.get(1).eval(this, sheet);
		if (table instanceof FormulaError)
			return table;
		// A single cell reference gives a value, not an area, so the table must be written as a
		// range, such as A1:B2 or A1:A1.
		if (!(table instanceof Area))
			return FormulaError.VALUE;
		final Object column = number(scalar(args.get(2).eval(this, sheet)));
		if (!(column instanceof Double))
			return column;
		boolean approximate = true;
		if (args.size() == 4) {
			final Object a = number(scalar(args.get(3).eval(this, sheet)));
			if (!(a instanceof Double))
				return a;
			approximate = (Double) a != 0;
		}
		final Area area = (Area) table;
		// Truncated like the CHOOSE index: 2.5 means column 2.
		final int c = (int) (double) (Double) column;
		if (c < 1)
			return FormulaError.VALUE;
		if (c > area.columns())
			return FormulaError.REF;
		// An empty searched value never matches anything.
		if (searched == BLANK)
			return FormulaError.NA;
		int found = -1;
		for (int row = 0; row < area.rows(); row++) {
			final Object key = valueAt(area, row, 0);
			// Empty keys, and keys of another kind (a text against a number), are skipped rather
			// than compared.
			if (key == BLANK || rank(key) != rank(searched))
				continue;
			final int cmp = compare(key, searched);
			if (cmp == 0 && !approximate) {
				found = row;
				break;
			}
			// The search stops at the first greater key. An equal key moves found on, so with
			// duplicates the last one wins. With keys 10, 20, 30, searching 25 finds the row of 20
			// and searching 5 gives #N/A.
			if (approximate) {
				if (cmp > 0)
					break;
				found = row;
			}
		}
		return found < 0 ? FormulaError.NA : valueAt(area, found, c - 1);
	}

	// Conversions

	/** @return a Double, or the error the value cannot be read as a number with */
	private static Object number(Object value) {
		if (value instanceof Double || value instanceof FormulaError)
			return value;
		if (value instanceof Boolean)
			return (Boolean) value ? 1.0 : 0.0;
		if (value == BLANK)
			return 0.0;
		// The text is trimmed first: " 12 " gives 12, while "1,5" and "12abc" give #VALUE!.
		if (value instanceof String && NUMBER.matcher(((String) value).trim()).matches())
			return Double.valueOf(((String) value).trim());
		// Areas of several cells also give #VALUE! here.
		return FormulaError.VALUE;
	}

	private static String text(Object value) {
		if (value instanceof Double) {
			final double d = (Double) value;
			// Whole numbers print without a decimal point: 3.0 gives "3" and -0.0 gives "0".
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
			// 15 significant digits, as a spreadsheet shows them: 10*8.96 gives 89.6
			return new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Boolean)
			return (Boolean) value ? "TRUE" : "FALSE";
		return value == BLANK ? "" : value.toString();
	}

	/** Numbers come before texts, texts before booleans. */
	private static int rank(Object value) {
		if (value instanceof Double)
			return 0;
		if (value instanceof String)
			return 1;
		// Errors and areas get rank 3.
		return value instanceof Boolean ? 2 : 3;
	}

	/** Texts are compared ignoring case; an empty cell is 0, "" or FALSE beside the other value. */
	private static int compare(Object left, Object right) {
		if (left == BLANK)
			left = right instanceof String ? "" : right instanceof Boolean ? (Object) Boolean.FALSE : (Object) 0.0;
		if (right == BLANK)
			right = left instanceof String ? "" : left instanceof Boolean ? (Object) Boolean.FALSE : (Object) 0.0;
		final int rank = rank(left);
		// Across kinds, any number is less than any text, and any text is less than any boolean,
		// so 5<"a" is TRUE.
		if (rank != rank(right))
			return Integer.compare(rank, rank(right));
		if (rank == 0)
			return Double.compare((Double) left, (Double) right);
		// Case is ignored: "abc"="ABC" is TRUE.
		if (rank == 1)
			return ((String) left).compareToIgnoreCase((String) right);
		return Boolean.compare((Boolean) left, (Boolean) right);
	}

	private static LocalDateTime dateTime(double millis) {
		// Any fraction of a millisecond is dropped. The default time zone applies, as in
		// SimpleCell.setCellValue(LocalDateTime).
		return LocalDateTime.ofInstant(Instant.ofEpochMilli((long) millis), ZoneId.systemDefault());
	}

	private static boolean isDateFormat(String format) {
		boolean quoted = false;
		for (int i = 0; i < format.length(); i++) {
			final char c = format.charAt(i);
			// Letters inside quotes or after \ don't count, so 0 "days" is a number format and
			// dd/mm is a date format.
			if (c == '"')
				quoted = !quoted;
			else if (c == '\\')
				i++;
			else if (!quoted && "dmyhs".indexOf(Character.toLowerCase(c)) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes a date with a spreadsheet date format: yy, yyyy; m, mm, mmm (short name), mmmm (full
	 * name), mmmmm (first letter); d, dd, ddd (short day name), dddd (full day name); h, hh; m, mm
	 * after hours or before seconds (minutes); s, ss. Texts in quotes and characters after \ are
	 * copied.
	 */
	private static String formatDate(LocalDateTime t, String format, Locale locale) {
		final StringBuilder sb = new StringBuilder();
		char lastCode = 0;
		int i = 0;
		while (i < format.length()) {
			final char c = format.charAt(i);
			final char code = Character.toLowerCase(c);
			if (c == '"') {
				final int end = format.indexOf('"', i + 1);
				// An unclosed quote copies the rest of the format.
				sb.append(format, i + 1, end < 0 ? format.length() : end);
				i = end < 0 ? format.length() : end + 1;
				continue;
			}
			// A \ at the very end is copied as itself.
			if (c == '\\' && i + 1 < format.length()) {
				sb.append(format.charAt(i + 1));
				i += 2;
				continue;
			}
			if ("dmyhs".indexOf(code) < 0) {
				sb.append(c);
				i++;
				continue;
			}
			int n = 1;
			// A run of the same letter, in either case, is one code: "MMM" and "mmm" both give the
			// short month name.
			while (i + n < format.length() && Character.toLowerCase(format.charAt(i + n)) == code) {
				n++;
			}
			switch (code) {
			case 'y':
				// y and yy give the year modulo 100 on two digits; three or more y give the full
				// year.
				sb.append(n <= 2 ? pad(t.getYear() % 100, 2) : Integer.toString(t.getYear()));
				break;
			case 'm':
				// "hh:mm" and "mm:ss" give minutes, while "dd/mm/yy" gives the month. Only the
				// code just before and the next code letter are looked at.
				if (n <= 2 && (lastCode == 'h' || nextCode(format, i + n) == 's'))
					sb.append(pad(t.getMinute(), n));
				else if (n <= 2)
					sb.append(pad(t.getMonthValue(), n));
				else
					sb.append(t.getMonth().getDisplayName(n == 3 ? TextStyle.SHORT : n == 4 ? TextStyle.FULL : TextStyle.NARROW, locale));
				break;
			case 'd':
				if (n <= 2)
					sb.append(pad(t.getDayOfMonth(), n));
				else
					sb.append(t.getDayOfWeek().getDisplayName(n == 3 ? TextStyle.SHORT : TextStyle.FULL, locale));
				break;
			case 'h':
				sb.append(pad(t.getHour(), n));
				break;
			default:
				// Only s reaches the default branch.
				sb.append(pad(t.getSecond(), n));
				break;
			}
			// lastCode is kept across literal text, so in "h:m" the m after the colon still reads
			// as minutes.
			lastCode = code;
			i += n;
		}
		return sb.toString();
	}

	/** @return the next date code letter from that index, or 0 */
	private static char nextCode(String format, int from) {
		for (int i = from; i < format.length(); i++) {
			final char code = Character.toLowerCase(format.charAt(i));
			if ("dmyhs".indexOf(code) >= 0)
				return code;
		}
		return 0;
	}

	private static String pad(int value, int width) {
		// Any width of 2 or more pads to two digits only: "hhh" writes 5 as 05.
		return width >= 2 && value < 10 ? "0" + value : Integer.toString(value);
	}
}
