/*
 * Runs the syntax's root initialisation script on a database root, after checking that the root
 * uses the same SQLSyntax instance given at construction. The version is the syntax class name
 * plus a SHA-256 hash of the script.
 */
package org.dordanex.sql.refactor.changeset;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.MessageDigestUtils;
import org.dordanex.utils.StringUtils;

public final class SQLFunctions extends ChangeSet {

	private final SQLSyntax syntax;

	public SQLFunctions(final SQLSyntax syntax) {
		super("ilm.sql.functions", ExecMode.ON_CHANGE);
		this.syntax = syntax;
	}

	@Override
	public void execute(final DBRoot root) throws SQLException {
		// Compared by reference, not with equals.
		if (root.getDBSystemRoot().getSyntax() != this.syntax) {
			throw new IllegalArgumentException("Syntax mismatch, expected " + this.syntax + " but got "
					+ root.getDBSystemRoot().getSyntax());
		}

		String initRoot = this.syntax.getInitRoot(root.getName());
		if (!StringUtils.isEmpty(initRoot)) {
			SQLUtils.executeScript(initRoot, root.getDBSystemRoot());
		}

	}

	@Override
	protected String computeVersion() {
		String hashString = MessageDigestUtils.getHashString(MessageDigestUtils.getSHA256(),
				this.syntax.getInitRoot("changeSetVersion").getBytes(StringUtils.UTF8));
		return this.syntax.getClass().getSimpleName() + '-' + hashString;
	}

}
