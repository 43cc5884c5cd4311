/*
 * Creates the two tables behind the quote calculator and links quote lines to them. A template
 * table and a per-quote table get the same JSON text column and four 64-character result-cell
 * columns. The per-quote table also stores the computed prices and quantities, plus the standard
 * metadata fields tied to USER_COMMON. Both tables must be created and refetched before
 * DEVIS_ELEMENT can get its ID_CHIFFRAGE_DEVIS foreign key to the per-quote table. The last step
 * bumps the schema version.
 */
package org.dalvivia.erp.config.update._2025;

import java.sql.SQLException;
import java.util.Set;

import org.dordanex.sql.changer.convert.AddMDFields;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.utils.AlterTable;
import org.dordanex.sql.utils.SQLCreateTable;
import org.dordanex.utils.CollectionUtils;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class AddChiffrageDevis extends SocieteChangeSet {

    public AddChiffrageDevis(ComptaPropsConfiguration conf) {
        // Registered under the id "quote.calculator" with ExecMode.ONCE, so the change set is
        // meant to be applied a single time for that id.
        super("quote.calculator", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {

        // Tables chiffrage devis
        final String chiffrageTemplateTableName = "CHIFFRAGE_DEVIS_TEMPLATE";
        final SQLCreateTable tableCreateChiffrageTemplate = new SQLCreateTable(root, chiffrageTemplateTableName);
        // JSON holds up to 100 * 4096 = 409600 characters.
        tableCreateChiffrageTemplate.addVarCharColumn("JSON", 100 * 4096);
        tableCreateChiffrageTemplate.addVarCharColumn("CELLULE_RESULTAT_PRIX_VENTE_HT", 64);
        tableCreateChiffrageTemplate.addVarCharColumn("CELLULE_RESULTAT_PRIX_ACHAT_HT", 64);
        tableCreateChiffrageTemplate.addVarCharColumn("CELLULE_RESULTAT_QTE", 64);
        tableCreateChiffrageTemplate.addVarCharColumn("CELLULE_RESULTAT_QTE_UV", 64);
        tableCreateChiffrageTemplate.addVarCharColumn("NOM", 128);

        // OBSOLETE defaults to FALSE. The third argument sets the column's nullability (passed as
        // false).
        tableCreateChiffrageTemplate.addBooleanColumn("OBSOLETE", Boolean.FALSE, false);

        // The CREATE TABLE statement is sent as raw SQL through the system root's data source, so
        // the model learns of the table only at the refetch below.
        root.getDBSystemRoot().getDataSource().execute(tableCreateChiffrageTemplate.asString());
        // Registers a null undefined-row ID for the new template table right after it is created.
        SQLTable.setUndefID(root.getSchema(), chiffrageTemplateTableName, null);

        final String chiffrageTableName = "CHIFFRAGE_DEVIS";
        final SQLCreateTable tableCreateChiffrage = new SQLCreateTable(root, chiffrageTableName);
        tableCreateChiffrage.addVarCharColumn("JSON", 100 * 4096);
        tableCreateChiffrage.addVarCharColumn("CELLULE_RESULTAT_PRIX_VENTE_HT", 64);
        tableCreateChiffrage.addVarCharColumn("CELLULE_RESULTAT_PRIX_ACHAT_HT", 64);
        tableCreateChiffrage.addVarCharColumn("CELLULE_RESULTAT_QTE", 64);
        tableCreateChiffrage.addVarCharColumn("CELLULE_RESULTAT_QTE_UV", 64);
        // Prices and QTE_UV use 16 digits with 6 after the decimal point. They default to null and
        // are nullable, so a quote line without a computed result stays empty. QTE is an integer.
        tableCreateChiffrage.addDecimalColumn("PRIX_VENTE_HT", 16, 6, null, true);
        tableCreateChiffrage.addDecimalColumn("PRIX_ACHAT_HT", 16, 6, null, true);
        tableCreateChiffrage.addIntegerColumn("QTE", null, true);
        tableCreateChiffrage.addDecimalColumn("QTE_UV", 16, 6, null, true);

        // Adds the standard metadata columns, whose user references point at USER_COMMON.
        AddMDFields.addFields(tableCreateChiffrage, root.findTable("USER_COMMON"));

        root.getDBSystemRoot().getDataSource().execute(tableCreateChiffrage.asString());
        SQLTable.setUndefID(root.getSchema(), chiffrageTableName, null);

        // Refetches both new tables in one call so the model knows CHIFFRAGE_DEVIS before
        // root.getTable looks it up below.
        root.refetch(Set.of(chiffrageTableName, chiffrageTemplateTableName));

        // devis item db
        final String devisItemTableName = "DEVIS_ELEMENT";
        final AlterTable alterDevisItem = new AlterTable(root.getTable(devisItemTableName));
        // Each DEVIS_ELEMENT row can point to at most one CHIFFRAGE_DEVIS row.
        alterDevisItem.addForeignColumn("ID_CHIFFRAGE_DEVIS", root.getTable(chiffrageTableName));
        root.getDBSystemRoot().getDataSource().execute(alterDevisItem.asString());
        // Only DEVIS_ELEMENT needs refetching here, because it is the only existing table whose
        // structure changed.
        root.refetch(CollectionUtils.setOf(devisItemTableName));

        // Bumped once, after all three DDL steps have run.
        root.getSchema().updateVersion();
    }
}
