/*
 * Creates the history tables for a database root. HistoryEntry builds the CREATE TABLE statements
 * from the configured user manager, the rights supplier is applied to them, and they run together
 * against the system root.
 */
package org.dordanex.sql.refactor.changeset;

import java.sql.SQLException;
import java.util.List;

import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.command.AbstractCommand;
import org.dordanex.sql.component.history.HistoryEntry;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.refactor.ConfChangeSet;
import org.dordanex.sql.refactor.RightsSupplier;
import org.dordanex.sql.utils.SQLCreateTable;

public final class AddHistory extends ConfChangeSet<PropsConfiguration> {

	/**
	 * Stays null unless setRights is called before execute, and is passed as is to
	 * RightsSupplier.setRights.
	 */
	private RightsSupplier rightsSupplier = null;

	public AddHistory(final PropsConfiguration conf) {
		super("ilm.sql.AddHistory", ChangeSet.ExecMode.ONCE, conf);
	}

	@Override
	public void execute(final DBRoot root) throws SQLException {
		List<SQLCreateTable> createTables = HistoryEntry.getCreateTables(root, getConf().getUserManager());
		RightsSupplier.setRights(rightsSupplier, createTables);
		AbstractCommand.execute(root.getDBSystemRoot(), createTables);
	}

	public final void setRights(final RightsSupplier rights) {
		rightsSupplier = rights;
	}

}
