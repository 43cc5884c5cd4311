/*
 * Replaces the single ID_CLIENT link on the address table with a separate customer–address join
 * table. The schema step creates the join table from the builder supplied by
 * CustomerAddressSQLElement. It copies each existing address-to-client link into that table, then
 * drops ID_CLIENT from the address table. The copy must finish before the drop, or those links are
 * lost. The element step, which runs with the element directory, runs DeletePrivateOrphans on the
 * element's owned table.
 */
package org.dalvivia.erp.config.update._2025;

import java.sql.SQLException;

import org.dordanex.sql.changer.correct.DeletePrivateOrphans;
import org.dordanex.sql.element.JoinSQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.refactor.ElementChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dordanex.utils.Tuple2;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;
import org.dalvivia.erp.core.common.element.CustomerAddressSQLElement;

public class MigrateCustomerAddressJoinTable extends SocieteChangeSet implements ElementChangeSet {

    public MigrateCustomerAddressJoinTable(ComptaPropsConfiguration conf) {
        super(ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // Create join table
        JoinSQLElement.Builder joinBuilder = CustomerAddressSQLElement.createBuilder(root.getTable("CLIENT"));
        // get0 is the join table's foreign key to the client and get1 its foreign key to the
        // address; the field lookups below rely on that order.
        Tuple2.List2<String> fks = joinBuilder.getFKs();

        SQLTable tableAdrClient = root.createTable(joinBuilder.getCreateTable());

        SQLField toClientF = tableAdrClient.getField(fks.get0());
        SQLField toAddrF = tableAdrClient.getField(fks.get1());

        // Fill table for migration
        SQLTable adrTable = toAddrF.getForeignTable();
        SQLField addrToClientFF = adrTable.getField("ID_CLIENT");
        // The column list puts the address key first and the client second, matching the order of
        // the two addSelect calls below.
        String reqMigrationRequest = "INSERT INTO " + tableAdrClient.getSQLName().quote() + " ( " + toAddrF.getQuotedName() + "," + toClientF.getQuotedName() + ") ";
        final SQLSelect selAdrClient = new SQLSelect();
        selAdrClient.addSelect(adrTable.getKey());
        selAdrClient.addSelect(addrToClientFF);
        // Skips addresses whose ID_CLIENT is empty, so only addresses actually linked to a client
        // get a join row.
        selAdrClient.setWhere(SQLSelect.getNotEmptyWhere(addrToClientFF));

        // The result is an INSERT ... SELECT, so the whole copy runs in the database as one
        // statement.
        reqMigrationRequest += selAdrClient.asString();
        root.getDBSystemRoot().getDataSource().execute(reqMigrationRequest);

        // Delete old fields
        final AlterTable tableAdresseAlter = new AlterTable(adrTable);
        // Runs only after the INSERT has executed, since that query still reads this column.
        tableAdresseAlter.dropColumn(addrToClientFF.getName());

        tableAdresseAlter.execute();
    }

    @Override
    public void execute(DBRoot root, SQLElementDirectory dir) throws SQLException {
        final DeletePrivateOrphans deleteOrphans = ElementChangeSet.createChanger(dir, DeletePrivateOrphans::new);
        // Operates on the table owned by CustomerAddressSQLElement, looked up in the directory for
        // this root.
        deleteOrphans.change(dir.getElementOfClass(CustomerAddressSQLElement.class, root).getOwnedTable());
    }

}
