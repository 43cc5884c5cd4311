/*
 * Adds e-invoicing platform columns to the business tables. CLIENT gets IDENTIFIANT_PDP and TYPE,
 * and FOURNISSEUR gets IDENTIFIANT_PDP. Customer invoices, customer credit notes, supplier
 * invoices and supplier credit notes each get PDP_STATUS and PDP_INVOICE_ID through
 * addStatusField. Every table is altered and refetched on its own, and the schema version is
 * bumped once at the end.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddPDPFields extends SocieteChangeSet {

    public AddPDPFields(ComptaPropsConfiguration conf) {
        super("pdp.fields", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // CLIENT
        final SQLTable tableClient = root.getTable("CLIENT");
        final AlterTable alterClient = new AlterTable(tableClient);
        alterClient.addVarCharColumn("IDENTIFIANT_PDP", 64);
        // TYPE is a free 64-character text column. The code sets no list of allowed values.
        alterClient.addVarCharColumn("TYPE", 64);
        tableClient.getDBSystemRoot().getDataSource().execute(alterClient.asString());
        root.refetchTable("CLIENT");

        // FOURNISSEUR
        final SQLTable tableFournisseur = root.getTable("FOURNISSEUR");
        final AlterTable alterFournisseur = new AlterTable(tableFournisseur);
        alterFournisseur.addVarCharColumn("IDENTIFIANT_PDP", 64);

        // Runs through CLIENT's system-root data source, which is the same system root that
        // FOURNISSEUR belongs to.
        tableClient.getDBSystemRoot().getDataSource().execute(alterFournisseur.asString());
        root.refetchTable("FOURNISSEUR");

        // statuts
        addStatusField(root, "SAISIE_VENTE_FACTURE");
        addStatusField(root, "AVOIR_CLIENT");
        addStatusField(root, "FACTURE_FOURNISSEUR");
        addStatusField(root, "AVOIR_FOURNISSEUR");

        root.getSchema().updateVersion();
    }

    /**
     * Adds PDP_STATUS (16 characters) and PDP_INVOICE_ID (64 characters) to the named table,
     * executes the ALTER, and refetches that table. It does not bump the schema version; the
     * caller does that once after all four calls.
     */
    private void addStatusField(DBRoot root, String tableName) throws SQLException {
        final SQLTable tableVF = root.getTable(tableName);
        final AlterTable alterVF = new AlterTable(tableVF);

        alterVF.addVarCharColumn("PDP_STATUS", 16);
        alterVF.addVarCharColumn("PDP_INVOICE_ID", 64);
        tableVF.getDBSystemRoot().getDataSource().execute(alterVF.asString());
        root.refetchTable(tableName);
    }
}
