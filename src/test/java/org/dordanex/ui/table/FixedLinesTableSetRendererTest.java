/*
 * Checks a FixedLinesTableSetRenderer limited to two lines. Short text is rendered as a plain
 * JLabel. Long text is rendered as a JPanel holding one label per line, with the table's selection
 * background when the cell is selected.
 */
package org.dordanex.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.Test;

public class FixedLinesTableSetRendererTest {

    @Test
    public void longTextIsWrappedIntoTheCellLines() {
        final JTable table = new JTable(1, 1);
        // The column is 110 pixels wide, and below the first line's width is checked against 100.
        table.getColumnModel().getColumn(0).setWidth(110);
        final FixedLinesTableSetRenderer renderer = new FixedLinesTableSetRenderer(2);

        assertEquals("short", ((JLabel) renderer.getTableCellRendererComponent(table, "short", false, false, 0, 0)).getText());

        final String text = "one two three four five six seven eight nine ten eleven twelve";
        // The third argument, true, marks the cell as selected, hence the selection background
        // checked below.
        final Component c = renderer.getTableCellRendererComponent(table, text, true, false, 0, 0);
        final JPanel p = (JPanel) c;
        // The panel holds exactly two labels, one for each line of the renderer.
        assertEquals(2, p.getComponentCount());
        assertEquals(table.getSelectionBackground(), p.getBackground());
        final JLabel first = (JLabel) p.getComponent(0);
        // The widths are measured with the metrics of the default label font.
        final FontMetrics fm = first.getFontMetrics(new JLabel().getFont());
        // The first line is a leading part of the text that ends at a space, so the text is broken
        // between words.
        assertTrue(text.startsWith(first.getText() + " "));
        assertTrue(fm.stringWidth(first.getText()) <= 100);
        // the third line, which doesn't fit, ends the second one
        final String second = ((JLabel) p.getComponent(1)).getText();
        assertTrue(second, text.contains(first.getText() + " " + second));
    }
}
