/*
 * Each test creates a schema of its own in the test database, named with a hex timestamp, holding
 * one FACTURE table. TableValuesBuilder collects rows for a given list of fields, and build turns
 * them into TableValues. TableValues either inserts the rows and returns their generated IDs, or
 * updates rows by key and returns the count. getRows reads the table back with plain SQL ordered
 * by ID. The schema is dropped after each test, and the configuration destroyed.
 */
package org.dordanex.sql.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dalvivia.erp.config.TestDatabase;
import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.utils.SQLUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Inserts and updates rows of a table of a schema of its own in the test database.
 */
public class TableValuesTest {

    /**
     * The hex form of System.nanoTime gives each test instance a distinct schema name.
     */
    private final String schema = "TableValues_" + Long.toHexString(System.nanoTime());
    private PropsConfiguration conf;
    private SQLTable t;

    @Before
    public void createTable() throws Exception {
        this.conf = new PropsConfiguration(TestDatabase.getProperties(TestDatabase.NAME, this.schema));
        // Row 100 is inserted with an explicit ID, which does not advance the serial's sequence.
        // The inserted rows therefore still get 1 and 2.
        SQLUtils.executeScript("CREATE SCHEMA \"" + this.schema + "\"; CREATE TABLE \"" + this.schema + "\".\"FACTURE\" (\"ID\" serial PRIMARY KEY, \"NUMERO\" varchar(16), "
                + "\"PDP_STATUS\" varchar(16), \"ORDRE\" integer, \"CREATION_DATE\" timestamp with time zone, \"MODIFICATION_DATE\" timestamp with time zone);"
                // an ordered row, after the IDs of the inserted ones
                + "INSERT INTO \"" + this.schema + "\".\"FACTURE\" (\"ID\", \"ORDRE\") VALUES (100, 12)", this.conf.getSystemRoot());
        this.t = this.conf.getRoot().getTable("FACTURE");
    }

    @After
    public void dropTable() throws Exception {
        SQLUtils.executeScript("DROP SCHEMA \"" + this.schema + "\" CASCADE", this.conf.getSystemRoot());
        this.conf.destroy();
    }

    private List<Map<String, Object>> getRows() {
        final SQLDataSource ds = this.conf.getSystemRoot().getDataSource();
        return ds.execute("SELECT \"NUMERO\", \"PDP_STATUS\", \"ORDRE\", \"CREATION_DATE\", \"MODIFICATION_DATE\" FROM " + this.t.getSQL() + " ORDER BY \"ID\"");
    }

    @Test
    public void testInsertThenUpdate() throws Exception {
        // The order of the fields given here is the order of the values in each addRowFromArray
        // call.
        final TableValuesBuilder insert = TableValuesBuilder.createFromFields(this.t.getField("NUMERO"), this.t.getField("PDP_STATUS"));
        insert.addRowFromArray("F1", "NEW");
        // A null value is stored as NULL, as checked below.
        insert.addRowFromArray("F2", null);
        final TableValues vals = insert.build();
        // while orders may be empty, neither the preview nor the insertion computes ORDRE
        assertFalse(vals.getInsertRowsAndCols().getColumnsNames().contains("ORDRE"));
        final List<Number> ids = vals.insertIDs();
        assertEquals(Arrays.asList(1, 2), ids);
        // the metadata dates are filled at insertion
        final Map<String, Object> inserted = this.getRows().get(1);
        assertNull(inserted.get("PDP_STATUS"));
        // ORDRE is left NULL, since the insertion does not compute it.
        assertNull(inserted.get("ORDRE"));
        assertNotNull(inserted.get("CREATION_DATE"));

        // the status sync of PDPClient: ID and new status of each row
        final TableValuesBuilder update = TableValuesBuilder.createFromFields(this.t.getKey(), this.t.getField("PDP_STATUS"));
        // The rows need not follow ID order: the first update row is ID 2. Each row is matched by
        // its key value.
        update.addRowFromArray(ids.get(1), "SENT");
        update.addRowFromArray(ids.get(0), "PAID");
        // The return value is the count of updated rows. Row 100 is not listed and stays
        // unchanged.
        assertEquals(2, update.build().update());
        final List<Map<String, Object>> rows = this.getRows();
        assertEquals("PAID", rows.get(0).get("PDP_STATUS"));
        // NUMERO is not among the update's fields and keeps its inserted value.
        assertEquals("F2", rows.get(1).get("NUMERO"));
        assertEquals("SENT", rows.get(1).get("PDP_STATUS"));
        // The update fills MODIFICATION_DATE, which was empty after the insertion.
        assertNotNull(rows.get(1).get("MODIFICATION_DATE"));

        // a table without rows to update changes nothing
        assertEquals(0, TableValuesBuilder.createFromFields(this.t.getKey(), this.t.getField("PDP_STATUS")).build().update());
    }
}
