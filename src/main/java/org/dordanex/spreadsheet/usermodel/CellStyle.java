package org.dordanex.spreadsheet.usermodel;

/**
 * The style attached to a cell; the cell only keeps it.
 */
public interface CellStyle {
}
