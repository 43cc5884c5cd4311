package org.dalvivia.erp.core.common.element;

import java.util.Collections;
import java.util.Map;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.SQLTable;

/**
 * The numbering of the documents : the table NUMEROTATION_AUTO, whose row with ID 2 holds for each
 * prefix the format of the numbers (prefix_FORMAT), the start number (prefix_START) and whether it
 * restarts each month (prefix_AUTO_MONTH).
 */
public class NumerotationAutoSQLElement extends SQLElement {

    private final SQLElementDirectory directory;

    /**
     * @param table the numbering table.
     * @param directory where the elements of the numbered documents are.
     */
    public NumerotationAutoSQLElement(final SQLTable table, final SQLElementDirectory directory) {
        super(table);
        this.directory = directory;
    }

    /**
     * The numbered documents.
     * 
     * @return the element of each numbered document and the prefix of its columns : the supplier
     *         orders and "COMMANDE".
     */
    public Map<SQLElement, String> getFieldPrefixes() {
        // Holds a single entry: the element of the COMMANDE table in the same root as this
        // numbering table, with the column prefix COMMANDE. The map returned cannot be modified.
        return Collections.singletonMap(this.directory.getElement(this.getTable().getDBRoot().getTable("COMMANDE")), "COMMANDE");
    }
}
