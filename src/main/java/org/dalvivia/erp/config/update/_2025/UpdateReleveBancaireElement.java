/*
 * Widens the NAME column of RELEVE_BANCAIRE_ELEMENT to varchar(256). The column is redefined with
 * all field properties, an empty-string default and nullability set to false, and the schema
 * version is then bumped.
 */
package org.dalvivia.erp.config.update._2025;

import java.sql.SQLException;
import java.util.EnumSet;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class UpdateReleveBancaireElement extends SocieteChangeSet {

    public UpdateReleveBancaireElement(ComptaPropsConfiguration conf) {
        super("relevebancaire.name.increase", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        final SQLTable table = root.getTable("RELEVE_BANCAIRE_ELEMENT");
        final AlterTable alter = new AlterTable(table);
        // Passing every SQLField property re-declares type, default and nullability together, not
        // just the length.
        alter.alterColumn("NAME", EnumSet.allOf(SQLField.Properties.class), "varchar(256)", "''", false);
        table.getDBSystemRoot().getDataSource().execute(alter.asString());
        // No table refetch follows, only the version bump.
        table.getDBRoot().getSchema().updateVersion();
    }

}
