/*
 * Shows each Sheet of a LightUISpreadsheet as a LightSpreadsheetTab in a JTabbedPane, titled with
 * the sheet's name. The tabs are also kept in a list, so that sheet listeners and repaints can
 * reach every one.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;

public class LightSpreadsheet extends JPanel {
    private LightUISpreadsheet sheet;

    /**
     * The order matches getSheets().
     */
    private List<LightSpreadsheetTab> tabs = new ArrayList<>();

    public LightSpreadsheet(LightUISpreadsheet spreadsheet) {
        this.sheet = spreadsheet;
        JTabbedPane tabbedPane = new JTabbedPane();

        for (final Sheet s : sheet.getSheets()) {
            final LightSpreadsheetTab component = new LightSpreadsheetTab(s);
            tabbedPane.addTab(s.getName(), component);
            this.tabs.add(component);
        }

        this.setLayout(new BorderLayout());
        this.add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Every tab is rebuilt. Listeners added earlier through addSheetListener stay on the discarded
     * tabs only, so they must be added again after this call.
     */
    public void setSpreadsheet(LightUISpreadsheet spreadsheet) {
        this.sheet = spreadsheet;
        this.invalidate();
        this.removeAll();
        this.tabs.clear();
        JTabbedPane tabbedPane = new JTabbedPane();

        for (final Sheet s : sheet.getSheets()) {
            final LightSpreadsheetTab component = new LightSpreadsheetTab(s);
            tabbedPane.addTab(s.getName(), component);
            this.tabs.add(component);
        }

        this.setLayout(new BorderLayout());
        this.add(tabbedPane, BorderLayout.CENTER);
        this.revalidate();
        this.refresh();
    }

    public LightUISpreadsheet getSpreadsheet() {
        return this.sheet;
    }

    /**
     * Reaches only the tabs that exist at call time.
     */
    public void addSheetListener(final SheetListener sheetListener) {
        for (final LightSpreadsheetTab s : tabs)
            s.addSheetListener(sheetListener);
    }

    public void refresh() {
        // The repaint is queued on the Swing event thread, and it walks the tab list as it stands
        // when it runs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (final LightSpreadsheetTab s : tabs)
                    s.repaint();
            }
        });
    }

}
