package org.dordanex.sql.element.script;

import java.sql.SQLException;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;

/**
 * A script (or "statement") that stores data, e.g. an insert or update.
 */
public abstract class StoreDataScript extends ChangeScript {

	/**
	 * An empty script is represented by null; the cast is unchecked because null fits any S.
	 */
	@SuppressWarnings("unchecked")
	protected static final <S extends StoreDataScript> S emptyScript() {
		return (S) null;
	}

	StoreDataScript(final SQLElementDirectory dir, final SQLElement elem) {
		super(dir, elem);
  }

	/**
	 * The number of rows of this script.
	 * 
	 * @return the number of rows.
	 */
	public abstract int getStoreResultCount();

	/**
	 * Convenience method to exec with a <code>null</code> validity checking.
	 * 
	 * @return the result of the script.
	 * @throws SQLException
	 *             if an error occurs.
	 */
	@Override
	public final CommitStoreResult exec() throws SQLException {
		// A null checkValidity leaves the decision to the implementation rather than forcing a
		// check on or off.
		return exec(null);
	}

	/**
	 * Exec this script.
	 * 
	 * @param checkValidity
	 *            whether to check the validity, can be <code>null</code>.
	 * @return the result of the script.
	 * @throws SQLException
	 *             if an error occurs.
	 * @see CommitStoreResult
	 */
	public abstract CommitStoreResult exec(final Boolean checkValidity) throws SQLException;

	/**
	 * Execute this script and return its single result.
	 * 
	 * @return this script result.
	 * @throws SQLException
	 *             if an error occurs.
	 */
	public final ScriptStoreResult execSingle() throws SQLException {
		// Throws if the script produced anything other than exactly one result.
		return exec().getSingleResult();
	}

}
