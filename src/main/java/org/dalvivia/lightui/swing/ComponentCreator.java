package org.dalvivia.lightui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.dalvivia.lightui.FormattedTextBuilder;
import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIBadge;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIButtonLink;
import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUIColorPicker;
import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIComboBoxMenuItem;
import org.dalvivia.lightui.LightUIDate;
import org.dalvivia.lightui.LightUIDropDownButton;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIImage;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUIList;
import org.dalvivia.lightui.LightUIListRow;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUIPasswordField;
import org.dalvivia.lightui.LightUIProgressBar;
import org.dalvivia.lightui.LightUIRadioButtons;
import org.dalvivia.lightui.LightUISeparator;
import org.dalvivia.lightui.LightUISlider;
import org.dalvivia.lightui.LightUITabbed;
import org.dalvivia.lightui.LightUITable;
import org.dalvivia.lightui.LightUIText;
import org.dalvivia.lightui.LightUITextArea;
import org.dalvivia.lightui.LightUITextField;
import org.dalvivia.lightui.LightUITree;
import org.dalvivia.lightui.Log;
import org.dalvivia.lightui.TableSpec;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.swing.fonts.Fonts;
import org.dalvivia.lightui.swing.icon.DefaultIcon;
import org.dalvivia.lightui.swing.spreadsheet.ButtonColor;
import org.dalvivia.lightui.swing.spreadsheet.LightSpreadsheet;
import org.dalvivia.lightui.swing.spreadsheet.SheetListener;
import org.dalvivia.lightui.swing.table.LightTable;
import org.dordanex.ui.ScrollablePanel;
import org.dordanex.ui.preferences.SearchableTreeNode;

/**
 * Creates the Swing component of each LightUI element, maps it in the context, and sends the
 * user input on it back to the element through the context (see
 * {@link org.dalvivia.lightui.UIContext#actionPerformed(LightUIElement, String, List)}).
 * <p>
 * The component mapped to an element is the one to replace in its parent : the component itself,
 * its scroll pane, or the {@link AlertWrapper} around them. The returned component is the mapped
 * one, or the {@link ComponentMarginWrapper} around it when the element has margins or shows its
 * label beside it.
 * </p>
 */
public class ComponentCreator {

    /**
     * The event of a pressed button.
     */
    public static final String BUTTON_PRESSED = "button-pressed";
    /**
     * The event of a value changed by the user : the text of a field, the state of a check box.
     */
    public static final String VALUE_CHANGED = "value-changed";
    public static final String SELECTION_CHANGED = "selection-changed";
    public static final String TEXT_CHANGED = "text-changed";

    /**
     * The width of a text beyond which its lines are wrapped, in pixels of a 96 DPI screen.
     */
    private static final int MAX_TEXT_WIDTH = 600;

    private final AbstractSwingUIContext context;

    public ComponentCreator(AbstractSwingUIContext context) {
        this.context = context;
    }

    /**
     * Create and map the component of an element.
     * 
     * @param parent the panel the component will be in, <code>null</code> for the panels of a
     *        window.
     * @param element the element.
     * @return the component to add to the parent.
     */
    public JComponent createComponent(final LightPanel parent, final LightUIElement element) {
        final JComponent comp;
        // the component receiving the mouse, the one that fills the others
        final JComponent inner;
        if (element instanceof LightUIPanel) {
            final LightUIPanel panel = (LightUIPanel) element;
            final LightPanel lightPanel = new LightPanel(this.context, panel);
            inner = lightPanel;
            if (panel.isVerticallyScrollable()) {
                // the panel wraps its texts to the width of the scroll pane
                lightPanel.setScrollableWidth(ScrollablePanel.ScrollableSizeHint.STRETCH);
                // The panel is never wider than the viewport, so its texts wrap instead of
                // scrolling sideways.
                final JScrollPane scroll = new JScrollPane(lightPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
                    @Override
                    public Dimension getPreferredSize() {
                        // room for the vertical scroll bar, instead of taking its width from the
                        // content
                        final Dimension pref = super.getPreferredSize();
                        pref.width += this.getVerticalScrollBar().getPreferredSize().width;
                        return pref;
                    }
                };
                scroll.setBorder(null);
                scroll.setOpaque(false);
                // The viewport paints only when the panel has a background colour; otherwise the
                // parent shows through.
                scroll.getViewport().setOpaque(panel.getBackgroundColor() != null);
                if (panel.getBackgroundColor() != null) {
                    scroll.getViewport().setBackground(panel.getBackgroundColor());
                }
                comp = scroll;
            } else {
                comp = lightPanel;
            }
        } else {
            // Only tables are given the parent panel.
            inner = element instanceof LightUITable ? this.createTable(parent, (LightUITable) element) : this.createInner(element);
            setColorsAndFont(inner, element);
            if (element instanceof LightUITextArea) {
                comp = new JScrollPane(inner);
                // the grid of the panel gives its elements their minimum size
                comp.setMinimumSize(comp.getPreferredSize());
            } else {
                comp = inner;
            }
            // The scroll pane and the component inside it are both enabled or both disabled.
            comp.setEnabled(element.isEnabled());
            inner.setEnabled(element.isEnabled());
            setSizes(comp, element);
            // a LightPanel registers its own mouse listener
            registerMouseListener(this.context, element, inner);
        }

        final JComponent mapped;
        // The AlertWrapper, when there is one, is what gets mapped, so the element's component in
        // the context includes its frame.
        if (element.getAlertLevel() != LightUIElement.AlertLevel.OFF) {
            mapped = new AlertWrapper(comp, element.getAlertLevel());
        } else {
            mapped = comp;
        }
        this.context.mapElement(element, mapped);

        final Insets margins = getMargins(element);
        // only combos show their label outside, the others show it inside
        final String outerLabel = element instanceof LightUIComboBox && !(element instanceof LightUIAutoCompleteComboBox) ? element.getLabel() : null;
        if (margins != null || outerLabel != null) {
            // A combo label without margins still needs the wrapper, with zero insets.
            return new ComponentMarginWrapper(mapped, margins == null ? new Insets(0, 0, 0, 0) : margins, outerLabel);
        }
        return mapped;
    }

