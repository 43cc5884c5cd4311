/*
 * Folds the boolean RAPPORT_RECU column into the existing NB_RAPPORT_RECU count, on
 * COMMANDE_CLIENT and on DEVIS. For each table, rows whose flag is true and whose count is still 0
 * get a count of 1, then the boolean column is dropped.
 */
package org.dalvivia.erp.config.update._2025;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.request.Update;
import org.dordanex.sql.request.UpdateBuilder;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class RemoveRapportReue7u extends SocieteChangeSet {

    public RemoveRapportReue7u(ComptaPropsConfiguration conf) {
        super(ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // Both tables are required, and each one is handled independently by removeField.
        removeField(root.getRequiredTable("COMMANDE_CLIENT"));
        removeField(root.getRequiredTable("DEVIS"));
    }

    private final void removeField(SQLTable t) throws SQLException {
        final SQLField newField = t.getField("NB_RAPPORT_RECU");
        // getFieldOrNull is used on the old column only, so a table already migrated is skipped
        // instead of failing. NB_RAPPORT_RECU must exist.
        final SQLField oldField = t.getFieldOrNull("RAPPORT_RECU");

        if (oldField == null) {
            return;
        }

        final UpdateBuilder updateBuilder = new UpdateBuilder(t);

        // Example: count 0 with flag true becomes 1. Count 3 with flag true stays 3. Count 0 with
        // flag false stays 0. Counts already recorded are never overwritten.
        updateBuilder.setObject(newField, 1).setWhere(new Where(newField, "=", 0).and(Where.isTrue(oldField)));

        final Update.UpdateResult res = updateBuilder.build().execute();
        // Logs the update result, which records how many rows were converted.
        log(res);

        // Dropped only after the update has read the flag.
        new AlterTable(t).dropColumn(oldField.getName()).execute();
    }
}
