/*
 * Maps LightUI elements to Swing components and applies UI requests to them. The
 * element-to-component map is read and written only on the event dispatch thread, as asserts in
 * its accessors require. Most requests pass first through a single background thread and then run
 * on the event dispatch thread, through runInQueue, runInEDT and invokeLater; any failure is
 * printed and still passed on through the returned stage. Frames open as dialogs or frames.
 * replace swaps a component inside whichever container holds it, and update tries an in-place
 * change before falling back to replacement. Table rows are fetched in the background with retries
 * and then pushed into the table component.
 */
package org.dalvivia.lightui.swing;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.print.attribute.standard.PrinterName;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.dordanex.laf.LAFUtils;
import org.dordanex.ui.ExtendedGridConstraints;
import org.dordanex.ui.ExtendedGridLayout;
import org.dordanex.ui.SwingThreadUtils;
import org.dordanex.utils.ExceptionHandler;
import org.dordanex.utils.RTInterruptedException;
import org.dordanex.utils.cc.IRunnable;
import org.dordanex.utils.concurrent.ThreadFactory;
import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIComboBoxElementList;
import org.dalvivia.lightui.LightUIContainer;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUITable;
import org.dalvivia.lightui.LocalUIContext;
import org.dalvivia.lightui.Menu;
import org.dalvivia.lightui.MenuItem;
import org.dalvivia.lightui.RowActionGroup;
import org.dalvivia.lightui.RowsBulk;
import org.dalvivia.lightui.UIContext;
import org.dalvivia.lightui.listener.PrinterSelectionListener;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.swing.table.LightTable;

public abstract class AbstractSwingUIContext extends LocalUIContext {
    /**
     * Shared pool used only by invokeWithLock to take element locks off the event dispatch thread.
     */
    private static final ExecutorService EXEC;
    static {
        EXEC = Executors.newWorkStealingPool();
    }

    /**
     * Convert MessageType to JoptionPane equivalent
     * 
     * @param type the message type
     * @return return the equivalent JOptionPane int
     */
    public static int getMessageTypeInt(UIContext.MessageType type) {
        // Maps each of the five message types to its JOptionPane constant; any other value throws,
        // and a null type fails in the switch with a NullPointerException.
        switch (type) {
        case ERROR:
            return JOptionPane.ERROR_MESSAGE;
        case INFORMATION:
            return JOptionPane.INFORMATION_MESSAGE;
        case WARNING:
            return JOptionPane.WARNING_MESSAGE;
        case QUESTION:
            return JOptionPane.QUESTION_MESSAGE;
        case PLAIN:
            return JOptionPane.PLAIN_MESSAGE;
        default:
            throw new UnsupportedOperationException("Unknown " + type);
        }
    }

