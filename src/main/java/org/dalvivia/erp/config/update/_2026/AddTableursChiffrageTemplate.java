/*
 * A one-time company schema change that adds a 4096-character TABLEURS column to the existing
 * CHIFFRAGE_DEVIS_TEMPLATE table. It runs the ALTER as raw SQL and then refreshes that table in
 * the in-memory model.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;
import java.util.Set;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddTableursChiffrageTemplate extends SocieteChangeSet {
    public AddTableursChiffrageTemplate(ComptaPropsConfiguration conf) {
        super("quote.calculator.spreadsheets", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {

        // CHIFFRAGE_DEVIS_TEMPLATE

        String chiffrageTemplateTableName = "CHIFFRAGE_DEVIS_TEMPLATE";
        // Expects CHIFFRAGE_DEVIS_TEMPLATE to exist already, because the ALTER is built from its
        // model.
        AlterTable alterChiffrageTemplate = new AlterTable(root.getTable(chiffrageTemplateTableName));
        alterChiffrageTemplate.addVarCharColumn("TABLEURS", 4096);
        // The SQL text is executed directly, bypassing AlterTable.execute(), so the model is
        // refreshed by hand afterwards.
        root.getDBSystemRoot().getDataSource().execute(alterChiffrageTemplate.asString());

        // Refetches only the altered table and bumps the schema version, so the new column becomes
        // visible to later code.
        root.refetch(Set.of(chiffrageTemplateTableName));
        root.getSchema().updateVersion();
    }
}
