package org.dalvivia.erp.core.edm;

import java.util.Arrays;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.view.list.SQLTableModelSourceOnline;

/**
 * The EDM workflows of a company, table GED_WORKFLOW.
 */
public class EDMWorkflowSQLElement extends SQLElement {

    /**
     * @param root the schema of the company.
     */
    public EDMWorkflowSQLElement(final DBRoot root) {
        super(root.getTable("GED_WORKFLOW"));
    }

    /**
     * The source of a list of the workflows : their name, start and end.
     * 
     * @return a new source, of the unarchived workflows.
     */
    public SQLTableModelSourceOnline createTableSource() {
        // This order of the field names gives the order of the list columns.
        return new SQLTableModelSourceOnline(this.getTable().getFields(Arrays.asList("NOM", "START_DATE", "END_DATE")));
    }
}