    /**
     * On the event dispatch thread, the lock wait and r move to the shared pool, so this call
     * returns before r has run; on any other thread r runs under the lock before this returns.
     */
    public static final void invokeWithLock(final LightUIElement comp, final Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            EXEC.submit(() -> {
                comp.runWithLock(r);
            });
        } else {
            comp.runWithLock(r);
        }
    }

    /**
     * Builds the Swing component for each element and is handed this context to do so.
     */
    private final ComponentCreator compCreator;
    /**
     * Parent for dialogs and fallback owner for modal windows; it may be null, which _showFrame
     * checks.
     */
    private final Component comp;
    /**
     * HashMap is not synchronized, so the event dispatch thread is the only thread allowed to
     * touch it.
     */
    @GuardedBy("EDT")
    private final Map<LightUIElement, Component> elements = new HashMap<>();

    private final static boolean DEBUG_COMPONENT_TREE = false;
    private final ExecutorService exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory(AbstractSwingUIContext.class.getSimpleName(), true));
    /**
     * Starts as the JVM default locale at construction and changes only through setLocale.
     */
    private Locale locale = Locale.getDefault();

    protected AbstractSwingUIContext(Component comp) {
        super();
        this.compCreator = new ComponentCreator(this);
        this.comp = comp;
    }

    /**
     * Get the Component to use for dialogs. Do not use this to alter the user interface.
     * 
     * @return the component
     */
    public final Component getComp() {
        return this.comp;
    }

    /**
     * A null element means the root component; otherwise the mapped component is looked up, which
     * must happen on the event dispatch thread and throws for an unmapped element.
     */
    private final Component getComp(LightUIElement uiComp) {
        if (uiComp == null) {
            return this.getComp();
        } else {
            return getComponent(uiComp);
        }
    }

    public final ComponentCreator getComponentCreator() {
        return compCreator;
    }

    /**
     * Installs the FlatLaf light theme, then the library's own settings; components created before
     * this call keep their previous look unless their UI is updated.
     */
    public void setupFlat() {
        FlatLightLaf.setup();
        LAFUtils.setupLookAndFeel();
    }

    /**
     * Casts the frame's mapped component; a frame with no mapping throws from getComponent.
     */
    private final LightWindow getWindow(LightUIFrame f) {
        return (LightWindow) this.getComponent(f);
    }

    /**
     * A non-Component value fails the cast with ClassCastException; mapping an element again
     * replaces its earlier component.
     */
    @Override
    protected void _mapElement(LightUIElement element, Object o) {
        assert (SwingUtilities.isEventDispatchThread());
        elements.put(element, (Component) o);
    }

    /**
     * Returns the removed component, or null when the element was not mapped.
     */
    @Override
    protected Object _unMap(LightUIElement element) {
        assert (SwingUtilities.isEventDispatchThread());
        return elements.remove(element);
    }

    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public final Locale getLocale() {
        return this.locale;
    }

    @Override
    protected CompletionStage<Void> _showFrame(LightUIFrame lightUIFrame) {

        // The whole window is built on the event dispatch thread, and the returned stage completes
        // once setVisible returns. Only a modal frame gets an owner: first the window of its owner
        // element's frame, else the window holding the root component. A non-modal frame never has
        // one and is placed by the platform.
        return invokeLater(() -> {
            Window owner = null;
            final LightWindow window;
            if (lightUIFrame.isModal()) {
                final LightUIElement ownerComp = lightUIFrame.getOwner();
                if (ownerComp != null) {

                    final LightWindow parentWindow = getWindow(ownerComp.getFrame());
                    if (parentWindow instanceof Window) {
                        owner = (Window) parentWindow;
                    }
                }
                if (owner == null) {
                    if (this.getComp() != null) {
                        owner = SwingUtilities.getWindowAncestor(this.getComp());
                    }
                }
                window = new LightDialog(lightUIFrame, owner);
            } else {
                window = new LightFrame(lightUIFrame);
            }

            if (owner != null) {
                window.setLocationRelativeTo(owner);
            } else {
                ((Window) window).setLocationByPlatform(true);
            }

            // The enum's declaration order has to match Swing's WindowConstants values (0 do
            // nothing, 1 hide, 2 dispose, 3 exit), since the ordinal is passed as the constant.
            window.setDefaultCloseOperation(lightUIFrame.getDefaultCloseOperation().ordinal());

            // Set Size
            window.setResizable(lightUIFrame.isResizable());
            // A minimum size is applied only when both bounds are set; one missing bound means no
            // minimum at all.
            if (lightUIFrame.getMinWidth() != null && lightUIFrame.getMinHeight() != null) {
                final Dimension size = new Dimension(lightUIFrame.getMinWidth(), lightUIFrame.getMinHeight());
                if (window instanceof LightFrame) {
                    ((LightFrame) window).setMinimumSize(size);
                } else if (window instanceof LightDialog) {
                    ((LightDialog) window).setMinimumSize(size);
                }
            }

            // Shown last, so resizability, location and minimum size are already in place when the
            // window appears.
            window.setVisible(true);
            return null;
        });

    }

    @Override
    public void setMainPanel(final LightUIPanel panel) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    @Override
    protected CompletionStage<Void> closeFrame(LightUIFrame lightUIFrame) {
        // Queued behind earlier background work, then run on the event dispatch thread.
        return runInEDT(() -> closeFrameEDT(lightUIFrame));
    }

    /**
     * All descendants are unmapped before disposal, so no entry points at the disposed window.
     */
    private void closeFrameEDT(LightUIFrame lightUIFrame) {
        final LightWindow f = getWindow(lightUIFrame);
        if (f == null) {
            throw new IllegalStateException("unknown window " + lightUIFrame.getUUID() + " : " + lightUIFrame.getTitle());
        } else {
            lightUIFrame.forEachDescendant(e -> unMap(e));
            f.dispose();
        }
    }

    @Override
    public void replace(final LightUIElement oldElement, final LightUIElement element) {
        if (element == null) {
            throw new IllegalArgumentException("element is null");
        }
        if (oldElement == null) {
            throw new IllegalArgumentException("old element is null");
        }
        if ((oldElement != element) && (oldElement.getParent() != null)) {
            throw new IllegalArgumentException("Old element still has a parent (" + oldElement + "). Call LightUIElement method first.");
        }
        final LightUIContainer parentElement = element.getParent();

        runInEDT(new Runnable() {

            @Override
            public void run() {
                // remove old element from this JComponent
                Component oldComponent = getComponent(oldElement);
                // Unmapped only after oldComponent is read above, because getComponent throws once
                // the element has no mapping.
                oldElement.forEachDescendant(e -> unMap(e));

                if (parentElement instanceof LightUIFrame) {// ui is on JFrame
                    final LightWindow window = getWindow((LightUIFrame) parentElement);
                    // The new element must be a LightUIPanel here, or the cast throws.
                    window.setContentPanel(AbstractSwingUIContext.this, (LightUIPanel) element);
                } else {
                    Component parentComponent;
                    if (parentElement instanceof LightUILine) {// find the enclosing panel
                        parentComponent = getComponent(parentElement.getParent());

                        // Walks up from the component of the line's parent to the nearest
                        // LightPanel, which may be that component itself; reaching the top without
                        // one throws.
                        while (true) {
                            if (parentComponent instanceof LightPanel) {
                                break;
                            }
                            parentComponent = parentComponent.getParent();
                            if (parentComponent == null) {
                                throw new IllegalStateException("cannot find LightPanel");
                            }
                        }

                    } else {
                        // Any parent other than a frame or a line uses the Swing parent of the old
                        // component.
                        parentComponent = oldComponent.getParent();
                    }

                    if (parentComponent == null) {
                        throw new IllegalArgumentException(parentElement + " is not mapped (UUID:" + parentElement.getUUID() + ")");
                    }

                    // Inside a scroll pane the view must be a LightPanel, which serves as the
                    // creation context. The old component's own parent must use GridBagLayout, and
                    // copying its constraints puts the new component in the same cell.
                    if (parentComponent instanceof JViewport) {
                        final JViewport viewPort = (JViewport) parentComponent;
                        parentComponent = viewPort.getView();
                        LightPanel parent = (LightPanel) parentComponent;
                        final JComponent newComponent = getComponentCreator().createComponent(parent, element);

                        final JComponent jParent = (JComponent) oldComponent.getParent();
                        final GridBagLayout l = (GridBagLayout) jParent.getLayout();
                        final GridBagConstraints c = l.getConstraints(oldComponent);
                        jParent.remove(oldComponent);
                        jParent.add(newComponent, c);
                        jParent.revalidate();
                        jParent.repaint();
                    } else if (parentComponent instanceof LightPanel) {
                        LightPanel lightPanel = (LightPanel) parentComponent;

                        final JComponent newComponent = getComponentCreator().createComponent(lightPanel, element);
                        // attach to wrapper if any
                        Container parent = oldComponent.getParent();
                        // A margin wrapper is removed and replaced as a whole, so the new
                        // component takes the wrapper's slot rather than going inside it.
                        if (parent instanceof ComponentMarginWrapper) {
                            oldComponent = parent;
                            parent = parent.getParent();
                        }
                        if (parent == null) {
                            throw new IllegalStateException("null parent for " + oldComponent);
                        }
                        // the panels around were given the preferred size of their old content
                        for (Container p = parent; p != null; p = p.getParent()) {
                            // Resetting to null lets every LightPanel up to the root compute its
                            // size from its new content.
                            if (p instanceof LightPanel) {
                                ((LightPanel) p).setPreferredSize(null);
                            }
                        }
                        // Focus is captured before removal, since removing the focus owner moves
                        // focus elsewhere; the removed component, wrapper included, must be a
                        // JComponent for the cast.
                        if (parent.getLayout() instanceof ExtendedGridLayout) {
                            ExtendedGridLayout l = (ExtendedGridLayout) parent.getLayout();
                            ExtendedGridConstraints c = l.getConstraints(oldComponent);
                            final Component oldFocus = findFocusedChild((JComponent) oldComponent);
                            parent.remove(oldComponent);
                            parent.add(newComponent, c);
                            parent.revalidate();
                            parent.repaint();
                            // give the focus back to the matching component of the new one
                            if (oldFocus != null) {
                                // Focus goes to the first component in the new tree of the same
                                // class or a subclass. For example, a focused JTextField in the
                                // old tree gives focus to the first JTextField found depth-first
                                // in the new one.
                                Component newFocus = getFirst(newComponent, oldFocus.getClass());
                                if (newFocus != null && newFocus instanceof JComponent) {
                                    ((JComponent) newFocus).requestFocusInWindow();
                                }
                            }
                        } else {
                            // get our index in the parent
                            int index = -1;
                            // A component occupies one slot in a container, so at most one index
                            // matches.
                            for (int i = 0; i < parent.getComponentCount(); i++) {
                                if (parent.getComponent(i) == oldComponent) {
                                    index = i;
                                }
                            }
                            if (index < 0) {
                                throw new IllegalArgumentException(oldComponent + " not found");
                            }
                            Object constraints = null;
                            if (parent.getLayout() instanceof ExtendedGridLayout) {
                                constraints = ((ExtendedGridLayout) parent.getLayout()).getConstraints(oldComponent);
                            }

                            // The component is added back at the same index so order-based layouts
                            // keep its position; for example, old at index 2 of 4 gives new at
                            // index 2.
                            parent.remove(oldComponent);
                            if (constraints != null) {
                                parent.add(newComponent, constraints, index);
                            } else {
                                parent.add(newComponent, index);
                            }
                            parent.revalidate();
                            parent.repaint();
                        }
                    } else if (parentComponent instanceof JSplitPane) {
                        final JSplitPane splitpane = (JSplitPane) parentComponent;
                        // The nearest LightPanel above the split pane is the creation context for
                        // the new side.
                        Component parent = splitpane.getParent();
                        while (parent != null) {
                            if (parent instanceof LightPanel) {
                                break;
                            }
                            parent = parent.getParent();
                        }

                        LightPanel ligthPanel = (LightPanel) parent;

                        int dividerLocation = splitpane.getDividerLocation();
                        final JComponent newComponent = getComponentCreator().createComponent(ligthPanel, element);
                        // The new component goes on whichever side the old one occupied; if it is
                        // on neither side, this throws.
                        if (oldComponent.equals(splitpane.getLeftComponent())) {
                            splitpane.setLeftComponent(newComponent);
                        } else if (oldComponent.equals(splitpane.getRightComponent())) {
                            splitpane.setRightComponent(newComponent);
                        } else {
                            throw new IllegalStateException(oldComponent + " not found in the JSplitPane (" + splitpane.getLeftComponent() + " | " + splitpane.getRightComponent());
                        }
                        // The saved divider location is set again in a later event, after the
                        // layout started by the swap has run.
                        SwingUtilities.invokeLater(() -> {
                            splitpane.setDividerLocation(dividerLocation);
                        });
                    } else {
                        throw new IllegalStateException("parent component " + parentComponent + " not supported");
                    }
                }
                // Checked last, on the event dispatch thread, so the new element must be attached
                // by the time this task runs.
                if (element.getParent() == null) {
                    throw new IllegalStateException("new element has no parent");
                }

            }
        });

    }

    @Override
    protected void update(final LightUIElement oldElement, final LightUIElement element) {

        if (element == null) {
            throw new IllegalArgumentException("element is null");
        }
        if (oldElement == null) {
            throw new IllegalArgumentException("old element is null");
        }

        /*
         * The autocompletion combo box's component is updated in place instead of being replaced
         */
        if (oldElement instanceof LightUIAutoCompleteComboBox && element instanceof LightUIAutoCompleteComboBox) {

            runInEDT(new Runnable() {

                @Override
                public void run() {
                    // The mapping stays keyed by oldElement, because only the component's content
                    // changes.
                    final SearchableCombo oldComponent = (SearchableCombo) getComponent(oldElement);

                    oldComponent.setForeground(element.getForeColor());
                    oldComponent.setBackground(element.getBackgroundColor());
                    final LightUIAutoCompleteComboBox lightUIAutoCompleteComboBox = (LightUIAutoCompleteComboBox) element;
                    oldComponent.setSearchText(lightUIAutoCompleteComboBox.getFilter());
                    final List<LightUIComboBoxElement> values = lightUIAutoCompleteComboBox.getValues();
                    oldComponent.setCompletionPopupContent(values, lightUIAutoCompleteComboBox.isTruncated());

                }
            });

        } else {

            // update the component in place if possible, otherwise replace it
            if (oldElement.getType().equals(element.getType())) {
                boolean supported = updateComponent(oldElement, element);
                if (!supported) {
                    if (oldElement == element) {
                        replace(oldElement, element);
                    } else {
                        oldElement.replaceBy(element);
                    }
                }
            } else {
                if (oldElement == element) {
                    replace(oldElement, element);
                } else {
                    oldElement.replaceBy(element);
                }
            }

        }

    }

    /**
     * Reports true only when the mapped component is an AlertWrapper, neither the wrapper's level
     * nor the new level is OFF, and the two differ; that level change is then applied in a later
     * event. The same level or any other component reports false, so update rebuilds the element.
     * The AtomicReference carries the answer out of the Runnable.
     */
    private boolean updateComponent(LightUIElement oldElement, final LightUIElement element) {
        final AtomicReference<Boolean> c = new AtomicReference<Boolean>();
        // Read on the calling thread before the task runs; the task reads the element's level
        // again when it applies the change.
        final LightUIElement.AlertLevel alertLevel = element.getAlertLevel();
        try {

            SwingThreadUtils.run(new Runnable() {

                @Override
                public void run() {
                    final Component component = getComponent(oldElement);
                    if (component instanceof AlertWrapper) {
                        final AlertWrapper w = (AlertWrapper) component;

                        if (w.getLevel().equals(LightUIElement.AlertLevel.OFF) || alertLevel.equals(LightUIElement.AlertLevel.OFF)) {
                            c.set(false);
                            return;
                        }
                        if (w.getLevel() != element.getAlertLevel()) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    w.setLevel(element.getAlertLevel());
                                    w.repaint();
                                }
                            });
                            c.set(true);
                            return;
                        }
                    }
                    c.set(false);
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            e.printStackTrace();
        }
        return c.get();
    }

    /**
     * Prints the component tree starting at depth zero.
     */
    protected void dumpChildrenTree(PrintStream prt, Component c) {
        this.dumpChildrenTree(prt, 0, c);
    }

    /**
     * Each level adds a "--- " prefix, so depth 2 prints "--- --- ". The identity hash tells apart
     * instances whose toString texts match.
     */
    protected void dumpChildrenTree(PrintStream prt, int depth, Component c) {
        for (int i = 0; i < depth; i++) {
            prt.print("--- ");
        }
        prt.println(System.identityHashCode(c) + " " + c);
        if (c instanceof Container) {
            for (final Component child : ((Container) c).getComponents()) {
                this.dumpChildrenTree(prt, depth + 1, child);
            }
        }
    }

    @Override
    public void showErrorMessage(LightUIElement comp, String txt, String title, Throwable t) {
        // Fire-and-forget: no stage is returned, and a null element means the root component is
        // the dialog parent.
        runInEDT(() -> ExceptionHandler.handle(this.getComp(comp), txt, title, t));
    }

    @Override
    public CompletionStage<Void> showMessage(LightUIElement comp, String txt, String title, UIContext.MessageType type) {
        // The stage completes only when the user dismisses the dialog, because showMessageDialog
        // blocks until then.
        return runInEDT(() -> JOptionPane.showMessageDialog(this.getComp(comp), txt, title, getMessageTypeInt(type)));
    }

    @Override
    public void openTableMenu(final LightUITable table, final RowActionGroup actions) {
        runInEDT(new Runnable() {

            @Override
            public void run() {
                // The table's mapped component must be a LightTable, or the cast throws.
                LightTable t = (LightTable) getComponent(table);
                t.openMenu(table, actions);
            }
        });
    }

    @Override
    public void openPopupMenu(final LightUIElement comp, final Menu menu, final int x, final int y) {
        runInEDT(new Runnable() {

            @Override
            public void run() {
                // x and y are in the coordinate space of the element's component.
                Component t = getComponent(comp);
                JPopupMenu popup = new JPopupMenu();
                populateMenu(comp, popup, menu);
                popup.show(t, x, y);
            }
        });
    }

    /**
     * A null item becomes a separator, and only on a JPopupMenu or JMenu parent. Menu is tested
     * before a plain item because a submenu is itself a MenuItem; it recurses into a new JMenu.
     * Each leaf item's action receives the element the menu was opened from.
     */
    private void populateMenu(final LightUIElement comp, JComponent parent, Menu menu) {
        for (MenuItem item : menu.getItems()) {

            if (item == null) {
                if (parent instanceof JPopupMenu) {
                    ((JPopupMenu) parent).addSeparator();
                } else if (parent instanceof JMenu) {
                    ((JMenu) parent).addSeparator();
                }
                continue;
            }

            if (item instanceof Menu) {
                final Menu subMenu = (Menu) item;
                final JMenu jSubMenu = new JMenu(subMenu.getLabel());
                populateMenu(comp, jSubMenu, subMenu);
                parent.add(jSubMenu);
            } else {
                final MenuItem menuItem = item;
                final JMenuItem jMenuItem = new JMenuItem(menuItem.getLabel());

                jMenuItem.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        menuItem.actionPerformed(comp);
                    }
                });

                parent.add(jMenuItem);
            }

        }
    }

    @Override
    public void setTableSelection(LightUITable table, List<? extends Integer> selection) {
    }

    @Override
    public void setTableContent(final LightUITable table, final RowsBulk rowsBulk) {
        runInEDT(new Runnable() {

            @Override
            public void run() {
                LightTable t = (LightTable) getComponent(table);
                // The row count is grown first so that rows written from the offset fit; for
                // example, total 1000 and offset 200 place the bulk from row 200.
                t.ensureRowCount(rowsBulk.getTotal());
                t.setRows(rowsBulk.getRows(), rowsBulk.getOffset());
            }
        });
    }

    @Override
    public CompletionStage<?> discardTableContent(final LightUITable table) {
        // The lookup runs on the event dispatch thread, and discardCache is called in whichever
        // thread completes that lookup. The returned stage completes with the stage that
        // discardCache returns.
        return invokeLater(() -> (LightTable) getComponent(table)).thenCompose(LightTable::discardCache);
    }

    @Override
    public void setComboContent(String uuid, String text, LightUIComboBoxElementList list, boolean openPopup) {
        runInEDT(new Runnable() {

            @Override
            public void run() {
                // The component is found by the element's UUID, so the element must still be
                // mapped.
                final Component component = getComponent(uuid);
                if (component instanceof SearchableCombo) {
                    SearchableCombo combo = (SearchableCombo) component;
                    // Empty text fills the unfiltered popup. Both are applied only when the
                    // combo's current search text still equals text, so results for outdated text
                    // are dropped. With empty text and an empty search both branches run.
                    if (text.equals("") && combo.getSearchText().equals(text)) {
                        combo.setNonfilteredComboPopupContent(list.getElements(), list.getSelectedItem(), list.isTruncated(), openPopup);
                    }
                    if (combo.getSearchText().equals(text)) {
                        combo.setCompletionPopupContent(list.getElements(), list.isTruncated());
                        if (openPopup && !combo.isVisible()) {
                            combo.showCompletionPopup();
                        }
                    }
                } else if (component instanceof JComboBox) {
                    final JComboBox<LightUIComboBoxElement> combo = (JComboBox<LightUIComboBoxElement>) component;

                    // A fresh model replaces the whole item list, along with any selection the old
                    // model held.
                    final LightUIComboBoxElementModel model = new LightUIComboBoxElementModel(list.getElements());
                    combo.setModel(model);
                    // the items are also the values of the element, which the selection refers to
                    final LightUIComboBox element = (LightUIComboBox) getLightUIElement(uuid);
                    element.clearValues();
                    element.addValues(list.getElements());
                    // the new model has no selection, nor has the element
                    element.setSelectedId(null);
                } else {
                    // Any other component type throws inside the event dispatch task, where the
                    // failure is only printed.
                    throw new IllegalStateException("unkwon combo " + uuid + " : " + component);
                }
            }
        });
    }

    @Override
    public void browse(String url, LightUIElement src) {
    }

    @Override
    public void syncRequested(LightUIFrame frame) {
    }

    @Override
    public void tableSelectionChanged(LightUITable lightTable) {
    }

    @Override
    public void tableSearchChanged(LightUITable lightTable) {
    }

    @Override
    public void tableSortChanged(LightUITable lightTable) {
    }

    @Override
    public void loadColumnsRequested(LightUITable lightTable) {
    }

    @Override
    public CompletionStage<Integer> loadContentRequested(LightUITable lightTable, int offset, int minSize) {

        // The fetch runs on the single background thread, so while it retries every later runInEDT
        // or invokeLater call waits behind it. Attempt n sleeps 500·n ms after failing, giving
        // 500, 1000, 1500, 2000 and 2500 ms. After five failures the first exception is thrown
        // with the others suppressed, and an interrupt during a sleep stops the retries at once.
        return runInQueue(() -> {
            // retry a few times, waiting longer after each failure
            RuntimeException exn = null;
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    return lightTable.getRowsBulk(offset, minSize);
                } catch (RuntimeException e) {
                    if (exn == null) {
                        exn = e;
                    } else {
                        exn.addSuppressed(e);
                    }
                    try {
                        Thread.sleep(500 * (attempt + 1));
                    } catch (InterruptedException e1) {
                        throw new RTInterruptedException(e1);
                    }
                }
            }
            throw exn;
        }, bulk -> {
            // Runs on the event dispatch thread only after a successful fetch; a failed fetch
            // skips this step and the returned stage completes exceptionally.
            LightTable t = (LightTable) getComponent(lightTable);
            t.ensureRowCount(bulk.getTotal());
            t.setRows(bulk.getRows(), bulk.getOffset());
            return bulk;
        }).thenApply(bulk -> bulk.getRows().size());
    }

    @Override
    public void openPrinterSelector(final PrinterSelectionListener listener) {

        // printDialog returns false when the user cancels, and then the listener receives null;
        // otherwise it receives the name of the chosen print service.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                PrinterJob pjob = PrinterJob.getPrinterJob();
                if (pjob.printDialog()) {
                    String printerName = pjob.getPrintService().getAttribute(PrinterName.class).toString();
                    listener.printerSelected(printerName);
                } else {
                    listener.printerSelected(null);
                }
            }
        });
    }

    /**
     * Event dispatch thread only; an unmapped element throws with every mapped key listed, which
     * helps trace a stale element.
     */
    public Component getComponent(LightUIElement e) {
        assert (SwingUtilities.isEventDispatchThread());
        final Component res = elements.get(e);
        if (res == null) {
            throw new IllegalStateException("Cannot find JComponent for  " + e + " in " + elements.keySet());
        }
        return res;
    }

    public final Component getComponent(String uuid) {
        // Resolves the UUID to its element first, then to the component mapped for it.
        return getComponent(getLightUIElement(uuid));
    }

    /**
     * Only prints; whenComplete passes the original result or exception on unchanged.
     */
    private static final BiConsumer<Object, ? super Throwable> PRINT_ST = (v, th) -> {
        if (th != null)
            th.printStackTrace();
    };

    /**
     * r runs on the event dispatch thread after all background work queued earlier has finished,
     * because the empty first stage waits its turn on the single thread.
     */
    private CompletableFuture<Void> runInEDT(Runnable r) {
        return runInQueue(() -> {
            // no BG work
            return null;
        }).thenRunAsync(r, SwingUtilities::invokeLater).whenComplete(PRINT_ST);
    }

    /**
     * Background only: no event dispatch step and no failure printing.
     */
    private <T> CompletableFuture<T> runInQueue(Supplier<T> backgroundTask) {
        return CompletableFuture.supplyAsync(backgroundTask, exec);
    }

    private <T, U> CompletableFuture<U> runInQueue(Supplier<T> backgroundTask, Function<T, U> edtTask) {
        // The background result feeds edtTask on the event dispatch thread; a background exception
        // skips edtTask and is passed on.
        return runInQueue(backgroundTask).thenApplyAsync(edtTask, SwingUtilities::invokeLater).whenComplete(PRINT_ST);
    }

    final CompletableFuture<Void> executeInQueue(Runnable runnable) {
        // Queues a plain Runnable on the background thread, with no event dispatch step.
        return runInQueue(IRunnable.fromRunnable(runnable));
    }

    public final <T> CompletableFuture<T> invokeLater(Supplier<T> edtTask) {
        // Like runInEDT, but the returned stage carries the supplier's value.
        return runInQueue(() -> {
            // no BG work
            return null;
        }, n -> edtTask.get());
    }

    @Override
    public void closeSession() {
        // Ends the whole JVM with exit status 1, so queued and event dispatch work left over never
        // runs.
        System.exit(1);
    }

    @Override
    public void update(LightUISpreadsheet spreadsheet, Sheet sheet, List<SheetCell> modifiedCells) {
        // Cells are written by row and column index, so a later cell in the list with the same
        // position overwrites an earlier one. The event fires even for an empty list.
        for (final SheetCell sheetCell : modifiedCells) {
            sheet.put(sheetCell.getRowIndex(), sheetCell.getColumnIndex(), sheetCell);
        }
        spreadsheet.fireUserActionPerformed("cells-changed", modifiedCells);

    }

    /**
     * Find which descendant of parent has the focus.
     * 
     * @param parent the parent within which to look up.
     * @return the component that has the focus under parent, <code>null</code> if none.
     */
    public static Component findFocusedChild(JComponent parent) {
        // Depth-first, checking each child before its subtree; parent itself is never tested, only
        // its descendants.
        if (parent == null) {
            return null;
        }

        for (final Component child : parent.getComponents()) {
            if (child.hasFocus()) {
                return child;
            }

            // recursive search
            if (child instanceof Container) {
                Component focusedDescendant = findFocusedChildInContainer((Container) child);
                if (focusedDescendant != null) {
                    return focusedDescendant;
                }
            }
        }

        return null;
    }

    /**
     * Helper method to recursively search Containers for focused components.
     * 
     * @param container the container to search within
     * @return the focused component found in the container or its descendants
     */
    private static Component findFocusedChildInContainer(Container container) {
        // Same pre-order walk as findFocusedChild, starting from any Container.
        for (final Component child : container.getComponents()) {
            if (child.hasFocus()) {
                return child;
            }

            // Continue searching in nested containers
            if (child instanceof Container) {
                Component focusedDescendant = findFocusedChildInContainer((Container) child);
                if (focusedDescendant != null) {
                    return focusedDescendant;
                }
            }
        }

        return null;
    }

    /**
     * Find the first component of type T in the given component hierarchy. This method recursively
     * searches through all children of the given component, including nested containers, to find
     * the first component that matches the specified type.
     * 
     * @param <T> the type of component to search for
     * @param component the root component to search within (can be null)
     * @param c the class of the component to find
     * @return the first component of type T found in the hierarchy, or null if not found
     */
    public static <T extends Component> T getFirst(JComponent component, Class<T> c) {
        // Pre-order and depth-first: the root itself is never tested, and a match higher in an
        // earlier branch wins over anything later.
        if (component == null || c == null) {
            return null;
        }

        for (final Component child : component.getComponents()) {
            if (c.isInstance(child)) {
                return c.cast(child);
            }
            if (child instanceof Container) {
                T result = getFirstInContainer((Container) child, c);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Helper method to recursively search Containers for components of type T.
     * 
     * @param <T> the type of component to search for
     * @param container the container to search within
     * @param c the class of the component to find
     * @return the first component of type T found in the container or its descendants, or null if
     *         not found
     */
    private static <T extends Component> T getFirstInContainer(Container container, Class<T> c) {
        // Same pre-order search, starting from any Container.
        for (final Component child : container.getComponents()) {
            if (c.isInstance(child)) {
                return c.cast(child);
            }
            // Continue searching in nested containers
            if (child instanceof Container) {
                T result = getFirstInContainer((Container) child, c);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

}
