/*
 * Adds an integer ATTACHMENTS column to AVOIR_FOURNISSEUR on company roots only. The column
 * defaults to 0, so existing supplier credit notes start with a value of 0. The table is then
 * refetched so the model sees the new column, and the schema version is bumped.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddAttachementsAvoirFournisseurField extends SocieteChangeSet {

    public AddAttachementsAvoirFournisseurField(ComptaPropsConfiguration conf) {
        super("supplier.credit.attachments", ChangeSet.ExecMode.ONCE, conf);
        // Limits execution to roots accepted by the company-root predicate.
        this.setRootPredicate(createCompanyRootPredicate(conf));
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        final SQLTable tableFact = root.getTable("AVOIR_FOURNISSEUR");
        final AlterTable alterFact = new AlterTable(tableFact);
        // The 0 default fills every existing row when the column is added.
        alterFact.addIntegerColumn("ATTACHMENTS", 0);
        tableFact.getDBSystemRoot().getDataSource().execute(alterFact.asString());
        root.refetchTable("AVOIR_FOURNISSEUR");
        root.getSchema().updateVersion();
    }
}
