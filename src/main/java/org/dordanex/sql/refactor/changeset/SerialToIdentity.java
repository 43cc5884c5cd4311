/*
 * Passes each PostgreSQL root whose syntax supports identity columns to the converter of the same
 * simple name in changer.convert, in ALWAYS mode.
 */
package org.dordanex.sql.refactor.changeset;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLSystem;
import org.dordanex.sql.refactor.ChangeSet;

public final class SerialToIdentity extends ChangeSet {

	public SerialToIdentity() {
		super("ilm.sql.SerialToIdentity", ExecMode.ALWAYS);

	}

	@Override
	public boolean executeIn(final DBRoot root) {
		SQLSyntax syntax = root.getDBSystemRoot().getSyntax();
		if (syntax.getSystem() == SQLSystem.POSTGRESQL && syntax.supportsIdentityColumns()) {
			return true;
		}
		return false;
	}

	@Override
	public void execute(final DBRoot root) throws SQLException {
		// Fully qualified because this class shares the converter's simple name.
		new org.dordanex.sql.changer.convert.SerialToIdentity(root.getDBSystemRoot()).changeAll(root);
	}

}
