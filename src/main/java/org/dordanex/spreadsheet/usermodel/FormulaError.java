package org.dordanex.spreadsheet.usermodel;

/**
 * The error values a formula can give, with the codes stored by
 * {@link Cell#setCellErrorValue(int)} and the texts a spreadsheet shows.
 */
public enum FormulaError {
	/**
	 * The codes are not consecutive, so forInt searches them instead of indexing by ordinal.
	 */
	NULL(0x00, "#NULL!"),
	DIV0(0x07, "#DIV/0!"),
	VALUE(0x0F, "#VALUE!"),
	REF(0x17, "#REF!"),
	NAME(0x1D, "#NAME?"),
	NUM(0x24, "#NUM!"),
	NA(0x2A, "#N/A");

	private final int code;
	private final String text;

	private FormulaError(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * @return the text shown in the cell, for example "#REF!"
	 */
	public String getString() {
		return this.text;
	}

	/**
	 * @throws IllegalArgumentException if no error has that code
	 */
	public static FormulaError forInt(int code) {
		for (FormulaError e : values()) {
			if (e.code == code)
				return e;
		}
		// An unknown code throws rather than returning null.
		throw new IllegalArgumentException("Unknown error code: " + code);
	}
}
