/*
 * On common roots only, gives CODE_MISSION an optional foreign key to CATEGORIE_EXTRANET. It then
 * refetches CODE_MISSION and bumps the schema version.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddCategorieCodeMissionFk extends SocieteChangeSet {

    public AddCategorieCodeMissionFk(ComptaPropsConfiguration conf) {
        super("extranet.categorie.codemission", ChangeSet.ExecMode.ONCE, conf);
        // The common-root predicate keeps this change off roots that this predicate does not
        // accept.
        setRootPredicate(createCommonRootPredicate(conf));
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        final AlterTable alterCatFk = new AlterTable(root.getTable("CODE_MISSION"));
        // The target is located with findTable, while the altered table comes from getTable on
        // this root.
        alterCatFk.addForeignColumn("ID_CATEGORIE_EXTRANET", root.findTable("CATEGORIE_EXTRANET"));
        root.getDBSystemRoot().getDataSource().execute(alterCatFk.asString());
        root.refetchTable("CODE_MISSION");
        root.getSchema().updateVersion();
    }
}
