/*
 * Builds a fresh PostgreSQL database for each test, with a "Common" schema and a company schema
 * loaded from the bundled SQL scripts plus a few seed rows. It then runs a fixed list of change
 * sets through DBUpgrade and checks the resulting columns, foreign keys and migrated values
 * through information_schema and direct queries. The @Before method creates the database and the
 * configuration, and @After destroys the configuration before dropping the database. The test ends
 * by planning the same change sets a second time, which must find nothing left to do.
 */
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
import org.dalvivia.erp.config.update._2025.AddChiffrageDevis;
import org.dalvivia.erp.config.update._2025.RemoveRapportReue7u;
import org.dalvivia.erp.config.update._2025.UpdateReleveBancaireElement;
import org.dalvivia.erp.config.update._2026.AddAttachementsAvoirFournisseurField;
import org.dalvivia.erp.config.update._2026.AddCategorieCodeMissionFk;
import org.dalvivia.erp.config.update._2026.AddChantierFk;
import org.dalvivia.erp.config.update._2026.AddCommandeNotifMail;
import org.dalvivia.erp.config.update._2026.AddComptaFactureFournisseurField;
import org.dalvivia.erp.config.update._2026.AddDetailsProductFields;
import org.dalvivia.erp.config.update._2026.AddPDPCommonFields;
import org.dalvivia.erp.config.update._2026.AddPDPFields;
import org.dalvivia.erp.config.update._2026.AddPDPSyncTable;
import org.dalvivia.erp.config.update._2026.AddTableur;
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

    /**
     * Name of the company schema, used both in the creation script and as the key under which
     * DBUpgrade groups that schema's change sets.
     */
    private static final String COMPANY = "erpTest1";

    private String dbName;
    private ComptaPropsConfiguration conf;

    @Before
    public void createDatabase() throws Exception {
        // Each SET search_path comes before its script, so common.sql creates its tables in Common
        // and company.sql creates its tables in the company schema. The seed rows give the data
        // migrations something to convert: QTE_ACHAT holds NULL, 0 and 5, and DEVIS pairs
        // NB_RAPPORT_RECU with RAPPORT_RECU as (0,true), (2,true) and (0,false).
        this.dbName = TestDatabase.createDatabase("erp_changes_", "CREATE SCHEMA \"Common\"; CREATE SCHEMA \"" + COMPANY + "\"; SET search_path TO \"Common\";"
                + TestDatabase.read("/org/dalvivia/erp/config/common.sql") + "SET search_path TO \"" + COMPANY + "\";" + TestDatabase.read("/org/dalvivia/erp/config/company.sql")
                + "INSERT INTO \"ARTICLE\" (\"QTE_ACHAT\") VALUES (NULL), (0), (5); INSERT INTO \"RELEVE_BANCAIRE_ELEMENT\" (\"NAME\") VALUES ('virement');"
                + "INSERT INTO \"AVOIR_FOURNISSEUR\" DEFAULT VALUES; INSERT INTO \"SAISIE_VENTE_FACTURE\" DEFAULT VALUES;"
                + "INSERT INTO \"DEVIS\" (\"NB_RAPPORT_RECU\", \"RAPPORT_RECU\") VALUES (0, true), (2, true), (0, false); INSERT INTO \"COMMANDE_CLIENT\" (\"RAPPORT_RECU\") VALUES (true);");
        // Connection properties for this database with "Common" as the root schema, which makes
        // "Common" one of the schemas DBUpgrade plans for.
        final Properties props = TestDatabase.getProperties(this.dbName, "Common");
        props.setProperty("app.name", "erpTest");
        this.conf = new ComptaPropsConfiguration(props);
    }

    /**
     * Destroys the configuration first and only then drops the database, because PostgreSQL
     * refuses to drop a database while sessions are still connected to it.
     */
    @After
    public void dropDatabase() throws SQLException {
        this.conf.destroy();
        TestDatabase.dropDatabase(this.dbName);
    }

    // the columns but ID (only the named ones if any)
    private List<String> columns(final String schema, final String table, final String... names) {
        // Each row is formatted as "name type(length) default nullable", for example "NAME
        // character varying(256) ''::character varying NO". Concatenating a NULL length or default
        // yields NULL, and coalesce then turns it into '', so integer columns read like
        // "ATTACHMENTS integer 0 NO". Rows come in ordinal_position order, so the expected lists
        // follow creation order.
        final List<String> res = new ArrayList<>();
        for (final Object o : this.conf.getSystemRoot().getDataSource().executeCol(
                "SELECT column_name || ' ' || data_type || coalesce('(' || character_maximum_length || ')', '') || coalesce(' ' || column_default, '') || ' ' || is_nullable FROM information_schema.columns WHERE table_schema = '"
                        + schema + "' and table_name = '" + table + "' and column_name <> 'ID' ORDER BY ordinal_position"))
            if (names.length == 0 || Arrays.asList(names).contains(((String) o).split(" ")[0]))
                res.add((String) o);
        return res;
    }

    /**
     * Runs a parameterized query through the data source and returns its single value; callers
     * compare it directly to an Integer or a String.
     */
    private Object scalar(final String query, final Object... params) {
        return this.conf.getSystemRoot().getDataSource().executeScalar(query, params);
    }

    // the schema and table a foreign key points to
    private Object foreign(final String schema, final String table, final String column) {
        // key_column_usage gives the constrained column and constraint_column_usage gives the
        // referenced table, joined on the constraint name; the result reads like
        // "Common.CATEGORIE_EXTRANET".
        return scalar("SELECT ccu.table_schema || '.' || ccu.table_name FROM information_schema.constraint_column_usage ccu JOIN information_schema.key_column_usage k ON k.constraint_name = ccu.constraint_name"
                + " WHERE k.table_schema = ? and k.table_name = ? and k.column_name = ?", schema, table, column);
    }

    @Test
    public void testUpgrade() throws Exception {
        // The list mixes change sets for both schemas in no particular order; DBUpgrade itself
        // sorts them by the schema they apply to.
        final List<ChangeSet> changes = Arrays.asList(new UpdateReleveBancaireElement(this.conf), new AddAttachementsAvoirFournisseurField(this.conf), new AddCategorieCodeMissionFk(this.conf),
                new AddChantierFk(this.conf), new AddCommandeNotifMail(this.conf), new AddComptaFactureFournisseurField(this.conf), new AddPDPCommonFields(this.conf), new AddPDPFields(this.conf),
                new AddChiffrageDevis(this.conf), new AddTableursChiffrageTemplate(this.conf), new FixNullQteAchatArticle(this.conf), new RemoveRapportReue7u(this.conf), new AddTableur(this.conf),
                new AddPDPSyncTable(this.conf), new AddDetailsProductFields(this.conf));
        final DBUpgrade upgrade = new DBUpgrade(this.conf, changes, false);
        // The 15 change sets split into 2 for Common and 13 for the company schema, since 2 + 13 =
        // 15.
        assertEquals(2, upgrade.getChangesToApply().get("Common").getByID().size());
        assertEquals(13, upgrade.getChangesToApply().get(COMPANY).getByID().size());
        // A new database also has the public schema, but no change set may be planned for it.
        assertFalse(upgrade.getChangesToApply().containsKey("public"));
        upgrade.execute();

        assertEquals(Arrays.asList("IDENTIFIANT_PDP character varying(64) ''::character varying NO", "MOT_DE_PASSE_PDP character varying(64) ''::character varying NO"), this.columns("Common", "SOCIETE_COMMON", "IDENTIFIANT_PDP", "MOT_DE_PASSE_PDP"));
        assertEquals("Common.CATEGORIE_EXTRANET", this.foreign("Common", "CODE_MISSION", "ID_CATEGORIE_EXTRANET"));
        // Only NAME is left besides ID, at length 256; the seeded 'virement' row had to survive
        // this change.
        assertEquals(Arrays.asList("NAME character varying(256) ''::character varying NO"), this.columns(COMPANY, "RELEVE_BANCAIRE_ELEMENT"));
        // ATTACHMENTS is the first non-ID column, and the seeded row received the default 0
        // instead of NULL.
        assertEquals("ATTACHMENTS integer 0 NO", this.columns(COMPANY, "AVOIR_FOURNISSEUR").get(0));
        assertEquals(0, scalar("SELECT \"ATTACHMENTS\" FROM \"" + COMPANY + "\".\"AVOIR_FOURNISSEUR\""));
        // RAPPORT_RECU no longer appears, so the seeded value true can only survive through
        // NB_RAPPORT_RECU.
        assertEquals(Arrays.asList("NB_RAPPORT_RECU integer 0 NO", "ID_CHANTIER_CLIENT integer YES", "PLANNING_NOTIFICATION boolean false YES"), this.columns(COMPANY, "COMMANDE_CLIENT"));
        assertEquals(Arrays.asList("ID_COMPTE_PCE integer YES"), this.columns(COMPANY, "FACTURE_FOURNISSEUR_ELEMENT"));
        assertEquals(Arrays.asList("IDENTIFIANT_PDP character varying(64) ''::character varying NO", "TYPE character varying(64) ''::character varying NO"), this.columns(COMPANY, "CLIENT"));
        assertEquals(Arrays.asList("ID_CHANTIER_CLIENT integer YES", "PDP_STATUS character varying(16) ''::character varying NO", "PDP_INVOICE_ID character varying(64) ''::character varying NO"),
                this.columns(COMPANY, "SAISIE_VENTE_FACTURE"));
        // created by AddChiffrageDevis, as CHIFFRAGE_DEVIS to which quote lines point
        assertEquals(Arrays.asList("JSON character varying(409600) ''::character varying NO", "CELLULE_RESULTAT_PRIX_VENTE_HT character varying(64) ''::character varying NO",
                "CELLULE_RESULTAT_PRIX_ACHAT_HT character varying(64) ''::character varying NO", "CELLULE_RESULTAT_QTE character varying(64) ''::character varying NO",
                "CELLULE_RESULTAT_QTE_UV character varying(64) ''::character varying NO", "NOM character varying(128) ''::character varying NO", "OBSOLETE boolean false NO", "ARCHIVE integer 0 NO",
                "TABLEURS character varying(4096) ''::character varying NO"), this.columns(COMPANY, "CHIFFRAGE_DEVIS_TEMPLATE"));
        // Only the named columns are compared, so other columns of CHIFFRAGE_DEVIS do not affect
        // this check.
        assertEquals(Arrays.asList("PRIX_VENTE_HT numeric YES", "PRIX_ACHAT_HT numeric YES", "QTE integer YES", "QTE_UV numeric YES", "ID_USER_COMMON_CREATE integer YES",
                "ID_USER_COMMON_MODIFY integer YES", "CREATION_DATE timestamp with time zone YES", "MODIFICATION_DATE timestamp with time zone YES"),
                this.columns(COMPANY, "CHIFFRAGE_DEVIS", "PRIX_VENTE_HT", "PRIX_ACHAT_HT", "QTE", "QTE_UV", "ID_USER_COMMON_CREATE", "ID_USER_COMMON_MODIFY", "CREATION_DATE", "MODIFICATION_DATE"));
        // The user columns point across schemas, from the company schema to Common.USER_COMMON.
        assertEquals("Common.USER_COMMON", this.foreign(COMPANY, "CHIFFRAGE_DEVIS", "ID_USER_COMMON_MODIFY"));
        // Quote lines point to the new table in the same company schema.
        assertEquals(COMPANY + ".CHIFFRAGE_DEVIS", this.foreign(COMPANY, "DEVIS_ELEMENT", "ID_CHIFFRAGE_DEVIS"));
        // AddTableur and AddChiffrageDevis record that their tables have no undefined row
        assertEquals("CHIFFRAGE_DEVIS CHIFFRAGE_DEVIS_TEMPLATE TABLEUR",
                scalar("SELECT string_agg(\"TABLENAME\" || coalesce(' ' || \"UNDEFINED_ID\", ''), ' ' ORDER BY \"TABLENAME\") FROM \"" + COMPANY + "\".\"FWK_UNDEFINED_IDS\""));
        // TABLEUR is checked in full, apart from ID.
        assertEquals(Arrays.asList("NOM character varying(128) ''::character varying NO", "JSON character varying(409600) ''::character varying NO", "OBSOLETE boolean false NO", "ARCHIVE integer 0 NO"),
                this.columns(COMPANY, "TABLEUR"));
        // AddPDPSyncTable: the metadata dates without users
        assertEquals(Arrays.asList("NAME character varying(128) ''::character varying NO", "VALUE character varying(128) ''::character varying NO", "CREATION_DATE timestamp with time zone YES",
                "MODIFICATION_DATE timestamp with time zone YES", "ARCHIVE integer 0 NO"), this.columns(COMPANY, "PDP_DATA"));
        // AddDetailsProductFields: materials and profiles with users and dates, to which products point
        assertEquals(Arrays.asList("NOM character varying(256) ''::character varying NO", "DENSITE numeric YES", "PRIX_ACHAT_HT_KG numeric YES", "ID_USER_COMMON_CREATE integer YES",
                "ID_USER_COMMON_MODIFY integer YES", "CREATION_DATE timestamp with time zone YES", "MODIFICATION_DATE timestamp with time zone YES", "ARCHIVE integer 0 NO"), this.columns(COMPANY, "MATIERE"));
        assertEquals(Arrays.asList("NOM character varying(256) ''::character varying NO", "ID_USER_COMMON_CREATE integer YES", "ID_USER_COMMON_MODIFY integer YES",
                "CREATION_DATE timestamp with time zone YES", "MODIFICATION_DATE timestamp with time zone YES", "ARCHIVE integer 0 NO"), this.columns(COMPANY, "PROFILE"));
        // Products point to PROFILE in their own schema.
        assertEquals(COMPANY + ".PROFILE", this.foreign(COMPANY, "ARTICLE", "ID_PROFILE"));
        // columns() prints only "numeric", because data_type carries no precision, so precision
        // and scale are read separately here: 16 digits with 3 after the point.
        assertEquals("16,3", scalar("SELECT numeric_precision || ',' || numeric_scale FROM information_schema.columns WHERE table_schema = ? and table_name = 'ARTICLE' and column_name = 'DIAMETRE'", COMPANY));
        // RemoveRapportReue7u: a received report counts for one where none was counted, then RAPPORT_RECU is dropped
        assertEquals("1,2,0", scalar("SELECT string_agg(\"NB_RAPPORT_RECU\"::text, ',' ORDER BY \"ID\") FROM \"" + COMPANY + "\".\"DEVIS\""));
        // The single seeded order had RAPPORT_RECU true and no count, so its count became 1.
        assertEquals(1, scalar("SELECT \"NB_RAPPORT_RECU\" FROM \"" + COMPANY + "\".\"COMMANDE_CLIENT\""));
        // DEVIS keeps NB_RAPPORT_RECU as a non-null integer defaulting to 0, and RAPPORT_RECU is
        // gone.
        assertEquals(Arrays.asList("NB_RAPPORT_RECU integer 0 NO", "ID_CHANTIER_CLIENT integer YES"), this.columns(COMPANY, "DEVIS"));
        // the null quantity became 1, the others are kept, and the column is now required
        assertEquals("0,1,5", scalar("SELECT string_agg(\"QTE_ACHAT\"::text, ',' ORDER BY \"QTE_ACHAT\") FROM \"" + COMPANY + "\".\"ARTICLE\""));
        // QTE_ACHAT now defaults to 1 and rejects NULL, while the new product columns are
        // nullable.
        assertEquals(Arrays.asList("QTE_ACHAT integer 1 NO", "ID_MATIERE integer YES", "ID_PROFILE integer YES", "DIAMETRE numeric YES"),
                this.columns(COMPANY, "ARTICLE", "QTE_ACHAT", "ID_MATIERE", "ID_PROFILE", "DIAMETRE"));

        // The same configuration object is destroyed and then reused by a second upgrade over the
        // same list, which must plan nothing and report no error message.
        this.conf.destroy();
        final DBUpgrade again = new DBUpgrade(this.conf, changes, false);
        assertTrue(again.getChangesToApply().isEmpty());
        assertNull(again.getErrorMessage());
    }
}