    private JComponent createInner(final LightUIElement element) {
        if (element instanceof LightUIButton) {
            return this.createButton((LightUIButton) element);
        } else if (element instanceof LightUILabel) {
            final JLabel label = new JLabel(element.getLabel());
            label.setHorizontalAlignment(getSwingAlignment(element));
            return label;
        } else if (element instanceof LightUIBadge) {
            return new Badge(element.getLabel());
        } else if (element instanceof LightUIText) {
            return this.createText((LightUIText) element);
        } else if (element instanceof LightUITextField) {
            final LightUITextField e = (LightUITextField) element;
            final JTextField f = new JTextField(e.getText(), e.getMinInputSize() == null ? 0 : e.getMinInputSize());
            this.sendTextChanges(e, f);
            return f;
        } else if (element instanceof LightUITextArea) {
            final LightUITextArea e = (LightUITextArea) element;
            final JTextArea a = new JTextArea(e.getText(), e.getRows(), e.getColumns());
            a.setLineWrap(true);
            a.setWrapStyleWord(true);
            this.sendTextChanges(e, a);
            return a;
        } else if (element instanceof LightUICheckBox) {
            final LightUICheckBox e = (LightUICheckBox) element;
            final JCheckBox cb = new JCheckBox(e.getLabel(), e.isChecked());
            cb.setOpaque(false);
            // only the user fires action events
            cb.addActionListener(evt -> this.sendAction(e, VALUE_CHANGED, () -> Collections.singletonList(cb.isSelected())));
            return cb;
        } else if (element instanceof LightUIAutoCompleteComboBox) {
            return this.createAutoCompleteCombo((LightUIAutoCompleteComboBox) element);
        } else if (element instanceof LightUIComboBox) {
            return this.createCombo((LightUIComboBox) element);
        } else if (element instanceof LightUIProgressBar) {
            final LightUIProgressBar e = (LightUIProgressBar) element;
            final JProgressBar bar = new JProgressBar(0, 100);
            bar.setValue(e.getValue());
            bar.setString(e.getText());
            bar.setStringPainted(e.getText() != null);
            return bar;
        } else if (element instanceof LightUISeparator) {
            return new JSeparator(((LightUISeparator) element).isVerticalOrientation() ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        } else {
            return this.createOtherInner(element);
        }
    }

    private JButton createButton(final LightUIButton e) {
        final JButton b = new JButton(e.getLabel());
        if (e instanceof LightUIButtonLink) {
            final LightUIButtonLink link = (LightUIButtonLink) e;
            // A link without a label shows its URL.
            if (b.getText() == null || b.getText().isEmpty()) {
                b.setText(link.getUrl());
            }
            b.addActionListener(evt -> this.context.browse(link.getUrl(), link));
        } else {
            b.addActionListener(evt -> this.sendAction(e, BUTTON_PRESSED, Collections::emptyList));
            // Comparing through Integer.valueOf also handles a null type.
            if (Integer.valueOf(LightUIElement.TYPE_BUTTON_CANCEL).equals(e.getType())) {
                // then close its frame
                b.addActionListener(evt -> AbstractSwingUIContext.invokeWithLock(e, () -> e.getFrame().close()));
            }
        }
        return b;
    }

    private JComponent createText(final LightUIText e) {
        if (e.getFormattedText() == null) {
            final JTextArea a = new JTextArea(e.getText());
            a.setEditable(false);
            a.setLineWrap(true);
            a.setWrapStyleWord(true);
            a.setOpaque(false);
            a.setFont(new JLabel().getFont());
            a.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            // Without a width, a wrapped text is one word wide : start at the width of its longest
            // line, up to a limit, then it wraps to the width it is given.
            final java.awt.FontMetrics fm = a.getFontMetrics(a.getFont());
            int width = 0;
            for (final String line : String.valueOf(e.getText()).split("\n")) {
                width = Math.max(width, fm.stringWidth(line));
            }
            final Insets insets = a.getInsets();
            // The size sets the width the text wraps to. For example, with a scale of 1 and a
            // 2-pixel border, a 450-pixel line gives 450 + 4 + 1 = 455, and a 900-pixel line is
            // capped at 600 + 4 + 1 = 605.
            a.setSize(Math.min(width, scale(MAX_TEXT_WIDTH)) + insets.left + insets.right + 1, Short.MAX_VALUE);
            return a;
        }
        final JEditorPane p = new JEditorPane();
        p.setContentType("text/html");
        // use the font of the look and feel instead of the default HTML font
        p.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        p.setText(e.getFormattedText().getHTML());
        p.setEditable(false);
        p.setOpaque(false);
        // The preferred size of HTML follows the width it was last laid out in, while the panels
        // keep the preferred size of their content when created : keep the unwrapped size.
        final Dimension natural = p.getPreferredSize();
        p.setPreferredSize(natural);
        p.setMinimumSize(natural);
        p.addHyperlinkListener(evt -> {
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                AbstractSwingUIContext.invokeWithLock(e, () -> {
                    // The element handles the link first. The browser opens only if the element
                    // did not and the link has a URL.
                    if (!e.hyperlinkActivated(evt.getDescription()) && evt.getURL() != null) {
                        this.context.browse(evt.getURL().toString(), e);
                    }
                });
            }
        });
        return p;
    }

