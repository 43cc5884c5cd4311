/*
 * Tests the Swing spreadsheet of SpreadsheetDemo against its Sheet model: an edited cell must
 * trigger recomputation, and the cut action must leave locked cells alone. Each test builds the
 * demo panel, renders it with a SwingUIContext inside invokeAndWait, finds the grid with findTable
 * and drives it on the EDT. Both tests are skipped on a headless JVM.
 */
package org.dalvivia.lightui.swing.demo;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.swing.SwingUIContext;
import org.junit.Assume;
import org.junit.Test;

public class SpreadsheetDemoTest {

    /**
     * Depth-first search of the component tree that returns the first JTable with more than one
     * column, so tables of a single column are skipped; it returns null when nothing matches.
     */
    private static JTable findTable(Component c) {
        if (c instanceof JTable && ((JTable) c).getColumnCount() > 1)
            return (JTable) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                final JTable t = findTable(child);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Editing D2 in the first sheet's table recomputes D4 = D2+D3. */
    @Test
    public void editRecomputes() throws Exception {
        // the spreadsheet's key shortcuts need a display
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final LightUIPanel panel = SpreadsheetDemo.createPanel();
        final Sheet sheet = ((LightUISpreadsheet) panel.getChild(0, LightUILine.class).getChild(0)).getSheets().get(0);
        // The starting value of D4 is 12.3, compared with compareTo so that a different BigDecimal
        // scale, such as 12.30, still counts as equal.
        assertEquals(0, new BigDecimal("12.3").compareTo((BigDecimal) sheet.get(3, 3).getValue()));
        final AtomicReference<JTable> table = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            final SwingUIContext ctx = new SwingUIContext();
            table.set(findTable(ctx.getComponentCreator().createComponent(null, panel)));
            // Row 1, column 3 of the table is D2; it is selected and then set to "20", and the
            // expected 20.3 below means D3 adds 0.3.
            table.get().changeSelection(1, 3, false, false);
            table.get().setValueAt("20", 1, 3);
        });
        // the action reaches the demo's listener in the background
        final long end = System.currentTimeMillis() + 5000;
        while (new BigDecimal("20.3").compareTo((BigDecimal) sheet.get(3, 3).getValue()) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, new BigDecimal("20.3").compareTo((BigDecimal) sheet.get(3, 3).getValue()));
    }

    /** Cutting a selection, as Ctrl+X does, leaves its locked cells in place. */
    @Test
    public void cutKeepsLockedCells() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final LightUIPanel panel = SpreadsheetDemo.createPanel();
        ((LightUISpreadsheet) panel.getChild(0, LightUILine.class).getChild(0)).getSheets().get(0).get(3, 3).setLocked(true);
        final AtomicReference<Object> shown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            final JTable table = findTable(new SwingUIContext().getComponentCreator().createComponent(null, panel));
            table.changeSelection(3, 3, false, false);
            // The action registered as "lightui-cut" is invoked directly, so no keystroke or focus
            // is needed.
            table.getActionMap().get("lightui-cut").actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "cut"));
            // The shown value is read inside the same invokeAndWait, after the cut has finished on
            // the EDT.
            shown.set(table.getValueAt(3, 3));
        });
        // String.valueOf also turns a null cell into "null", which fails the check instead of
        // throwing.
        assertEquals("12.3", String.valueOf(shown.get()));
    }
}
