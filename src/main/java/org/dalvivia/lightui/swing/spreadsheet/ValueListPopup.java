/*
 * Shows a borderless modeless dialog under a cell, listing that cell's allowed values. Text typed
 * in the filter field narrows the list case-insensitively. At most MAX_VISIBLE matches are listed,
 * the first is preselected, and a footer counts the hidden rest. Enter, or a press on a list item,
 * writes the selected value through SheetTableModel.setValueAt and returns focus to the table.
 * Escape or losing window focus just closes the dialog. The constructor builds and fills the
 * components, and showForCell then sizes, places and shows the dialog and focuses the filter
 * field.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A small dialog showing the values of a cell's value list, with a filter field and a keyboard
 * navigation. Selecting a value sets the cell's value.
 */
public class ValueListPopup extends JDialog {
    /** Maximum number of values displayed at the same time in the popup. */
    public static final int MAX_VISIBLE = 10;
    /**
     * Lower bound in pixels on the popup width; showForCell also makes it at least as wide as the
     * cell.
     */
    private static final int MIN_WIDTH = 150;

    private final JTable table;
    private final SheetTableModel model;
    /**
     * Target cell coordinates, fixed for the popup's lifetime; values holds the full unfiltered
     * list that every filter pass starts from.
     */
    private final int row;
    private final int column;
    private final List<String> values;

    private final JTextField filterField = new JTextField();
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JList<String> list = new JList<>(this.listModel);
    private final JLabel moreLabel = new JLabel();

    public ValueListPopup(JTable table, SheetTableModel model, int row, int column, List<String> values) {
        // Owned by the window containing the table, and modeless so it does not block that window
        // while open.
        super(SwingUtilities.getWindowAncestor(table), Dialog.ModalityType.MODELESS);

        this.table = table;
        this.model = model;
        this.row = row;
        this.column = column;
        this.values = values;

        this.setUndecorated(true);
        // The dialog must be able to take focus so the filter field receives typing and
        // windowLostFocus can fire.
        this.setFocusableWindowState(true);

        // Two-pixel vertical gap between the filter field, the list and the footer label.
        final JPanel content = new JPanel(new BorderLayout(0, 2));
        content.setBorder(BorderFactory.createLineBorder(LightSpreadsheetTab.SELECTION_BORDER_COLOR));
        content.setBackground(Color.WHITE);

        this.filterField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        content.add(this.filterField, BorderLayout.NORTH);

        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.list.setBackground(Color.WHITE);
        final JScrollPane scrollPane = new JScrollPane(this.list);
        scrollPane.setBorder(null);
        content.add(scrollPane, BorderLayout.CENTER);

        this.moreLabel.setForeground(Color.GRAY);
        this.moreLabel.setFont(this.moreLabel.getFont().deriveFont(Font.ITALIC, this.moreLabel.getFont().getSize2D() - 1));
        this.moreLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        content.add(this.moreLabel, BorderLayout.SOUTH);

        this.setContentPane(content);

        this.installListeners();
        // Filling the list here means the pack in showForCell measures the real content.
        this.updateList();
    }

