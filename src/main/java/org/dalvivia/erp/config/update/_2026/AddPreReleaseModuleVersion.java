/*
 * A one-time company schema change that adds the pre-release version column to the
 * installed-modules table. The column's properties come from ModuleManager's builder. When the
 * column is NOT NULL and has no default, the change adds it with a temporary empty-string default
 * and then removes that default.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLFieldPropertyValues;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;
import org.dalvivia.erp.modules.ModuleManager;

public class AddPreReleaseModuleVersion extends SocieteChangeSet {

    public AddPreReleaseModuleVersion(ComptaPropsConfiguration conf) {
        super(ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        final SQLTable t = ModuleManager.getInstalledTable(root);
        final SQLFieldPropertyValues.Builder b = ModuleManager.createPreReleaseVersionBuilder();
        final SQLFieldPropertyValues desired = b.build();

        // A NOT NULL column without a default cannot be added to a table that already has rows, so
        // an empty-string default is supplied only in that case to fill the existing rows.
        final boolean tempDefault = desired.getDefaultVal() == null && !desired.isNullable();
        final SQLFieldPropertyValues fieldProps;
        if (tempDefault) {
            b.setDefaultVal(root.getSyntax().quoteString(""));
            fieldProps = b.build();
        } else {
            fieldProps = desired;
        }
        new AlterTable(t).addColumn(fieldProps).execute();
        // Drops the temporary default so that the final column matches the desired properties,
        // which have no default value.
        if (tempDefault) {
            final AlterTable dropDefault = new AlterTable(t);
            dropDefault.alterColumnDefault(fieldProps.getName(), null);
            dropDefault.execute();
        }
    }

}
