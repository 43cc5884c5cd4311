/*
 * On company roots, adds an ID_COMPTE_PCE foreign key from supplier invoice lines to the
 * chart-of-accounts table COMPTE_PCE, so each line can carry its own accounting account. The whole
 * step is guarded by a column check. If the column already exists, nothing runs, including the
 * refetch and the version bump.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddComptaFactureFournisseurField extends SocieteChangeSet {

    public AddComptaFactureFournisseurField(ComptaPropsConfiguration conf) {
        super("supplier.invoice.line.accounting", ChangeSet.ExecMode.ONCE, conf);
        this.setRootPredicate(createCompanyRootPredicate(conf));
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        final SQLTable tableFact = root.getTable("FACTURE_FOURNISSEUR_ELEMENT");
        // This check makes a second run harmless when the column was already added by other means.
        if (!tableFact.contains("ID_COMPTE_PCE")) {
            final AlterTable alterFact = new AlterTable(tableFact);
            alterFact.addForeignColumn("ID_COMPTE_PCE", root.getTable("COMPTE_PCE"));
            tableFact.getDBSystemRoot().getDataSource().execute(alterFact.asString());
            root.refetchTable("FACTURE_FOURNISSEUR_ELEMENT");
            // Bumped only when the column was actually added.
            root.getSchema().updateVersion();
        }
    }
}
