/*
 * Checks that Swing components built from LightUI model elements show the model's data and pass
 * user changes back to it as action events. Each test builds model elements and wraps them in a
 * LightPanel on the event dispatch thread through show. It then finds the concrete Swing widget
 * with AbstractSwingUIContext.getFirst, drives it on the EDT, and checks both the widget and the
 * model. Listener events go into a blocking queue, so the test thread can wait up to ten seconds
 * for the notification before it reads the model.
 */
package org.dalvivia.lightui.swing;

import static org.dalvivia.lightui.LightUIModelTest.createTable;
import static org.dalvivia.lightui.swing.EDT.onEDT;
import static org.dalvivia.lightui.swing.EDT.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUITable;
import org.dalvivia.lightui.LightUITree;
import org.dalvivia.lightui.LightUITreeItem;
import org.dalvivia.lightui.swing.demo.AutoCompleteComboDemoFrame;
import org.dalvivia.lightui.swing.demo.DeveloperUIFrame;
import org.dordanex.ui.preferences.SearchableTreeNode;
import org.junit.Test;

/**
 * The widgets built by ComponentCreator send the user input to their elements (headless : the
 * components are built and driven without a window).
 */
public class WidgetsTest {

    /**
     * Puts every given element, in argument order, on one line of a new panel, so a single call
     * renders a lone widget.
     */
    private static LightPanel show(LightUIElement... elements) throws Exception {
        final LightUIPanel panel = new LightUIPanel();
        final LightUILine line = new LightUILine();
        for (final LightUIElement e : elements) {
            line.addChild(e);
        }
        panel.addLine(line);
        return show(panel);
    }

    private static LightPanel show(LightUIPanel panel) throws Exception {
        // The LightPanel is created through onEDT because Swing components must be built on the
        // event dispatch thread; onEDT hands the result back to the test thread.
        return onEDT(() -> new LightPanel(new SwingUIContext(), panel));
    }

