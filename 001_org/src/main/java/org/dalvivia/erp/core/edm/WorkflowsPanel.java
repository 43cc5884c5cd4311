package org.dalvivia.erp.core.edm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.JPanel;

import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.view.list.IListe;
import org.dordanex.sql.view.list.SQLTableModelSourceOnline;
import org.dordanex.ui.DefaultGridBagConstraints;
import org.dordanex.utils.cc.ITransformer;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.core.common.ui.ListeViewPanel;

public class WorkflowsPanel extends JPanel {

    private ComptaPropsConfiguration conf;

    WorkflowsPanel(ComptaPropsConfiguration conf) {
        super(new GridBagLayout());

        EDMWorkflowSQLElement element = conf.getDirectory().getElement(EDMWorkflowSQLElement.class);

        SQLTableModelSourceOnline tableSource = element.createTableSource();

        // show active workflows plus those archived within the last two days
        tableSource.getReq().putSelectTransf("WithRecentlyArchive", new ITransformer<SQLSelect, SQLSelect>() {
            @Override
            public SQLSelect transformChecked(SQLSelect input) {
                // BOTH keeps archived rows in the query so the where below can choose among them.
                input.setArchivedPolicy(SQLSelect.ArchiveMode.BOTH);
                final Where wNotArchived = new Where(element.getTable().getField("ARCHIVE"), "=", 0);
                // Cutoff is midnight at the start of the day two days ago, in the system time
                // zone. An end exactly at that instant is excluded.
                final LocalDate minusDays = LocalDate.now().minusDays(2L);
                final Where wRecentlyArchived = new Where(element.getTable().getField("ARCHIVE"), "=", 1)
                        .and(new Where(element.getTable().getField("END_DATE"), ">", Date.from(minusDays.atStartOfDay(ZoneId.systemDefault()).toInstant())));

                // Replaces any where already set on the select.
                input.setWhere(wNotArchived.or(wRecentlyArchived));
                return input;
            }
        });

        final ListeViewPanel panel = new ListeViewPanel(element, new IListe(tableSource));

        // Rows cannot be edited from this list, and activating a row does nothing.
        panel.setModifyVisible(false);
        panel.getListe().setDefaultRowAction(null);

        final DefaultGridBagConstraints constraints = new DefaultGridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;

        this.add(panel, constraints);

    }

}
