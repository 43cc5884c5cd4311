/*
 * Turns formula text into a tree of lambda nodes by recursive descent over a single cursor, `pos`,
 * that every reader advances. Each priority level calls the next higher one for its operands and
 * folds repeated operators to the left, so 8-2-1 gives (8-2)-1. Because `power` calls `unary`, the
 * sign binds tighter than ^: -2^2 gives 4. Nothing is computed during parsing, since every node
 * calls back into `SimpleFormulaEvaluator` when evaluated, and `parse` is the only entry, skipping
 * the leading = and rejecting leftover text.
 */
package org.dordanex.spreadsheet.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordanex.spreadsheet.formula.FormulaParseException;
import org.dordanex.spreadsheet.util.CellRangeAddress;

/**
 * Reads the text of a formula into a tree of nodes that {@link SimpleFormulaEvaluator} computes.
 * From the lowest to the highest priority: comparisons (= &lt;&gt; &lt; &gt; &lt;= &gt;=),
 * concatenation (&amp;), + and -, * and /, ^, the sign and the percent. Operands are numbers,
 * "texts" ("" inside stands for one quote), TRUE and FALSE, references (A1, $B$2, C3:D10,
 * Sheet!A1, 'Sheet name'!A1:B2), function calls with arguments separated by , or ; and
 * parentheses. A leading = is ignored.
 */
class FormulaParser {

	/** A part of a formula, computed against the sheet that holds the formula. */
	interface Node {
		Object eval(SimpleFormulaEvaluator evaluator, SimpleSheet sheet);
	}

	/**
	 * Has no sign, since + and - are read by `unary`; it accepts "1.", ".5" and "2e3".
	 */
	private static final Pattern NUMBER = Pattern.compile("(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");
	/**
	 * The $ signs are matched but not captured, so $A$1 and A1 give the same reference.
	 */
	private static final Pattern CELL = Pattern.compile("\\$?([A-Za-z]{1,3})\\$?([0-9]{1,7})");
	/**
	 * Two-character operators must come first; otherwise "<=" would be read as "<" and the
	 * following "=" would fail to parse as an operand.
	 */
	private static final String[] COMPARISONS = { "<>", "<=", ">=", "=", "<", ">" };

	private final String text;
	/**
	 * Index of the next unread character, shared by all reading methods.
	 */
	private int pos;

	private FormulaParser(String text) {
		this.text = text;
	}

	static Node parse(String formula) throws FormulaParseException {
		final FormulaParser parser = new FormulaParser(formula);
		parser.skipSpaces();
		// `peek` gives 0 at the end, so an empty formula reaches `primary` and fails with
		// "Unexpected end".
		if (parser.peek() == '=')
			parser.pos++;
		final Node node = parser.comparison();
		parser.skipSpaces();
		// Catches text the grammar stops before, as in "1 2", which fails at position 2.
		if (parser.pos < formula.length())
			throw parser.error("Unexpected '" + formula.charAt(parser.pos) + "'");
		return node;
	}

	private Node comparison() {
		Node left = concatenation();
		for (;;) {
			final String op = readOperator(COMPARISONS);
			if (op == null)
				return left;
			// Comparisons chain too: 1<2<3 computes (1<2)<3.
			left = binary(op, left, concatenation());
		}
	}

	private Node concatenation() {
		Node left = additive();
		while (readOperator("&") != null) {
			left = binary("&", left, additive());
		}
		return left;
	}

	private Node additive() {
		Node left = multiplicative();
		for (;;) {
			final String op = readOperator("+", "-");
			if (op == null)
				return left;
			left = binary(op, left, multiplicative());
		}
	}

	private Node multiplicative() {
		Node left = power();
		for (;;) {
			final String op = readOperator("*", "/");
			if (op == null)
				return left;
			left = binary(op, left, power());
		}
	}

	private Node power() {
		Node left = unary();
		while (readOperator("^") != null) {
			left = binary("^", left, unary());
		}
		return left;
	}

	private Node unary() {
		final String op = readOperator("-", "+");
		if (op == null)
			return percent();
		final Node operand = unary();
		// Recursion allows "--1"; a plus still goes through `negate`, so its operand is converted
		// to a number.
		return (ev, sheet) -> ev.negate(op.equals("-"), operand.eval(ev, sheet));
	}

	private Node percent() {
		Node node = primary();
		while (readOperator("%") != null) {
			final Node operand = node;
			// Each % divides once more by 100: "50%%" gives 0.005.
			node = (ev, sheet) -> ev.operate("/", operand.eval(ev, sheet), 100.0);
		}
		return node;
	}

