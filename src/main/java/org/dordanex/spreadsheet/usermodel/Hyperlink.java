package org.dordanex.spreadsheet.usermodel;

/**
 * The hyperlink attached to a cell; the cell only keeps it.
 */
public interface Hyperlink {
}
