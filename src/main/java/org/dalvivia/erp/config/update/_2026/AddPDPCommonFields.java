/*
 * On common roots only, adds the IDENTIFIANT_PDP and MOT_DE_PASSE_PDP columns, each varchar(64),
 * to SOCIETE_COMMON. It then refetches that table and bumps the schema version.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddPDPCommonFields extends SocieteChangeSet {

    public AddPDPCommonFields(ComptaPropsConfiguration conf) {
        super("pdp.fields.common", ChangeSet.ExecMode.ONCE, conf);
        // The common-root predicate is what targets SOCIETE_COMMON, not the per-company roots.
        this.setRootPredicate(createCommonRootPredicate(conf));
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // SOCIETE
        final SQLTable tableSociete = root.getTable("SOCIETE_COMMON");
        final AlterTable alterSociete = new AlterTable(tableSociete);
        // Both columns are added in one ALTER statement, so they appear together.
        alterSociete.addVarCharColumn("IDENTIFIANT_PDP", 64);
        alterSociete.addVarCharColumn("MOT_DE_PASSE_PDP", 64);
        tableSociete.getDBSystemRoot().getDataSource().execute(alterSociete.asString());
        // The refetch lets later code see both new columns.
        root.refetchTable("SOCIETE_COMMON");
        root.getSchema().updateVersion();
    }
}
