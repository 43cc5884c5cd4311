/*
 * A one-time company schema change that creates the TABLEUR table. It builds the CREATE statement,
 * runs its SQL text directly on the data source, registers the table with a null undef ID, and
 * then refreshes the in-memory schema so that later code sees the new table.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;
import java.util.Set;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.SQLCreateTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddTableur extends SocieteChangeSet {
    public AddTableur(ComptaPropsConfiguration conf) {
        super("spreadsheet.table", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        String tableurTableName = "TABLEUR";
        SQLCreateTable tableCreateTableur = new SQLCreateTable(root, tableurTableName);
        tableCreateTableur.addVarCharColumn("NOM", 128);
        // The JSON column holds up to 100 × 4096 = 409,600 characters.
        tableCreateTableur.addVarCharColumn("JSON", 100 * 4096);
        tableCreateTableur.addBooleanColumn("OBSOLETE", Boolean.FALSE, false);
        // The statement is sent as raw SQL through the data source, so the model is not updated
        // automatically; the refetch below compensates for this.
        root.getDBSystemRoot().getDataSource().execute(tableCreateTableur.asString());
        // Records null as the undef ID for TABLEUR in this schema.
        SQLTable.setUndefID(root.getSchema(), tableurTableName, null);

        // Reloads only TABLEUR from the database and then bumps the schema version, so the model
        // matches the new table.
        root.refetch(Set.of(tableurTableName));
        root.getSchema().updateVersion();
    }
}
