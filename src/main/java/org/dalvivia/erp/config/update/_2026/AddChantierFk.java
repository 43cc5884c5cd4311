/*
 * Adds an ID_CHANTIER_CLIENT foreign key to CHANTIER_CLIENT on three sales tables: quotes,
 * customer orders and sales invoices. Each table gets its own ALTER statement, and all three are
 * then refetched together before a single schema version bump.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;
import java.util.Set;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddChantierFk extends SocieteChangeSet {

    public AddChantierFk(ComptaPropsConfiguration conf) {
        super("extranet.chantier.fk", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // Set.of gives no iteration order, which is fine here because the three alters do not
        // depend on one another.
        final Set<String> chantierTables = Set.of("DEVIS", "COMMANDE_CLIENT", "SAISIE_VENTE_FACTURE");
        for (final String tableName : chantierTables) {
            final AlterTable alterChantierFk = new AlterTable(root.getTable(tableName));
            alterChantierFk.addForeignColumn("ID_CHANTIER_CLIENT", root.findTable("CHANTIER_CLIENT"));
            // Executed inside the loop, one statement per table.
            root.getDBSystemRoot().getDataSource().execute(alterChantierFk.asString());
        }
        // The same set is refetched once, after every alter has run.
        root.refetch(chantierTables);
        root.getSchema().updateVersion();
    }
}
