/*
 * Adds user metadata fields and adds or converts date metadata fields on the user-rights table and
 * the user table, each taken from a manager in the configuration. executeIn accepts a root only if
 * it holds at least one of these tables. execute then builds one AlterTable per table and runs
 * both in a single call.
 */
package org.dordanex.sql.refactor.changeset;

import java.sql.SQLException;
import java.util.Arrays;

import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.command.AbstractCommand;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBStructureItem;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.refactor.ConfChangeSet;
import org.dordanex.sql.users.MDFields;
import org.dordanex.sql.users.UserSingleton;
import org.dordanex.sql.utils.AlterTable;

public final class AddUserRightMetadataDateFields extends ConfChangeSet<PropsConfiguration> {

	/**
	 * Null-tolerant, so a configuration without this manager yields a null table instead of an
	 * exception.
	 */
	private static final SQLTable getTable(final UserSingleton userSingleton) {
		return userSingleton == null ? null : userSingleton.getTable();
	}

	private static final DBRoot getDBRoot(final DBStructureItem<?> item) {
		return item == null ? null : item.getDBRoot();
	}

	public AddUserRightMetadataDateFields(final PropsConfiguration conf) {
		super("ilm.sql.AddUserRightMetadataDateFields", ChangeSet.ExecMode.ONCE, conf);
	}

	@Override
	public boolean executeIn(final DBRoot root) {
		SQLTable userRightT = getTable(getConf().getUserRightsManager());
		SQLTable userT = getTable(getConf().getUserManager());
		// Compared by reference, so the root is skipped only when neither table belongs to it;
		// with the user table in root A and the rights table in root B, both A and B return true.
		if (getDBRoot(userRightT) != root && getDBRoot(userT) != root) {
			return false;
		}
		return true;
	}

	private AlterTable createAlter(final SQLTable table) throws SQLException {
		if (table == null) {
			return null;
		}
		AlterTable alter = new AlterTable(table);
		// Date field properties come from AlterMetadataDateFields.CREATE_FIELDPROPS, so they
		// follow that class's current version.
		MDFields mdFields = new MDFields(AlterMetadataDateFields.CREATE_FIELDPROPS.apply(alter.getSyntax()),
				getConf().getUserManager());
		mdFields.addUserFields(true);
		mdFields.setDateFieldsMode(MDFields.FieldMode.IF_MISSING_ADD_ELSE_CONVERT);
		mdFields.changeFields(alter);
		return alter;
	}

	@Override
	public void execute(final DBRoot root) throws SQLException {
		SQLTable userRightT = getTable(getConf().getUserRightsManager());
		SQLTable userT = getTable(getConf().getUserManager());
		// When a manager is missing, createAlter returns null, and that null entry is passed on in
		// this list.
		AbstractCommand.execute(root.getDBSystemRoot(),
				Arrays.asList(new AlterTable[] { createAlter(userRightT), createAlter(userT) }));
	}

}