    private void installListeners() {
        // Any of the three document events re-runs the filter, so typing, deleting and pasting all
        // update the list.
        this.filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateList();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateList();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateList();
            }
        });

        // Escape and Enter are bound on both the field and the list so they work wherever focus
        // is.
        for (final JComponent component : new JComponent[] { this.filterField, this.list }) {
            component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "valueList-cancel");
            component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "valueList-validate");
            component.getActionMap().put("valueList-cancel", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            component.getActionMap().put("valueList-validate", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    applySelectedValue();
                }
            });
        }

        // Navigation keys move the selection even when the filter field has the focus
        this.filterField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "valueList-next");
        this.filterField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "valueList-previous");
        this.filterField.getActionMap().put("valueList-next", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelection(1);
            }
        });
        this.filterField.getActionMap().put("valueList-previous", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelection(-1);
            }
        });

        this.list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // locationToIndex returns the nearest index even for points below the last item;
                // the bounds check keeps a press on empty space from selecting anything.
                final int index = list.locationToIndex(e.getPoint());
                if (index < 0)
                    return;
                final Rectangle cellBounds = list.getCellBounds(index, index);
                if (cellBounds == null || !cellBounds.contains(e.getPoint()))
                    return;
                list.setSelectedIndex(index);
                applySelectedValue();
            }
        });

        // Clicking anywhere outside the popup takes its focus and closes it without applying a
        // value.
        this.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Nothing to do
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * Clamps instead of wrapping. With size 3 and index 2 selected, +1 gives 3, clamped to 2. With
     * no selection, -1 + 1 gives 0 and -1 - 1 gives -2, clamped to 0.
     */
    private void moveSelection(int delta) {
        final int size = this.listModel.getSize();
        if (size == 0)
            return;
        int index = this.list.getSelectedIndex() + delta;
        if (index < 0) {
            index = 0;
        } else if (index >= size) {
            index = size - 1;
        }
        this.list.setSelectedIndex(index);
        this.list.ensureIndexIsVisible(index);
    }

    private void updateList() {
        // The filter is trimmed and lowercased and matches anywhere in a value, so "an" keeps both
        // "Banana" and "Orange"; an empty filter keeps every value.
        final String filter = this.filterField.getText().trim().toLowerCase();
        final List<String> matching = new ArrayList<>();
        for (final String value : this.values) {
            if (filter.isEmpty() || value.toLowerCase().contains(filter)) {
                matching.add(value);
            }
        }

        this.listModel.clear();
        // Example: 14 matches list 10 and leave 4 for the footer.
        final int displayed = Math.min(matching.size(), MAX_VISIBLE);
        for (int i = 0; i < displayed; i++) {
            this.listModel.addElement(matching.get(i));
        }
        // Keeps room for one row so an empty result does not collapse the list.
        this.list.setVisibleRowCount(Math.max(displayed, 1));
        if (displayed > 0) {
            this.list.setSelectedIndex(0);
        }

        final int hidden = matching.size() - displayed;
        if (hidden > 0) {
            // The footer shows the hidden count with a singular or plural wording.
            this.moreLabel.setText(hidden + " autre" + (hidden > 1 ? "s valeurs" : " valeur"));
            this.moreLabel.setVisible(true);
        } else {
            this.moreLabel.setText("");
            this.moreLabel.setVisible(false);
        }
        // Repacks so the dialog height follows the new row count and footer visibility.
        this.pack();
    }

    private void applySelectedValue() {
        // Read before dispose; a null selection, as with an empty list, just closes the popup.
        final String value = this.list.getSelectedValue();
        this.dispose();
        if (value == null)
            return;
        // Going through setValueAt gives the value the same handling as typed input: it is parsed
        // as a number or formula where possible, recorded for undo and followed by a refresh.
        this.model.setValueAt(value, this.row, this.column);
        this.table.changeSelection(this.row, this.column, false, false);
        this.table.requestFocusInWindow();
    }

    /**
     * Shows the popup just below its cell.
     */
    public void showForCell() {
        // Packing first yields the preferred size that the width rule and the overflow checks use.
        this.pack();

        final Rectangle cellRect = this.table.getCellRect(this.row, this.column, false);
        // Width is the largest of the preferred width, the cell width and MIN_WIDTH.
        final int width = Math.max(Math.max(this.getWidth(), cellRect.width), MIN_WIDTH);
        this.setSize(width, this.getHeight());

        // Anchored at the cell's bottom-left corner, converted from table coordinates to screen
        // coordinates.
        final Point location = new Point(cellRect.x, cellRect.y + cellRect.height);
        SwingUtilities.convertPointToScreen(location, this.table);

        // Flip above the cell when the popup would overflow the screen
        final Rectangle screen = getScreenBounds();
        if (location.y + this.getHeight() > screen.y + screen.height) {
            final Point above = new Point(cellRect.x, cellRect.y);
            SwingUtilities.convertPointToScreen(above, this.table);
            // Puts the popup's bottom on the cell's top. Example: screen height 1080, below-cell y
            // 1000 and height 150 give 1150 > 1080, so y becomes the cell's top minus 150.
            location.y = above.y - this.getHeight();
        }

        // Shifts left so the right edge stays on screen.
        if (location.x + width > screen.x + screen.width) {
            location.x = screen.x + screen.width - width;
        }

        this.setLocation(location);
        this.setVisible(true);
        // Focus goes to the filter field after showing, so typing filters at once and the arrow
        // keys move the list selection.
        this.filterField.requestFocusInWindow();
    }

    /**
     * Uses the owner's screen bounds, which on a multi-monitor setup may not start at 0, 0. It
     * falls back to the default screen size at the origin.
     */
    private Rectangle getScreenBounds() {
        final Window owner = this.getOwner();
        if (owner != null && owner.getGraphicsConfiguration() != null) {
            return owner.getGraphicsConfiguration().getBounds();
        }
        return new Rectangle(new Point(0, 0), Toolkit.getDefaultToolkit().getScreenSize());
    }
}
