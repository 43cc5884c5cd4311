/*
 * A one-time company schema change that creates the PDP_DATA table with two text columns, NAME and
 * VALUE, each limited to 128 characters, and then runs the statement.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.changer.convert.AddMDFields;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.SQLCreateTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddPDPSyncTable extends SocieteChangeSet {

    public AddPDPSyncTable(ComptaPropsConfiguration conf) {
        // The string key and ExecMode.ONCE together identify this change set to the update
        // framework, which is asked to apply it only once.
        super("pdp.data.table", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        final SQLCreateTable createTablePDP = new SQLCreateTable(root, "PDP_DATA");
        createTablePDP.addVarCharColumn("NAME", 128);
        createTablePDP.addVarCharColumn("VALUE", 128);
        // Adds the standard metadata columns to the definition before it is executed.
        AddMDFields.addFields(createTablePDP);

        createTablePDP.execute();
    }

}