    private JComboBox<LightUIComboBoxElement> createCombo(final LightUIComboBox e) {
        final LightUIComboBoxElementModel model = new LightUIComboBoxElementModel(e.getValues());
        model.setSelectedId(e.getSelectedId());
        final JComboBox<LightUIComboBoxElement> combo = new JComboBox<>(model);
        combo.setRenderer(new ElementRenderer());
        if (e.getMinInputSize() != null) {
            // The prototype sets the width: a minimum input size of 5 gives "mmmmm".
            combo.setPrototypeDisplayValue(new LightUIComboBoxElement(null, "m".repeat(e.getMinInputSize())));
        }
        // new items from the context clear the element's selection with the combo's (setModel fires nothing)
        combo.addActionListener(evt -> {
            final LightUIComboBoxElement sel = (LightUIComboBoxElement) combo.getSelectedItem();
            final Integer id = sel == null ? null : sel.getId();
            // Nothing is sent when the combo's selection equals the element's, so a selection the
            // element already has is not echoed back to it.
            if (!java.util.Objects.equals(id, e.getSelectedId())) {
                this.sendAction(e, SELECTION_CHANGED, () -> Collections.singletonList(id));
            }
        });
        return combo;
    }

    private SearchableCombo createAutoCompleteCombo(final LightUIAutoCompleteComboBox e) {
        final SearchableCombo combo = new SearchableCombo();
        if (e.getMinInputSize() != null) {
            combo.setColumns(e.getMinInputSize());
        }
        combo.setSearchText(e.getFilter());
        combo.setNonfilteredComboPopupContent(e.getValues(), e.getSelectedValue(), e.isTruncated(), false);
        // the content is requested once the element has the text, so the requests follow the text
        combo.setSearchListener(text -> AbstractSwingUIContext.invokeWithLock(e, () -> {
            // Both steps run under one lock, so the content request follows the text the element
            // already has.
            performAction(this.context, e, TEXT_CHANGED, Collections.singletonList(text));
            this.context.comboContentRequested(e, text);
        }));
        combo.setSelectionListener(sel -> this.sendAction(e, SELECTION_CHANGED, () -> Collections.singletonList(sel == null ? null : sel.getId())));
        for (final LightUIComboBoxMenuItem item : e.getMenuItems()) {
            // A menu item is sent by its UUID.
            combo.addMenuItem(item.getLabel(), () -> this.sendAction(e, "menu-item-pressed", () -> Collections.singletonList(item.getUUID())));
        }
        return combo;
    }

