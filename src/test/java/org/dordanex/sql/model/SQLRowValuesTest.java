/*
 * Tests Where composition, fetching of SQLRowValues graphs and insertion of such graphs, all
 * against one test database. The database has a common root and a company root, and is built once
 * in setUp and destroyed in tearDown, so the three tests share its rows. Where objects produce a
 * clause with "?" placeholders plus a parameter list in the same order. SQLRowValuesListFetcher
 * follows the foreign keys named in a model SQLRowValues. Inserting a graph writes its foreign
 * rows first.
 */
package org.dordanex.sql.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.TestDatabase;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SQLRowValuesTest {

    private static ComptaPropsConfiguration conf;
    private static DBRoot company;

    @BeforeClass
    public static void setUp() throws Exception {
        // The company root is looked up by the same name given to create, and that name also
        // appears quoted in the expected SQL below.
        conf = TestDatabase.create("RowValuesCommon", "RowValuesCompany");
        company = conf.getSystemRoot().getRoot("RowValuesCompany");
    }

    @AfterClass
    public static void tearDown() {
        conf.destroy();
    }

    @Test
    public void testWhereComposition() {
        final SQLTable article = company.getTable("ARTICLE");
        // The expected clause shows that and(null) adds nothing. The parameters follow the clause
        // from left to right: the OBSOLETE value first, then the three IDs.
        final Where w = new Where(article.getField("OBSOLETE"), "=", false).and(Where.inValues(article.getKey(), Arrays.asList(1, 2, 4))).and(null);
        assertEquals("(\"RowValuesCompany\".\"ARTICLE\".\"OBSOLETE\" = ?) AND (\"RowValuesCompany\".\"ARTICLE\".\"ID\" IN (?, ?, ?))", w.getClause());
        assertEquals(Arrays.asList(false, 1, 2, 4), w.getParameters());
        // Comparing to null with "=" gives IS NULL, since "= NULL" is never true in SQL.
        assertEquals("\"RowValuesCompany\".\"ARTICLE\".\"ID_ARTICLE_DECLINAISON_TAILLE\" IS NULL", new Where(article.getField("ID_ARTICLE_DECLINAISON_TAILLE"), "=", null).getClause());

        final SQLSelect sel = new SQLSelect().addSelect(article.getKey()).addSelect(article.getField("CODE"));
        sel.setWhere(w);
        final List<SQLRow> rows = new SQLSelectHandlerBuilder(sel).execute();
        // Of the IDs 1, 2 and 4, only two rows pass the OBSOLETE test.
        assertEquals(2, rows.size());
        assertEquals("PLANCHE", rows.get(1).getString("CODE"));
        // an empty IN list matches nothing rather than failing
        sel.setWhere(w.and(Where.inValues(article.getKey(), Collections.emptyList())));
        assertEquals(0, new SQLSelectHandlerBuilder(sel).execute().size());
    }

    @Test
    public void testFetchWithForeignRows() {
        final SQLTable stock = company.getTable("STOCK");
        // putNulls names the fields to load, and putRowValues on a foreign key adds a joined
        // foreign row. The graph is STOCK to DEPOT_STOCK, and STOCK to ARTICLE to
        // ARTICLE_DECLINAISON_COULEUR.
        final SQLRowValues model = new SQLRowValues(stock).putNulls("QTE_REEL");
        model.putRowValues("ID_DEPOT_STOCK").putNulls("NOM");
        model.putRowValues("ID_ARTICLE").putNulls("CODE").putRowValues("ID_ARTICLE_DECLINAISON_COULEUR").putNulls("NOM");
        final List<SQLRowValues> rows = SQLRowValuesListFetcher.create(model).fetch(new Where(stock.getField("ID_ARTICLE"), "=", 1));
        assertEquals(2, rows.size());
        assertEquals("Annexe", rows.get(1).getForeign("ID_DEPOT_STOCK").getString("NOM"));
        final SQLRowValues article = rows.get(0).getForeign("ID_ARTICLE");
        assertEquals("Rouge", article.getForeign("ID_ARTICLE_DECLINAISON_COULEUR").getString("NOM"));
        // one foreign row is shared by the rows pointing to it, and knows them as referents
        assertSame(article, rows.get(1).getForeign("ID_ARTICLE"));
        // The referent list holds the same rows, in the same order, as the fetch result.
        assertEquals(rows, article.getReferentRows(stock));
        // a NULL foreign key gives no foreign row
        final SQLRowValues plank = SQLRowValuesListFetcher.create(model).fetch(new Where(stock.getField("ID_ARTICLE"), "=", 2)).get(0);
        assertNull(plank.getForeign("ID_ARTICLE").getForeign("ID_ARTICLE_DECLINAISON_COULEUR"));
    }

    @Test
    public void testInsertThenUpdate() {
        final SQLTable stock = company.getTable("STOCK");
        // ID_ARTICLE is given as a plain ID, but the warehouse is a new row of the graph with no
        // ID yet.
        final SQLRowValues vals = new SQLRowValues(stock).put("QTE_REEL", 3).put("ID_ARTICLE", 3);
        vals.putRowValues("ID_DEPOT_STOCK").put("NOM", "Quai");
        final SQLRow inserted = vals.insert();
        // the new warehouse was inserted first, and the new ID put in the values
        final int depotID = vals.getForeignID("ID_DEPOT_STOCK");
        // 3 is the next ID of the warehouse table in the test data.
        assertEquals(3, depotID);
        assertEquals(depotID, inserted.getInt("ID_DEPOT_STOCK").intValue());
        assertEquals(inserted.getID(), vals.getID());
        // QTE_TH was never put, yet the row read back holds 0.
        assertEquals(0f, inserted.getFloat("QTE_TH"), 0f);

        // A SQLRowValues that carries an ID commits as an update of only the fields put. QTE_REEL
        // therefore keeps the 3 from the insert.
        final SQLRow updated = new SQLRowValues(stock).put("ID", vals.getID()).put("QTE_TH", 7.5).commit();
        assertEquals(3f, updated.getFloat("QTE_REEL"), 0f);
        // This is read with plain SQL, so it checks the database itself and not the returned row.
        assertEquals(7.5, ((Number) conf.getSystemRoot().getDataSource().executeScalar("SELECT \"QTE_TH\" FROM \"RowValuesCompany\".\"STOCK\" WHERE \"ID\" = ?", vals.getID())).doubleValue(), 0);
    }
}
