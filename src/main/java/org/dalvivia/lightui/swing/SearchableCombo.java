package org.dalvivia.lightui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dalvivia.lightui.LightUIComboBoxElement;

/**
 * An auto-complete combo : the user types a search text, the items matching it (given by
 * {@link #setCompletionPopupContent(List, boolean)}) are shown in a popup, and the arrow button
 * shows all the items (given by {@link #setNonfilteredComboPopupContent}).
 */
public class SearchableCombo extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField text = new JTextField(12);
    private final JPopupMenu popup = new JPopupMenu();
    private final JList<LightUIComboBoxElement> list = new JList<>();
    private final JScrollPane listScroll = new JScrollPane(this.list);
    // the menu items, under the items
    private final List<JMenuItem> menuItems = new ArrayList<>();
    private List<LightUIComboBoxElement> completionItems = new ArrayList<>();
    private List<LightUIComboBoxElement> allItems = new ArrayList<>();
    /**
     * Both lists share this flag, so whichever content was set last decides the background tint.
     */
    private boolean truncated;
    /**
     * This is true only while setSearchText runs, so textChanged ignores document events caused by
     * code rather than by the user.
     */
    private boolean settingText = false;
    private Consumer<String> searchListener;
    private Consumer<LightUIComboBoxElement> selectionListener;

    public SearchableCombo() {
        super(new BorderLayout());
        final JButton arrow = new JButton("\u25BE");
        // The arrow is not focusable, so clicking it leaves the keyboard focus in the text field.
        arrow.setFocusable(false);
        arrow.setMargin(new java.awt.Insets(0, 2, 0, 2));
        arrow.addActionListener(e -> this.openPopup(this.allItems));
        this.add(this.text, BorderLayout.CENTER);
        this.add(arrow, BorderLayout.EAST);

        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.list.setCellRenderer(new ComponentCreator.ElementRenderer());
        // The list and the popup never take focus, so typing keeps going to the text field while
        // the popup is open. The arrow keys reach the list through the field's key listener.
        this.list.setFocusable(false);
        this.list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // A release with no selected row passes null, which only closes the popup.
                choose(list.getSelectedValue());
            }
        });
        this.popup.setFocusable(false);
        this.popup.add(this.listScroll);

        this.text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        this.text.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                final int size = list.getModel().getSize();
                if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
                    if (!popup.isVisible()) {
                        // The first Up or Down only opens the popup and does not move the
                        // selection.
                        openPopup(completionItems.isEmpty() ? allItems : completionItems);
                    } else if (size > 0) {
                        final int delta = e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : -1;
                        // The index wraps both ways. With 5 rows, Down from row 4 gives 0 and Up
                        // from row 0 gives 4. With no selection (-1), Down gives 0 but Up gives 3.
                        final int i = Math.floorMod(list.getSelectedIndex() + delta, size);
                        list.setSelectedIndex(i);
                        list.ensureIndexIsVisible(i);
                    }
                    // The key is consumed, so the field's own key bindings do not also act on it.
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER && popup.isVisible()) {
                    choose(list.getSelectedValue());
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    popup.setVisible(false);
                }
            }
        });
    }

    /**
     * Like a JComboBox, the combo is never narrower than its text field and arrow button.
     */
    @Override
    public Dimension getMinimumSize() {
        // An explicit setMinimumSize still wins.
        return this.isMinimumSizeSet() ? super.getMinimumSize() : this.getPreferredSize();
    }

    /**
     * @param columns the width of the text field, in columns.
     */
    public final void setColumns(final int columns) {
        this.text.setColumns(columns);
    }

    /**
     * @param l called with the new search text each time the user changes it.
     */
    public final void setSearchListener(Consumer<String> l) {
        this.searchListener = l;
    }

    /**
     * @param l called with the item the user chose.
     */
    public final void setSelectionListener(Consumer<LightUIComboBoxElement> l) {
        this.selectionListener = l;
    }

    private void textChanged() {
        if (!this.settingText && this.searchListener != null) {
            this.searchListener.accept(this.getSearchText());
        }
    }

    /**
     * Add an item to the menu under the items of the popup.
     * 
     * @param label the label of the item.
     * @param action called when the user chooses it.
     */
    public void addMenuItem(final String label, final Runnable action) {
        final JMenuItem item = new JMenuItem(label);
        item.addActionListener(e -> {
            this.popup.setVisible(false);
            action.run();
        });
        // The separator goes in once, before the first menu item, so it sits between the list and
        // the menu items.
        if (this.menuItems.isEmpty()) {
            this.popup.addSeparator();
        }
        this.menuItems.add(item);
        this.popup.add(item);
    }

    private void choose(final LightUIComboBoxElement item) {
        this.popup.setVisible(false);
        if (item == null)
            return;
        // setSearchText does not call the search listener, so choosing an item starts no new
        // search.
        this.setSearchText(item.getValue1());
        if (this.selectionListener != null) {
            this.selectionListener.accept(item);
        }
    }

    public String getSearchText() {
        return this.text.getText();
    }

    /**
     * Set the text without telling the search listener.
     * 
     * @param s the new text.
     */
    public void setSearchText(String s) {
        if (!this.getSearchText().equals(s)) {
            this.settingText = true;
            try {
                // The finally clears the flag even if a document listener throws. Otherwise later
                // user edits would never reach the search listener.
                this.text.setText(s);
            } finally {
                this.settingText = false;
            }
        }
    }

    public void setCompletionPopupContent(List<LightUIComboBoxElement> items, boolean truncated) {
        this.completionItems = new ArrayList<>(items);
        this.truncated = truncated;
        // the items answer what the user is typing
        if (this.popup.isVisible() || this.text.isFocusOwner()) {
            this.showPopup(this.completionItems);
        }
    }

    public void setNonfilteredComboPopupContent(List<LightUIComboBoxElement> items, LightUIComboBoxElement selection, boolean truncated, boolean open) {
        this.allItems = new ArrayList<>(items);
        this.truncated = truncated;
        // A null selection leaves the current text unchanged.
        if (selection != null) {
            this.setSearchText(selection.getValue1());
        }
        if (open) {
            this.showPopup(this.allItems);
        }
    }

    public void showCompletionPopup() {
        this.showPopup(this.completionItems);
    }

    /**
     * Show items, or on an empty field ask for the whole list, shown when it arrives.
     */
    private void openPopup(final List<LightUIComboBoxElement> items) {
        // An empty field with a listener ignores the given items and asks for the list with "".
        // The answer comes back through one of the content setters. Without a listener, the given
        // items are shown as they are.
        if (this.getSearchText().isEmpty() && this.searchListener != null) {
            this.searchListener.accept("");
        } else {
            this.showPopup(items);
        }
    }

    private void showPopup(final List<LightUIComboBoxElement> items) {
        // popup.show needs an invoker that is on screen, so a combo that is not showing only hides
        // the popup. The menu items alone are enough to open it.
        if ((items.isEmpty() && this.menuItems.isEmpty()) || !this.isShowing()) {
            this.popup.setVisible(false);
            return;
        }
        this.list.setListData(items.toArray(new LightUIComboBoxElement[0]));
        // At most 10 rows are visible, and longer lists scroll.
        this.list.setVisibleRowCount(Math.min(items.size(), 10));
        // a truncated list tells that more items match
        this.list.setBackground(this.truncated ? new Color(255, 252, 235) : null);
        // An empty list is hidden, so the popup holds only the separator and the menu items.
        this.listScroll.setVisible(!items.isEmpty());
        // the list, then the menu items : the preferred size of the popup is the one of its last
        // show
        final Insets insets = this.popup.getInsets();
        int width = 0;
        int height = insets.top + insets.bottom;
        // The popup is as tall as the sum of its visible children and as wide as the widest one,
        // and never narrower than the combo itself.
        for (final Component c : this.popup.getComponents()) {
            if (c.isVisible()) {
                final Dimension pref = c.getPreferredSize();
                width = Math.max(width, pref.width);
                height += pref.height;
            }
        }
        this.popup.setPopupSize(Math.max(this.getWidth(), width + insets.left + insets.right), height);
        // The popup opens just below the combo, aligned with its left edge.
        this.popup.show(this, 0, this.getHeight());
        // Focus goes back to the field, so the user can keep typing while the popup shows.
        this.text.requestFocusInWindow();
    }
}