    /**
     * Send each change of the text of a field to its element.
     */
    private void sendTextChanges(final LightUIElement e, final JTextComponent text) {
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent evt) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent evt) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent evt) {
            }

            private void changed() {
                // the text is read when sent, so that a late action never sends an older text
                sendAction(e, VALUE_CHANGED, () -> Collections.singletonList(text.getText()));
            }
        });
    }

    /**
     * Tell the context that the user acted on an element. From the event dispatch thread the
     * action is performed in the background, so the listeners of the element don't block the user
     * interface.
     * 
     * @param e the element.
     * @param type the type of the action.
     * @param values the parameters of the action, computed when it's performed.
     */
    private void sendAction(final LightUIElement e, final String type, final java.util.function.Supplier<List<?>> values) {
        AbstractSwingUIContext.invokeWithLock(e, () -> performAction(this.context, e, type, values.get()));
    }

    /**
     * Perform a user action, the failures of its listeners are logged.
     */
    private static void performAction(final AbstractSwingUIContext ctx, final LightUIElement e, final String type, final List<?> values) {
        // Only a failure is acted on, by logging it; the result is ignored.
        ctx.actionPerformed(e, type, values).whenComplete((r, exn) -> {
            if (exn != null) {
                Log.get().log(Level.SEVERE, "Action " + type + " failed on " + e, exn);
            }
        });
    }

    /**
     * Give a panel the background and the padding of its element.
     * 
     * @param panel the panel.
     * @param element its element.
     * @param isLine <code>true</code> if element is a line, whose padding is in the insets of its
     *        cell (see {@link LightPanel#getInsets(org.dalvivia.lightui.LightUILine)}).
     */
    public static void applyBorder(final JPanel panel, final LightUIElement element, final boolean isLine) {
        // The panel becomes opaque only with a background colour; otherwise its opacity is left as
        // it is.
        if (element.getBackgroundColor() != null) {
            panel.setOpaque(true);
            panel.setBackground(element.getBackgroundColor());
        }
        if (element.getForeColor() != null) {
            panel.setForeground(element.getForeColor());
        }
        // A line's padding is applied by its cell instead, so it is not added as a border here.
        if (!isLine) {
            final Insets padding = toInsets(element.getPaddingTop(), element.getPaddingLeft(), element.getPaddingBottom(), element.getPaddingRight());
            if (padding != null) {
                panel.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
            }
        }
    }

    /**
     * Send the mouse events on a component to its element, if it has mouse or popup listeners :
     * "mouse-pressed", "mouse-released", "mouse-clicked" and "popup-triggered", with the values
     * x, y (in the coordinates of the mapped component), button and click count.
     * 
     * @param ctx the context.
     * @param element the element.
     * @param comp the component receiving the mouse events.
     */
    public static void registerMouseListener(final AbstractSwingUIContext ctx, final LightUIElement element, final Component comp) {
        // No listener is added without mouse listeners on the element, so the component gets no
        // extra mouse handling.
        if (!element.hasMouseListeners()) {
            return;
        }
        comp.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                send("mouse-pressed", e);
                // The popup trigger is checked on both press and release because platforms report
                // it on one or the other.
                if (e.isPopupTrigger()) {
                    send("popup-triggered", e);
                }
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                send("mouse-released", e);
                if (e.isPopupTrigger()) {
                    send("popup-triggered", e);
                }
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                send("mouse-clicked", e);
            }

            // the events reach the element one after the other, in the order they happened
            private CompletableFuture<?> last = CompletableFuture.completedFuture(null);

            private void send(final String type, final java.awt.event.MouseEvent e) {
                final Component mapped = ctx.getComponent(element);
                // The coordinates are made relative to the mapped component, which can be a scroll
                // pane or an AlertWrapper around the component under the mouse.
                final Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), mapped);
                final List<Integer> values = Arrays.asList(p.x, p.y, e.getButton(), e.getClickCount());
                // Each event is chained after the previous one, so the element gets them in order
                // even though they run off the event thread. Without exceptionally(), one failed
                // action would cancel every later event.
                this.last = this.last.thenRunAsync(() -> element.runWithLock(() -> performAction(ctx, element, type, values))).exceptionally(exn -> null);
            }
        });
    }

    private static void setColorsAndFont(final JComponent comp, final LightUIElement element) {
        if (element.getForeColor() != null) {
            comp.setForeground(element.getForeColor());
        }
        if (element.getBackgroundColor() != null) {
            comp.setBackground(element.getBackgroundColor());
            // Only labels and text areas are made opaque for the colour; other components keep
            // their opacity.
            if (comp instanceof JLabel || comp instanceof JTextArea) {
                comp.setOpaque(true);
            }
        }
        if (element.isFontBold()) {
            comp.setFont(comp.getFont().deriveFont(Font.BOLD));
        }
    }

    /**
     * The sizes of elements are in pixels of a 96 DPI screen.
     */
    private static void setSizes(final JComponent comp, final LightUIElement element) {
        final Dimension pref = comp.getPreferredSize();
        boolean prefChanged = false;
        // A minimum raises the preferred size to at least itself. An explicit width or height then
        // replaces the preferred size, even below the minimum. With a scale of 1, min width 100
        // and preferred 80 give 100, but width 50 gives 50 while the minimum stays 100.
        if (element.getMinWidth() != null || element.getMinHeight() != null) {
            final Dimension min = comp.getMinimumSize();
            if (element.getMinWidth() != null) {
                min.width = scale(element.getMinWidth());
                pref.width = Math.max(pref.width, min.width);
            }
            if (element.getMinHeight() != null) {
                min.height = scale(element.getMinHeight());
                pref.height = Math.max(pref.height, min.height);
            }
            comp.setMinimumSize(min);
            prefChanged = true;
        }
        if (element.getWidth() != null) {
            pref.width = scale(element.getWidth());
            prefChanged = true;
        }
        if (element.getHeight() != null) {
            pref.height = scale(element.getHeight());
            prefChanged = true;
        }
        if (prefChanged) {
            comp.setPreferredSize(pref);
        }
    }

    /**
     * Math.round turns the scaled size into whole pixels. If getDPI() returns 1.5, scale(2) is 3.
     */
    static int scale(final int size) {
        return Math.round(size * Fonts.getDPI());
    }

    private static Insets getMargins(final LightUIElement e) {
        return toInsets(e.getMarginTop(), e.getMarginLeft(), e.getMarginBottom(), e.getMarginRight());
    }

    /**
     * @return the scaled insets, <code>null</code> if all are <code>null</code> or 0.
     */
    private static Insets toInsets(final Integer top, final Integer left, final Integer bottom, final Integer right) {
        final Insets res = new Insets(scaleOrZero(top), scaleOrZero(left), scaleOrZero(bottom), scaleOrZero(right));
        // Null when all four are 0, so createComponent adds no margin wrapper for them.
        return res.top == 0 && res.left == 0 && res.bottom == 0 && res.right == 0 ? null : res;
    }

    private static int scaleOrZero(final Integer i) {
        return i == null ? 0 : scale(i);
    }

    private static int getSwingAlignment(final LightUIElement e) {
        switch (e.getHorizontalAlignment()) {
        case LightUIElement.HALIGN_RIGHT:
            return SwingConstants.TRAILING;
        case LightUIElement.HALIGN_CENTER:
            return SwingConstants.CENTER;
        default:
            return SwingConstants.LEADING;
        }
    }

    /**
     * The components of the other elements : radio buttons, slider, date, password field, colour
     * picker, list, tree, tabs, drop-down button, image and table.
     */
    private JComponent createOtherInner(final LightUIElement element) {
        if (element instanceof LightUIRadioButtons) {
            return this.createRadioButtons((LightUIRadioButtons) element);
        } else if (element instanceof LightUISlider) {
            return this.createSlider((LightUISlider) element);
        } else if (element instanceof LightUIDate) {
            return this.createDate((LightUIDate) element);
        } else if (element instanceof LightUIPasswordField) {
            // Without a minimum input size the password field is 10 columns wide, while a text
            // field gets 0.
            final JPasswordField f = new JPasswordField(element.getStringValue(), element.getMinInputSize() == null ? 10 : element.getMinInputSize());
            this.sendTextChanges(element, f);
            return f;
        } else if (element instanceof LightUIColorPicker) {
            return this.createColorPicker((LightUIColorPicker) element);
        } else if (element instanceof LightUIList) {
            return this.createList((LightUIList) element);
        } else if (element instanceof LightUITree) {
            return this.createTree((LightUITree) element);
        } else if (element instanceof LightUITabbed) {
            return this.createTabbed((LightUITabbed) element);
        } else if (element instanceof LightUIDropDownButton) {
            return this.createDropDownButton((LightUIDropDownButton) element);
        } else if (element instanceof LightUIImage) {
            return createImage((LightUIImage) element);
        } else if (element instanceof LightUISpreadsheet) {
            return this.createSpreadsheet((LightUISpreadsheet) element);
        } else {
            // Any element without a case here fails at creation.
            throw new IllegalArgumentException("No Swing component for " + element);
        }
    }

    /**
     * The user's changes reach the element as "cells-changed" with [sheet UUID, number of cells,
     * then the JSON text of each cell], and "sheet-changed" with [sheet UUID, JSON text of the
     * sheet]. The sheets are repainted once the listeners ran, so values they compute show.
     */
    private JComponent createSpreadsheet(final LightUISpreadsheet e) {
        final LightSpreadsheet spreadsheet = new LightSpreadsheet(e);
        spreadsheet.addSheetListener(new SheetListener() {
            @Override
            public void sheetChanged(Sheet sheet) {
                sendSpreadsheetAction(spreadsheet, "sheet-changed", Arrays.asList(sheet.getUUID(), sheet.toJSON().toString()));
            }

            @Override
            public void cellsChanged(Sheet sheet, List<SheetCell> cells) {
                // Two extra slots for the UUID and the count. Three cells give [UUID, 3, json1,
                // json2, json3].
                final List<Object> params = new ArrayList<>(cells.size() + 2);
                params.add(sheet.getUUID());
                params.add(cells.size());
                for (final SheetCell cell : cells) {
                    params.add(cell.toJSON(Sheet.OperationMode.DESIGNER).toString());
                }
                sendSpreadsheetAction(spreadsheet, "cells-changed", params);
            }
        });
        return spreadsheet;
    }

    private void sendSpreadsheetAction(final LightSpreadsheet spreadsheet, final String type, final List<?> params) {
        final LightUISpreadsheet e = spreadsheet.getSpreadsheet();
        // thenRun skips the refresh when the action fails, so the sheet is repainted only after a
        // normal completion.
        AbstractSwingUIContext.invokeWithLock(e, () -> this.context.actionPerformed(e, type, params).thenRun(spreadsheet::refresh));
    }

    private JComponent createRadioButtons(final LightUIRadioButtons e) {
        final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, scale(4), 0));
        p.setOpaque(false);
        if (e.getLabel() != null) {
            p.add(new JLabel(e.getLabel()));
        }
        final ButtonGroup group = new ButtonGroup();
        final List<String> choices = e.getChoices();
        for (int i = 0; i < choices.size(); i++) {
            final int index = i;
            // An index that matches no choice leaves every button unselected.
            final JRadioButton b = new JRadioButton(choices.get(i), i == e.getSelectedChoiceIndex());
            b.setOpaque(false);
            // The index of the choice is sent, not its text.
            b.addActionListener(evt -> this.sendAction(e, VALUE_CHANGED, () -> Collections.singletonList(index)));
            group.add(b);
            p.add(b);
        }
        return p;
    }

    private JSlider createSlider(final LightUISlider e) {
        // A null value starts the slider at its minimum.
        final JSlider s = new JSlider(e.getMinValue(), e.getMaxValue(), e.getSelectedValue() == null ? e.getMinValue() : e.getSelectedValue());
        s.setOpaque(false);
        if (!e.getLabels().isEmpty()) {
            final Hashtable<Integer, JComponent> labels = new Hashtable<>();
            for (final Map.Entry<Integer, String> l : e.getLabels().entrySet()) {
                labels.put(l.getKey(), new JLabel(l.getValue()));
            }
            s.setLabelTable(labels);
            s.setPaintLabels(true);
            // With labels, the value snaps to whole steps of 1.
            s.setMajorTickSpacing(1);
            s.setSnapToTicks(true);
        }
        s.addChangeListener(evt -> {
            // Nothing is sent while the user drags, only the final value.
            if (!s.getValueIsAdjusting()) {
                // Boxed, so the comparison also works when the element has no value.
                final Integer v = s.getValue();
                if (!v.equals(e.getSelectedValue())) {
                    this.sendAction(e, VALUE_CHANGED, () -> Collections.singletonList(v));
                }
            }
        });
        return s;
    }

    /**
     * A date spinner, in the short format of the locale.
     */
    private JSpinner createDate(final LightUIDate e) {
        final LocalDate d = e.getValueAsDate();
        // Without a date the spinner shows today, but the element gets a date only at the first
        // change.
        final SpinnerDateModel model = new SpinnerDateModel(toDate(d == null ? LocalDate.now() : d), null, null, Calendar.DAY_OF_MONTH);
        final JSpinner s = new JSpinner(model);
        final DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, this.context.getLocale());
        // This pattern is used only when the locale's format is not a SimpleDateFormat.
        final String pattern = format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "dd/MM/yyyy";
        s.setEditor(new JSpinner.DateEditor(s, pattern));
        s.addChangeListener(evt -> {
            // Converted in the system zone, the same zone toDate() uses, so an unchanged day
            // compares equal.
            final LocalDate newDate = model.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // the editor also commits the time of day
            if (newDate.equals(e.getValueAsDate())) {
                return;
            }
            // SwingUIContext expects the value to be already stored
            AbstractSwingUIContext.invokeWithLock(e, () -> {
                e.setDate(newDate);
                this.context.actionPerformed(e, VALUE_CHANGED, Collections.singletonList(e.getStringValue()));
            });
        });
        return s;
    }

    private static Date toDate(final LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A button showing the colour, that opens a colour chooser.
     */
    private ButtonColor createColorPicker(final LightUIColorPicker e) {
        final ButtonColor b = new ButtonColor(false);
        b.setColor(e.getSelectedColor());
        if (e.getLabel() != null) {
            b.setText(e.getLabel());
        }
        b.addColorChangeListener(evt -> this.sendAction(e, VALUE_CHANGED, () -> Collections.singletonList(b.getColor())));
        return b;
    }

    /**
     * A list of rows, the user selects several of them : "selection-changed" with their ids.
     */
    private JComponent createList(final LightUIList e) {
        final JList<LightUIListRow> l = new JList<>(e.getRows().toArray(new LightUIListRow[0]));
        l.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        final List<Long> selectedIds = e.getSelectedRowIds();
        // The initial selection is set before the listener is added, so it is not sent back to the
        // element.
        for (int i = 0; i < e.getRows().size(); i++) {
            if (selectedIds.contains(e.getRows().get(i).getId())) {
                l.addSelectionInterval(i, i);
            }
        }
        l.addListSelectionListener(evt -> {
            // One event per finished change: ids are collected once the selection stops adjusting.
            if (!evt.getValueIsAdjusting()) {
                final List<Long> ids = new ArrayList<>();
                for (final LightUIListRow r : l.getSelectedValuesList()) {
                    ids.add(r.getId());
                }
                // Unlike text, the ids are read when the event happens, not when the action runs.
                this.sendAction(e, SELECTION_CHANGED, () -> ids);
            }
        });
        final JScrollPane scroll = new JScrollPane(l);
        // the grid of the panel gives its elements their minimum size
        scroll.setMinimumSize(scroll.getPreferredSize());
        return scroll;
    }

    /**
     * A searchable tree, selecting an item sends "selection-changed" with its value.
     */
    private LightTree createTree(final LightUITree e) {
        final LightTree tree = new LightTree(e);
        tree.addTreeSelectionListener(evt -> {
            final TreePath path = evt.getNewLeadSelectionPath();
            if (path != null && path.getLastPathComponent() instanceof SearchableTreeNode) {
                final String value = ((SearchableTreeNode) path.getLastPathComponent()).getId();
                this.sendAction(e, SELECTION_CHANGED, () -> Collections.singletonList(value));
            }
        });
        return tree;
    }

    private JTabbedPane createTabbed(final LightUITabbed e) {
        final JTabbedPane tabs = new JTabbedPane();
        // one row of tabs, as wide as their titles
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        for (final LightUIElement child : e.getChildren()) {
            // the tabs are panels, mapped by createComponent()
            tabs.addTab(child.getLabel(), this.createComponent(null, child));
        }
        // wide enough for the titles
        final FontMetrics fm = tabs.getFontMetrics(tabs.getFont());
        int titlesWidth = 0;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab gets scale(24) beside its title. At a scale of 1, titles 40 and 60 pixels
            // wide give 148.
            titlesWidth += fm.stringWidth(tabs.getTitleAt(i)) + scale(24);
        }
        final Dimension pref = tabs.getPreferredSize();
        pref.width = Math.max(pref.width, titlesWidth);
        tabs.setPreferredSize(pref);
        // The minimum equals the preferred size, so the grid never cuts the tab titles.
        tabs.setMinimumSize(pref);
        return tabs;
    }

    /**
     * A button opening a menu of its buttons, each mapped to its menu item.
     */
    private JButton createDropDownButton(final LightUIDropDownButton e) {
        final JButton b = new JButton(e.getLabel() + " \u25BE");
        b.addActionListener(evt -> {
            // The menu is rebuilt at each press, and each child is mapped again to its new item.
            final JPopupMenu menu = new JPopupMenu();
            for (final LightUIElement child : e.getChildren()) {
                final JMenuItem item = new JMenuItem(child.getLabel());
                item.setEnabled(child.isEnabled());
                item.addActionListener(itemEvt -> this.sendAction(child, BUTTON_PRESSED, Collections::emptyList));
                this.context.mapElement(child, item);
                menu.add(item);
            }
            menu.show(b, 0, b.getHeight());
        });
        return b;
    }

    /**
     * The image at the URL of the element : a resource path of the class path, or else a URL.
     */
    private static JLabel createImage(final LightUIImage e) {
        final String url = e.getUrl();
        // The class path is tried first, then the text as a URL. If both fail, the label shows the
        // text instead of an image.
        URL res = url == null ? null : ComponentCreator.class.getResource(url);
        if (res == null && url != null) {
            try {
                res = new URL(url);
            } catch (MalformedURLException exn) {
                Log.get().warning("cannot load image " + url);
            }
        }
        final JLabel l = res == null ? new JLabel(url) : new JLabel(new ImageIcon(res));
        l.setVerticalAlignment(SwingConstants.TOP);
        return l;
    }

    /**
     * The table : without a specification, a table that asks for its columns, with dynamic loading
     * one that asks for its rows as they show, else one filled with the content of the
     * specification.
     */
    private LightTable createTable(final LightPanel panel, final LightUITable e) {
        final TableSpec spec = e.getTableSpec();
        final LightTable t;
        if (spec == null) {
            t = new LightTable(panel, e, e.getUUID());
        } else if (e.isDynamicLoad()) {
            t = new LightTable(panel, e, e.getUUID(), spec.getColumns(), spec.getSelection());
            t.setDynamicLoad(true);
        } else {
            t = new LightTable(panel, e, e.getUUID(), spec.getColumns(), spec.getContent(), spec.getSelection());
        }
        // The grid gives elements their minimum size, so the table keeps its preferred size.
        t.setMinimumSize(t.getPreferredSize());
        return t;
    }

    /**
     * Shows the main value of the items, their second value in grey and their icons.
     */
    static final class ElementRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        // drawn after the text
        private Icon rightIcon;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            final LightUIComboBoxElement e = (LightUIComboBoxElement) value;
            // A single space, so that a null item keeps the height of a text row.
            String text = " ";
            if (e != null) {
                text = e.getValue1() == null ? "" : e.getValue1();
                // Index -1 is the closed combo's own display, which shows only the main value. The
                // grey second value appears only in the popup rows.
                if (e.getValue2() != null && index >= 0) {
                    // Both values are escaped, because they go into HTML.
                    text = "<html>" + FormattedTextBuilder.escape(text) + " <font color=gray>" + FormattedTextBuilder.escape(e.getValue2()) + "</font></html>";
                }
            }
            super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            this.setIcon(e == null || e.getLeftIcon() == null ? null : DefaultIcon.getIcon(e.getLeftIcon()));
            this.rightIcon = e == null || e.getRightIcon() == null ? null : DefaultIcon.getIcon(e.getRightIcon());
            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            final Dimension pref = super.getPreferredSize();
            if (this.rightIcon != null) {
                // Room for the right icon after the text, with the same gap as the left icon.
                pref.width += this.getIconTextGap() + this.rightIcon.getIconWidth();
            }
            return pref;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (this.rightIcon != null) {
                // The right icon sits against the right inset, centred vertically.
                this.rightIcon.paintIcon(this, g, this.getWidth() - this.getInsets().right - this.rightIcon.getIconWidth(), (this.getHeight() - this.rightIcon.getIconHeight()) / 2);
            }
        }
    }

    /**
     * A label on a rounded background.
     */
    static final class Badge extends JLabel {
        private static final long serialVersionUID = 1L;

        Badge(String text) {
            super(text);
            this.setHorizontalAlignment(SwingConstants.CENTER);
            final int v = scale(1);
            final int h = scale(6);
            this.setBorder(BorderFactory.createEmptyBorder(v, h, v, h));
            // Bold at 85% of the size: a 12-point font gives 10.2.
            this.setFont(this.getFont().deriveFont(Font.BOLD, this.getFont().getSize2D() * 0.85f));
        }

        @Override
        public void setOpaque(boolean isOpaque) {
            // the background is painted rounded by paintComponent()
            super.setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // A copy, so the antialiasing hint does not reach the text painted afterwards.
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final Color bg = this.getBackground() == null ? Color.LIGHT_GRAY : this.getBackground();
            g2.setColor(bg);
            final int h = this.getHeight();
            // An arc equal to the height gives semicircular ends. The -1 keeps the outline inside
            // the bounds.
            g2.fillRoundRect(0, 0, this.getWidth() - 1, h - 1, h, h);
            g2.setColor(bg.darker());
            g2.setStroke(new BasicStroke(1));
            g2.drawRoundRect(0, 0, this.getWidth() - 1, h - 1, h, h);
            g2.dispose();
            // The text is painted last, over the background.
            super.paintComponent(g);
        }
    }
}