    @Test
    public void tableRowsAndSelection() throws Exception {
        final LightUITable table = createTable(3);
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Only the event type is recorded, and the queue lets the assertion below block until the
        // listener has run instead of racing it.
        table.addActionListener(evt -> events.add(evt.getType()));
        final LightPanel p = show(table);
        final JTable jTable = onEDT(() -> AbstractSwingUIContext.getFirst(p, JTable.class));
        assertEquals(3, (int) onEDT(jTable::getRowCount));
        assertEquals("Row2", onEDT(() -> jTable.getValueAt(2, 0)));

        onEDT(() -> {
            // The assertion below expects ids 11 and 12 for rows 1 and 2 of the table built by
            // createTable.
            jTable.setRowSelectionInterval(1, 2);
            return null;
        });
        // poll returns null if no event arrives within ten seconds, so a missing event fails the
        // equality instead of hanging the test.
        assertEquals("selection-changed", events.poll(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(11, 12), table.getSelectedIds());

        // dynamic loading : the rows are asked to the context
        final LightUITable big = createTable(300);
        // With dynamic loading the rows arrive later, so waitFor polls until there are 300 rows
        // and the last one, index 299, holds "Row299".
        big.setDynamicLoad(true);
        final LightPanel pBig = show(big);
        final JTable jBig = onEDT(() -> AbstractSwingUIContext.getFirst(pBig, JTable.class));
        waitFor(() -> jBig.getRowCount() == 300 && "Row299".equals(jBig.getValueAt(299, 0)));
    }

    @Test
    public void treeSelectionAndSearch() throws Exception {
        final LightUITree tree = new LightUITree("tree");
        final LightUITreeItem i1 = new LightUITreeItem("item 1", "i1");
        i1.addItem(new LightUITreeItem("item 1-1", "i1-1"));
        i1.addItem(new LightUITreeItem("item 1-2", "i1-2"));
        tree.addItem(i1);
        final LightUITreeItem i2 = new LightUITreeItem("item 2", "i2");
        i2.addItem(new LightUITreeItem("other", "i2-1"));
        tree.addItem(i2);
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        tree.addActionListener(evt -> events.add(evt.getType()));

        final LightPanel p = show(tree);
        final JTree jTree = onEDT(() -> AbstractSwingUIContext.getFirst(p, JTree.class));
        onEDT(() -> {
            jTree.expandRow(0);
            // item 1, item 1-1, item 1-2, item 2
            jTree.setSelectionRow(2);
            return null;
        });
        assertEquals("selection-changed", events.poll(10, TimeUnit.SECONDS));
        // The selected value is the item's second constructor argument, not its label.
        assertEquals("i1-2", tree.getSelectedItemValue());

        // the search keeps the matching nodes and their parents
        onEDT(() -> {
            // Typing into the tree's search field filters the tree, and the uppercase text still
            // matches "other", so the match ignores case; the filtered tree has two rows, "item 2"
            // at row 0 and the match at row 1.
            AbstractSwingUIContext.getFirst(p, JTextField.class).setText("OTHER");
            return null;
        });
        assertEquals(2, (int) onEDT(jTree::getRowCount));
        // The rows of the filtered tree are SearchableTreeNode instances whose id is the model
        // item's value.
        assertEquals("i2-1", onEDT(() -> ((SearchableTreeNode) jTree.getPathForRow(1).getLastPathComponent()).getId()));
    }

    @Test
    public void autoCompleteFiltersProviderItems() throws Exception {
        final LightUIPanel panel = AutoCompleteComboDemoFrame.createPanel();
        final LightUIAutoCompleteComboBox combo = panel.getChild(0, LightUILine.class).getChild(0, LightUIAutoCompleteComboBox.class);
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        combo.addActionListener(evt -> events.add(evt.getType()));
        final LightPanel p = show(panel);
        final SearchableCombo sc = onEDT(() -> AbstractSwingUIContext.getFirst(p, SearchableCombo.class));
        onEDT(() -> {
            // The text field is found inside the SearchableCombo; setting its text sends
            // text-changed to the model element.
            AbstractSwingUIContext.getFirst(sc, JTextField.class).setText("mars");
            return null;
        });
        assertEquals("text-changed", events.poll(10, TimeUnit.SECONDS));
        // the provider has "mars" for 6 years
        waitFor(() -> combo.getValues().size() == 6);
        for (final LightUIComboBoxElement e : combo.getValues()) {
            // Each value must start with the typed text followed by a space, and the value is
            // passed as the message so a failure shows which one broke the rule.
            assertTrue(e.getValue1(), e.getValue1().startsWith("mars "));
        }
    }

    @Test
    public void developerPanels() throws Exception {
        // Every create method appends its widgets to the same panel, so one LightPanel holds them
        // all, and getFirst returns the first component of each class.
        final DeveloperUIFrame f = new DeveloperUIFrame();
        final LightUIPanel panel = new LightUIPanel();
        f.createTablePanel(panel);
        f.createTreePanel(panel);
        f.createTabbedPanel(panel);
        f.createListPanel(panel);
        f.createSliderPanel(panel);
        f.createBadgePanel(panel);
        f.createImagePanel(panel);
        f.createDropDownPanel(panel);
        f.createNewFrameButtonPanel(panel);
        final LightPanel p = show(panel);
        // The expected numbers come from the demo panels' content: four tabs, a slider at 1, ten
        // list entries and four table rows.
        assertEquals(4, (int) onEDT(() -> AbstractSwingUIContext.getFirst(p, JTabbedPane.class).getTabCount()));
        assertEquals(1, (int) onEDT(() -> AbstractSwingUIContext.getFirst(p, JSlider.class).getValue()));
        assertEquals(10, (int) onEDT(() -> AbstractSwingUIContext.getFirst(p, JList.class).getModel().getSize()));
        assertEquals(4, (int) onEDT(() -> AbstractSwingUIContext.getFirst(p, JTable.class).getRowCount()));
    }
}
