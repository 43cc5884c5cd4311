package org.dordanex.spreadsheet.usermodel;

/**
 * The comment attached to a cell; the cell only keeps it.
 */
public interface Comment {
}
