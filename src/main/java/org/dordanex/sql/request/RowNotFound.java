/*
 * Unchecked exception carrying the row that could not be found, built from a row or from a table
 * and id.
 */
package org.dordanex.sql.request;

import java.util.Objects;

import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.SQLTable;

public class RowNotFound extends RuntimeException {

	private final RowLike row;

	public RowNotFound(String msg, final SQLTable table, int id) {
		this(msg, table.createRowRef(id));
	}

	public RowNotFound(final String msg, final RowLike row) {
		// The message starts with the row, then the caller's text on a new line.
		super("row not found " + row + "\n" + msg);
		this.row = Objects.requireNonNull(row);
	}

	public final RowLike getRow() {
		return row;
	}

}
