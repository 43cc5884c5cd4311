/*
 * Panel listing EDM workflows in a ListeViewPanel that fills the whole panel. The list's select is
 * rewritten so it includes archived rows, but only those archived with an END_DATE after the start
 * of the day two days back; unarchived rows always show. The modify action is hidden and no
 * default row action is set. main connects to one company's database and shows the panel in a
 * frame.
 */
package org.dalvivia.erp.core.edm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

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

        // The workflow element is looked up in the directory of the configuration passed in.
        EDMWorkflowSQLElement element = conf.getDirectory().getElement(EDMWorkflowSQLElement.class);

        SQLTableModelSourceOnline tableSource = element.createTableSource();

        // show active workflows plus those archived within the last two days
        tableSource.getReq().putSelectTransf("WithRecentlyArchive", new ITransformer<SQLSelect, SQLSelect>() {
            @Override
            public SQLSelect transformChecked(SQLSelect input) {
                // BOTH keeps the select from filtering on archive state itself, so the where
                // clause below alone decides which rows show.
                input.setArchivedPolicy(SQLSelect.ArchiveMode.BOTH);
                final Where wNotArchived = new Where(element.getTable().getField("ARCHIVE"), "=", 0);
                // The cutoff is the start of the day two days back, in the system time zone. On
                // any day D, a row archived with END_DATE at 10:00 on D-2 shows, while one at
                // 23:00 on D-3, or exactly at midnight starting D-2, does not, since the
                // comparison is strict.
                final LocalDate minusDays = LocalDate.now().minusDays(2L);
                final Where wRecentlyArchived = new Where(element.getTable().getField("ARCHIVE"), "=", 1)
                        .and(new Where(element.getTable().getField("END_DATE"), ">", Date.from(minusDays.atStartOfDay(ZoneId.systemDefault()).toInstant())));

                // The select keeps a row if it is unarchived, or if it is archived with an
                // END_DATE after the cutoff.
                input.setWhere(wNotArchived.or(wRecentlyArchived));
                return input;
            }
        });

        final ListeViewPanel panel = new ListeViewPanel(element, new IListe(tableSource));

        // The modify action is hidden and the list gets no default row action.
        panel.setModifyVisible(false);
        panel.getListe().setDefaultRowAction(null);

        final DefaultGridBagConstraints constraints = new DefaultGridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;

        this.add(panel, constraints);

    }

    /**
     * Shows the workflows of a company in a window, with the settings
     * {@link ComptaPropsConfiguration#PROPS_FILE}.
     * 
     * @param args the ID of the company in SOCIETE_COMMON, 1 if none.
     * @throws IOException if the settings cannot be read.
     */
    public static void main(final String[] args) throws IOException {
        final ComptaPropsConfiguration conf = ComptaPropsConfiguration.create();
        // A non-numeric argument makes parseInt throw NumberFormatException before any window
        // opens.
        conf.setUpSocieteDataBaseConnexion(args.length == 0 ? 1 : Integer.parseInt(args[0]));
        // The frame is built on the event dispatch thread, after the database connection is set
        // up.
        SwingUtilities.invokeLater(() -> {
            final JFrame frame = new JFrame("Workflows");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(new WorkflowsPanel(conf));
            frame.setSize(800, 400);
            frame.setVisible(true);
        });
    }

}
