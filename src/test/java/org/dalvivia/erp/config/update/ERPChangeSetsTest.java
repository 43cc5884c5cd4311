package org.dalvivia.erp.config.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.TestDatabase;
import org.dalvivia.erp.config.update._2025.UpdateReleveBancaireElement;
import org.dalvivia.erp.config.update._2026.AddAttachementsAvoirFournisseurField;
import org.dalvivia.erp.config.update._2026.AddCategorieCodeMissionFk;
import org.dalvivia.erp.config.update._2026.AddChantierFk;
import org.dalvivia.erp.config.update._2026.AddCommandeNotifMail;
import org.dalvivia.erp.config.update._2026.AddComptaFactureFournisseurField;
import org.dalvivia.erp.config.update._2026.AddPDPCommonFields;
import org.dalvivia.erp.config.update._2026.AddPDPFields;
import org.dalvivia.erp.config.update._2026.AddTableursChiffrageTemplate;
import org.dalvivia.erp.config.update._2026.FixNullQteAchatArticle;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.refactor.DBUpgrade;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Upgrades an ERP database of its own (created and dropped by the test, the user needs CREATEDB)
 * with the ERP change sets: the common schema and a company schema made from the schema files.
 */
public class ERPChangeSetsTest {

    private static final String COMPANY = "erpTest1";

    private String dbName;
    private ComptaPropsConfiguration conf;

    @Before
    public void createDatabase() throws Exception {
        this.dbName = TestDatabase.createDatabase("erp_changes_", "CREATE SCHEMA \"Common\"; CREATE SCHEMA \"" + COMPANY + "\"; SET search_path TO \"Common\";"
                + TestDatabase.read("/org/dalvivia/erp/config/common.sql") + "SET search_path TO \"" + COMPANY + "\";" + TestDatabase.read("/org/dalvivia/erp/config/company.sql")
                + "INSERT INTO \"ARTICLE\" (\"QTE_ACHAT\") VALUES (NULL), (0), (5); INSERT INTO \"RELEVE_BANCAIRE_ELEMENT\" (\"NAME\") VALUES ('virement');"
                + "INSERT INTO \"AVOIR_FOURNISSEUR\" DEFAULT VALUES; INSERT INTO \"SAISIE_VENTE_FACTURE\" DEFAULT VALUES;");
        final Properties props = TestDatabase.getProperties(this.dbName, "Common");
        props.setProperty("app.name", "erpTest");
        this.conf = new ComptaPropsConfiguration(props);
    }

    @After
    public void dropDatabase() throws SQLException {
        this.conf.destroy();
        TestDatabase.dropDatabase(this.dbName);
    }

    // the columns but ID (only the named ones if any)
    private List<String> columns(final String schema, final String table, final String... names) {
        final List<String> res = new ArrayList<>();
        for (final Object o : this.conf.getSystemRoot().getDataSource().executeCol(
                "SELECT column_name || ' ' || data_type || coalesce('(' || character_maximum_length || ')', '') || coalesce(' ' || column_default, '') || ' ' || is_nullable FROM information_schema.columns WHERE table_schema = '"
                        + schema + "' and table_name = '" + table + "' and column_name <> 'ID' ORDER BY ordinal_position"))
            if (names.length == 0 || Arrays.asList(names).contains(((String) o).split(" ")[0]))
                res.add((String) o);
        return res;
    }

    private Object scalar(final String query) {
        return this.conf.getSystemRoot().getDataSource().executeScalar(query);
    }

    @Test
    public void testUpgrade() throws Exception {
        final List<ChangeSet> changes = Arrays.asList(new UpdateReleveBancaireElement(this.conf), new AddAttachementsAvoirFournisseurField(this.conf), new AddCategorieCodeMissionFk(this.conf),
                new AddChantierFk(this.conf), new AddCommandeNotifMail(this.conf), new AddComptaFactureFournisseurField(this.conf), new AddPDPCommonFields(this.conf), new AddPDPFields(this.conf),
                new AddTableursChiffrageTemplate(this.conf), new FixNullQteAchatArticle(this.conf));
        final DBUpgrade upgrade = new DBUpgrade(this.conf, changes, false);
        assertEquals(2, upgrade.getChangesToApply().get("Common").getByID().size());
        assertEquals(8, upgrade.getChangesToApply().get(COMPANY).getByID().size());
        assertFalse(upgrade.getChangesToApply().containsKey("public"));
        upgrade.execute();

        assertEquals(Arrays.asList("IDENTIFIANT_PDP character varying(64) ''::character varying NO", "MOT_DE_PASSE_PDP character varying(64) ''::character varying NO"), this.columns("Common", "SOCIETE_COMMON", "IDENTIFIANT_PDP", "MOT_DE_PASSE_PDP"));
        assertEquals("Common", scalar("SELECT ccu.table_schema FROM information_schema.constraint_column_usage ccu JOIN information_schema.key_column_usage k ON k.constraint_name = ccu.constraint_name"
                + " WHERE k.table_schema = 'Common' and k.table_name = 'CODE_MISSION' and k.column_name = 'ID_CATEGORIE_EXTRANET'"));
        assertEquals(Arrays.asList("NAME character varying(256) ''::character varying NO"), this.columns(COMPANY, "RELEVE_BANCAIRE_ELEMENT"));
        assertEquals("ATTACHMENTS integer 0 NO", this.columns(COMPANY, "AVOIR_FOURNISSEUR").get(0));
        assertEquals(0, scalar("SELECT \"ATTACHMENTS\" FROM \"" + COMPANY + "\".\"AVOIR_FOURNISSEUR\""));
        assertEquals(Arrays.asList("ID_CHANTIER_CLIENT integer YES", "PLANNING_NOTIFICATION boolean false YES"), this.columns(COMPANY, "COMMANDE_CLIENT"));
        assertEquals(Arrays.asList("ID_COMPTE_PCE integer YES"), this.columns(COMPANY, "FACTURE_FOURNISSEUR_ELEMENT"));
        assertEquals(Arrays.asList("IDENTIFIANT_PDP character varying(64) ''::character varying NO", "TYPE character varying(64) ''::character varying NO"), this.columns(COMPANY, "CLIENT"));
        assertEquals(Arrays.asList("ID_CHANTIER_CLIENT integer YES", "PDP_STATUS character varying(16) ''::character varying NO", "PDP_INVOICE_ID character varying(64) ''::character varying NO"),
                this.columns(COMPANY, "SAISIE_VENTE_FACTURE"));
        assertEquals(Arrays.asList("TABLEURS character varying(4096) ''::character varying NO"), this.columns(COMPANY, "CHIFFRAGE_DEVIS_TEMPLATE"));
        // the null quantity became 1, the others are kept, and the column is now required
        assertEquals("0,1,5", scalar("SELECT string_agg(\"QTE_ACHAT\"::text, ',' ORDER BY \"QTE_ACHAT\") FROM \"" + COMPANY + "\".\"ARTICLE\""));
        assertEquals(Arrays.asList("QTE_ACHAT integer 1 NO"), this.columns(COMPANY, "ARTICLE", "QTE_ACHAT"));

        this.conf.destroy();
        assertTrue(new DBUpgrade(this.conf, changes, false).getChangesToApply().isEmpty());
        assertNull(new DBUpgrade(this.conf, changes, false).getErrorMessage());
    }
}