	private Node primary() {
		skipSpaces();
		final char c = peek();
		if (c == '(') {
			this.pos++;
			final Node inner = comparison();
			expect(')');
			return inner;
		}
		if (c == '"')
			return constant(readQuoted('"', "Unclosed text"));
		if (c == '\'') {
			final String sheetName = readQuoted('\'', "Unclosed sheet name");
			expect('!');
			// A quoted sheet name must be followed by ! and a cell.
			return reference(sheetName, readWord());
		}
		final Matcher number = NUMBER.matcher(this.text).region(this.pos, this.text.length());
		if (number.lookingAt()) {
			this.pos = number.end();
			return constant(Double.valueOf(number.group()));
		}
		final String word = readWord();
		if (word.isEmpty())
			throw error(c == 0 ? "Unexpected end" : "Unexpected '" + c + "'");
		// Only a ! right after the word, with no space between, makes it a sheet prefix.
		if (peek() == '!') {
			this.pos++;
			return reference(word, readWord());
		}
		skipSpaces();
		if (peek() == '(') {
			this.pos++;
			return function(word.toUpperCase(Locale.ROOT), arguments());
		}
		if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
			return constant(Boolean.valueOf(word));
		// The whole word must match, so a name such as "A1.5" falls through to the unknown-name
		// node.
		if (CELL.matcher(word).matches())
			return reference(null, word);
		// An unknown name, as in a spreadsheet, only fails when it is computed.
		return (ev, sheet) -> ev.unknownName();
	}

	private List<Node> arguments() {
		final List<Node> args = new ArrayList<>();
		skipSpaces();
		if (peek() == ')') {
			this.pos++;
			return args;
		}
		for (;;) {
			args.add(comparison());
			skipSpaces();
			final char c = peek();
			// Advanced before checking the separator; the error branch steps back so the reported
			// position points at the bad character.
			this.pos++;
			if (c == ')')
				return args;
			if (c != ',' && c != ';') {
				this.pos--;
				throw error("Expected ',' or ')'");
			}
		}
	}

	/**
	 * @param word the text after the optional sheet prefix, a cell or the first cell of a range
	 */
	private Node reference(String sheetName, String word) {
		final Matcher first = CELL.matcher(word);
		if (!first.matches())
			throw error("Bad cell reference '" + word + "'");
		int firstRow = rowIndex(first);
		int firstColumn = columnIndex(first);
		int lastRow = firstRow;
		int lastColumn = firstColumn;
		// No space is skipped before the colon of a range.
		final boolean single = peek() != ':';
		if (!single) {
			this.pos++;
			final String end = readWord();
			final Matcher last = CELL.matcher(end);
			if (!last.matches())
				throw error("Bad cell reference '" + end + "'");
			lastRow = rowIndex(last);
			lastColumn = columnIndex(last);
		}
		// Corners are ordered, so B5:A1 names the same range as A1:B5; `single` lets a lone cell
		// yield its value and a range yield an area.
		final CellRangeAddress range = new CellRangeAddress(Math.min(firstRow, lastRow), Math.max(firstRow, lastRow), Math.min(firstColumn, lastColumn),
				Math.max(firstColumn, lastColumn));
		return (ev, sheet) -> ev.reference(sheetName, range, single, sheet);
	}

	private static int rowIndex(Matcher cell) {
		// Rows are written from 1 and stored from 0: "A1" gives 0.
		return Integer.parseInt(cell.group(2)) - 1;
	}

	private static int columnIndex(Matcher cell) {
		// Letters read in base 26 from 1: "AB" gives 1*26+2 = 28, so the index is 27.
		int column = 0;
		for (char c : cell.group(1).toUpperCase(Locale.ROOT).toCharArray()) {
			column = column * 26 + (c - 'A' + 1);
		}
		return column - 1;
	}

	private static Node constant(Object value) {
		return (ev, sheet) -> value;
	}

	private static Node binary(String op, Node left, Node right) {
		return (ev, sheet) -> ev.operate(op, left.eval(ev, sheet), right.eval(ev, sheet));
	}

	private static Node function(String name, List<Node> args) {
		return (ev, sheet) -> ev.call(name, args, sheet);
	}

	private String readOperator(String... ops) {
		skipSpaces();
		for (String op : ops) {
			// The first operator in the given order that starts at `pos` wins.
			if (this.text.startsWith(op, this.pos)) {
				this.pos += op.length();
				return op;
			}
		}
		return null;
	}

	/**
	 * Reads the text between the quote at the current position and the next lone one; a doubled
	 * quote inside stands for one.
	 */
	private String readQuoted(char quote, String unclosed) {
		final StringBuilder sb = new StringBuilder();
		this.pos++;
		for (;;) {
			// For "a""b" the first pass takes a, sees a doubled quote, appends one quote, and the
			// next pass takes b.
			final int end = this.text.indexOf(quote, this.pos);
			if (end < 0)
				throw error(unclosed);
			sb.append(this.text, this.pos, end);
			this.pos = end + 1;
			if (peek() != quote)
				return sb.toString();
			sb.append(quote);
			this.pos++;
		}
	}

	/** Reads letters, digits, '_', '.' and '$'. */
	private String readWord() {
		final int start = this.pos;
		while (this.pos < this.text.length()) {
			final char c = this.text.charAt(this.pos);
			// The dot and $ belong to words so that $A$1 and dotted names are read in one piece.
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$')
				break;
			this.pos++;
		}
		return this.text.substring(start, this.pos);
	}

	private void expect(char c) {
		skipSpaces();
		if (peek() != c)
			throw error("Expected '" + c + "'");
		this.pos++;
	}

	private char peek() {
		// 0 serves as the end-of-text mark for every caller.
		return this.pos < this.text.length() ? this.text.charAt(this.pos) : 0;
	}

	private void skipSpaces() {
		while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
			this.pos++;
		}
	}

	private FormulaParseException error(String message) {
		// The position is counted from 0.
		return new FormulaParseException(message + " at position " + this.pos + " in formula: " + this.text);
	}
}
