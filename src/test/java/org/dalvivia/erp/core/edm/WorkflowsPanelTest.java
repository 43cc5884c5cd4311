/*
 * Builds a test database, connects company 1 and checks that the workflows panel's table shows
 * only the active workflow and the one archived recently, in that order.
 */
package org.dalvivia.erp.core.edm;

import static org.junit.Assert.assertEquals;

import javax.swing.JTable;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.TestDatabase;
import org.dalvivia.erp.core.common.ui.ListeViewPanel;
import org.junit.Test;

public class WorkflowsPanelTest {

    @Test
    public void testActiveAndRecentlyArchived() throws Exception {
        final ComptaPropsConfiguration conf = TestDatabase.create("WorkflowsCommon", "WorkflowsCompany");
        try {
            // The panel reads company data, so the connection for company 1 must exist before the
            // panel is built.
            conf.setUpSocieteDataBaseConnexion(1);
            // The table is reached through the panel's first child, a ListeViewPanel.
            final JTable table = ((ListeViewPanel) new WorkflowsPanel(conf).getComponent(0)).getListe().getJTable();
            // the active workflow and the one archived yesterday, not the one archived a week ago
            assertEquals(2, table.getRowCount());
            assertEquals("Validation facture", table.getValueAt(0, 0));
            assertEquals("Signature contrat", table.getValueAt(1, 0));
        } finally {
            conf.destroy();
        }
    }
}
