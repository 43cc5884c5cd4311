/*
 * Adds a boolean PLANNING_NOTIFICATION column, defaulting to false, to COMMANDE_CLIENT in each
 * company root, once, under the ID given below.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;
import java.util.Set;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddCommandeNotifMail extends SocieteChangeSet {

    public AddCommandeNotifMail(ComptaPropsConfiguration conf) {
        super("planning.notification.cmd", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // Requires COMMANDE_CLIENT to exist in the root; the generated statement is executed
        // directly on the data source.
        final AlterTable alterCmd = new AlterTable(root.getTable("COMMANDE_CLIENT"));
        alterCmd.addBooleanColumn("PLANNING_NOTIFICATION", Boolean.FALSE, true);
        root.getDBSystemRoot().getDataSource().execute(alterCmd.asString());

        // Update the version
        root.refetch(Set.of("COMMANDE_CLIENT"));
        // Comes after the refetch so the cached table model already includes the new column when
        // the version changes.
        root.getSchema().updateVersion();
    }

}
