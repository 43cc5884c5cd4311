/*
 * Creates MATIERE and PROFILE reference tables and extends ARTICLE with foreign keys to them plus
 * a DIAMETRE column. The two create statements and the alter are only built here, then handed
 * together to AbstractCommand.execute in one call. This is needed because ARTICLE's new foreign
 * keys refer to the not-yet-existing tables through their SQLCreateTable objects.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.changer.convert.AddMDFields;
import org.dordanex.sql.command.AbstractCommand;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dordanex.sql.utils.SQLCreateTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddDetailsProductFields extends SocieteChangeSet {

    public AddDetailsProductFields(ComptaPropsConfiguration conf) {
        super("product.details.fields", ChangeSet.ExecMode.ONCE, conf);

    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // MATIERE
        final SQLCreateTable tableCreateMatiere = new SQLCreateTable(root, "MATIERE");
        tableCreateMatiere.addVarCharColumn("NOM", 256);
        // DENSITE keeps 2 decimals. PRIX_ACHAT_HT_KG keeps 6, like the other unit prices.
        tableCreateMatiere.addDecimalColumn("DENSITE", 16, 2, null, true);
        tableCreateMatiere.addDecimalColumn("PRIX_ACHAT_HT_KG", 16, 6, null, true);
        // Both new tables get the standard metadata columns tied to USER_COMMON.
        AddMDFields.addFields(tableCreateMatiere, root.findTable("USER_COMMON"));
        // PROFIL
        final SQLCreateTable tableCreateProfile = new SQLCreateTable(root, "PROFILE");
        tableCreateProfile.addVarCharColumn("NOM", 256);
        AddMDFields.addFields(tableCreateProfile, root.findTable("USER_COMMON"));
        // ARTICLE (fk matiere, profil + diametre)
        final AlterTable alter = new AlterTable(root.getTable("ARTICLE"));
        // The foreign key targets the pending SQLCreateTable, not an SQLTable, because MATIERE
        // does not exist yet at this point.
        alter.addForeignColumn("ID_MATIERE", tableCreateMatiere);
        alter.addForeignColumn("ID_PROFILE", tableCreateProfile);
        // DIAMETRE is nullable with a null default, so existing articles keep no diameter. It
        // keeps 3 decimals.
        alter.addDecimalColumn("DIAMETRE", 16, 3, null, true);

        // The two creates are passed before the alter, in the order that the alter's foreign keys
        // need.
        AbstractCommand.execute(root.getDBSystemRoot(), tableCreateMatiere, tableCreateProfile, alter);
    }

}
