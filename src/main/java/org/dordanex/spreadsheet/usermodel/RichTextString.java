package org.dordanex.spreadsheet.usermodel;

/**
 * A text value of a cell, possibly with formatting runs.
 */
public interface RichTextString {

	/**
	 * @return the text without formatting
	 */
	String getString();
}
