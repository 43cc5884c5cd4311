package org.dalvivia.lightui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIComboBoxMenuItem;
import org.dalvivia.lightui.swing.icon.DefaultIcon;

/**
 * The Swing auto-complete combo of a {@link LightUIAutoCompleteComboBox}: a text field and an
 * arrow button. Typing sends "text-changed" and asks the context for the items matching the text
 * (the completion popup), the arrow asks for the items of an empty text (the unfiltered popup).
 * Picking an item sends "selection-changed" with its id, a menu item of the combo sends
 * "menu-item-pressed" with its UUID.
 */
public class SearchableCombo extends JPanel {

    private final AbstractSwingUIContext context;
    private final LightUIAutoCompleteComboBox combo;
    private final JTextField textField;
    private final JPopupMenu popup;
    private final DefaultListModel<LightUIComboBoxElement> listModel = new DefaultListModel<>();
    private final JList<LightUIComboBoxElement> list;
    private final JLabel truncatedLabel;
    // true while the text is set by the program, so no search is sent for it
    private boolean settingText;
    // true from a user edit until its completion arrives
    private boolean completionPending;

    public SearchableCombo(AbstractSwingUIContext context, LightUIAutoCompleteComboBox combo) {
        super(new BorderLayout());
        this.context = context;
        this.combo = combo;

        this.textField = new JTextField();
        final LightUIComboBoxElement selected = combo.getSelectedValue();
        this.textField.setText(selected != null ? selected.getValue1() : combo.getFilter());
        this.textField.setColumns(10);
        if (combo.getMinInputSize() != null) {
            final Dimension d = this.textField.getPreferredSize();
            this.textField.setPreferredSize(new Dimension(Math.max(d.width, combo.getMinInputSize()), d.height));
        }
        final JButton arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
        arrow.addActionListener(e -> this.context.comboContentRequested(this.combo, ""));
        this.add(this.textField, BorderLayout.CENTER);
        this.add(arrow, BorderLayout.EAST);

        this.list = new JList<>(this.listModel);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.list.setFocusable(false);
        this.list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                final LightUIComboBoxElement e = (LightUIComboBoxElement) value;
                final String text = e.getValue2() == null ? e.getValue1() : e.getValue1() + "  " + e.getValue2();
                super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
                this.setIcon(e.getLeftIcon() == null ? null : DefaultIcon.getIcon(e.getLeftIcon()));
                return this;
            }
        });
        this.list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                final int index = SearchableCombo.this.list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    select(SearchableCombo.this.listModel.get(index));
                }
            }
        });

        this.popup = new JPopupMenu();
        this.popup.setFocusable(false);
        this.popup.setLayout(new BorderLayout());
        final JScrollPane scroll = new JScrollPane(this.list);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        this.popup.add(scroll, BorderLayout.CENTER);
        final JPanel bottom = new JPanel(new BorderLayout());
        this.truncatedLabel = new JLabel("...");
        this.truncatedLabel.setForeground(Color.GRAY);
        this.truncatedLabel.setVisible(false);
        bottom.add(this.truncatedLabel, BorderLayout.NORTH);
        final List<LightUIComboBoxMenuItem> menuItems = combo.getMenuItems();
        if (!menuItems.isEmpty()) {
            final JPanel menu = new JPanel(new java.awt.GridLayout(0, 1));
            menu.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
            for (final LightUIComboBoxMenuItem item : menuItems) {
                final JMenuItem jItem = new JMenuItem(item.getLabel());
                jItem.setEnabled(item.isEnabled());
                jItem.addActionListener((ActionEvent e) -> {
                    this.popup.setVisible(false);
                    this.context.actionPerformed(this.combo, "menu-item-pressed", Collections.singletonList(item.getUUID()));
                });
                menu.add(jItem);
            }
            bottom.add(menu, BorderLayout.CENTER);
        }
        this.popup.add(bottom, BorderLayout.SOUTH);

        this.textField.getDocument().addDocumentListener(new DocumentListener() {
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
                textChanged();
            }
        });
        this.textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                final int size = SearchableCombo.this.listModel.getSize();
                final int index = SearchableCombo.this.list.getSelectedIndex();
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (!SearchableCombo.this.popup.isVisible()) {
                        showCompletionPopup();
                    } else if (index + 1 < size) {
                        SearchableCombo.this.list.setSelectedIndex(index + 1);
                        SearchableCombo.this.list.ensureIndexIsVisible(index + 1);
                    }
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_UP && index > 0) {
                    SearchableCombo.this.list.setSelectedIndex(index - 1);
                    SearchableCombo.this.list.ensureIndexIsVisible(index - 1);
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER && SearchableCombo.this.popup.isVisible() && index >= 0) {
                    select(SearchableCombo.this.listModel.get(index));
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    SearchableCombo.this.popup.setVisible(false);
                }
            }
        });
    }

    private void textChanged() {
        if (this.settingText) {
            return;
        }
        final String text = this.getSearchText();
        this.completionPending = true;
        this.context.actionPerformed(this.combo, "text-changed", Collections.singletonList(text));
        if (this.combo.isComboFiltered()) {
            this.context.comboContentRequested(this.combo, text);
        }
    }

    private void select(LightUIComboBoxElement e) {
        this.popup.setVisible(false);
        this.setSearchText(e.getValue1());
        this.context.actionPerformed(this.combo, "selection-changed", Collections.singletonList(e.getId()));
    }

    public String getSearchText() {
        return this.textField.getText();
    }

    /**
     * Set the text without searching it.
     * 
     * @param text the new text.
     */
    public void setSearchText(String text) {
        this.settingText = true;
        try {
            this.textField.setText(text);
        } finally {
            this.settingText = false;
        }
    }

    private void setContent(List<LightUIComboBoxElement> elements, boolean truncated) {
        this.listModel.clear();
        for (final LightUIComboBoxElement e : elements) {
            this.listModel.addElement(e);
        }
        this.truncatedLabel.setVisible(truncated);
        this.list.setVisibleRowCount(Math.min(Math.max(1, elements.size()), 10));
        if (!elements.isEmpty()) {
            this.list.setSelectedIndex(0);
        }
        if (this.popup.isVisible()) {
            this.popup.pack();
        }
    }

    /**
     * The items matching the current search text. The popup opens if they answer a text the user
     * typed.
     * 
     * @param elements the items.
     * @param truncated <code>true</code> if more items matched.
     */
    public void setCompletionPopupContent(List<LightUIComboBoxElement> elements, boolean truncated) {
        this.setContent(elements, truncated);
        if (this.completionPending) {
            this.completionPending = false;
            this.showCompletionPopup();
        }
    }

    /**
     * The items of an empty search.
     * 
     * @param elements the items.
     * @param selection the item to select, <code>null</code> if none.
     * @param truncated <code>true</code> if there are more items.
     * @param open <code>true</code> to open the popup.
     */
    public void setNonfilteredComboPopupContent(List<LightUIComboBoxElement> elements, LightUIComboBoxElement selection, boolean truncated, boolean open) {
        this.setContent(elements, truncated);
        if (selection != null) {
            this.list.setSelectedValue(selection, true);
        }
        if (open) {
            this.showCompletionPopup();
        }
    }

    /**
     * Show the popup under the text field, if this combo is on screen.
     */
    public void showCompletionPopup() {
        if (this.isShowing()) {
            this.popup.setPopupSize(new Dimension(Math.max(this.getWidth(), this.popup.getPreferredSize().width), this.popup.getPreferredSize().height));
            this.popup.show(this, 0, this.getHeight());
            this.textField.requestFocusInWindow();
        }
    }

    /**
     * The items shown in the popup.
     * 
     * @return the items.
     */
    List<LightUIComboBoxElement> getPopupContent() {
        return Collections.list(this.listModel.elements());
    }
}
