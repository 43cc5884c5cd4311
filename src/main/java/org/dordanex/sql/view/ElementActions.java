/*
 * Keeps a registry of menu-item actions for one SQLElementDirectory, grouped by the element each
 * action works on, and uses the frames of those actions to find list panels and edit components.
 * The registry is stored in the directory's cookies under DIR_KEY, so getInstance only finds what
 * putInstance stored. displayRows fetches rows on a SwingWorker background thread, then in done()
 * groups their IDs by element and calls displayList for each group. displayList selects the IDs in
 * the element's list and shows the window holding it. The get*CompIfCached methods look only at
 * frames returned by getFrameIfCached.
 */
package org.dordanex.sql.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.dordanex.sql.Log;
import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.view.SQLMenuItemHelper.AbstractSQLMenuItemAction;
import org.dordanex.ui.FrameUtil;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.SetMap;
import org.dordanex.utils.cc.IClosure;
import org.dordanex.utils.cc.ITransformerExn;
import org.dordanex.utils.cc.TransformerFuture;

public final class ElementActions {

    /**
     * Cookie key shared by putInstance and getInstance, so both read and write the same directory
     * entry.
     */
    static final Object DIR_KEY = "element actions";

    public static final Object putInstance(SQLElementDirectory dir, ElementActions actions) {
        return dir.getCookies().put(DIR_KEY, actions);
    }

    /**
     * Reads back, cast to ElementActions, the instance that putInstance stored under DIR_KEY.
     */
    public static final ElementActions getInstance(SQLElementDirectory dir) {
        return dir.getCookies().getObjectAs(DIR_KEY, ElementActions.class);
    }

    private final SQLElementDirectory dir;
    /**
     * An element can have several actions, so each key maps to a list of actions.
     */
    private final ListMap<SQLElement, AbstractSQLMenuItemAction<?>> actions;

    public ElementActions(SQLElementDirectory dir) {
        this.dir = dir;
        this.actions = new ListMap<SQLElement, AbstractSQLMenuItemAction<?>>();
    }

    public final SQLElementDirectory getDir() {
        return this.dir;
    }

    public final void add(AbstractSQLMenuItemAction<?> action) {
        // The action is filed under its own getElem(), which is the key getActions(SQLElement) and
        // the frame lookups use.
        this.actions.add(action.getElem(), action);
    }

    public Collection<AbstractSQLMenuItemAction<?>> getActions(String name) {
        // The table name is first resolved to its element through the directory.
        return this.getActions(this.getDir().getElement(name));
    }

    public Collection<AbstractSQLMenuItemAction<?>> getActions(SQLElement elem) {
        // Callers iterate the result directly without a null check, so an element with no actions
        // must yield a usable collection.
        return this.actions.getNonNull(elem);
    }

    public IListPanel getListPanel(SQLElement elem) {
        // Actions are scanned in list order, and the panel of the first one whose frame is an
        // IListFrame wins; null means no such action exists.
        for (final AbstractSQLMenuItemAction<?> a : this.getActions(elem)) {
            if (a.getFrame() instanceof IListFrame)
                return ((IListFrame) a.getFrame()).getPanel();
        }
        return null;
    }

    // displays one row
    public Future<Boolean> displayRow(RowLike r) {
        return this.displayRows(Collections.singleton(r));
    }

    // displays several rows from possibly different tables
    public Future<Boolean> displayRows(final Collection<? extends RowLike> rows) {
        return this.displayRows(rows, null);
    }

    public Future<Boolean> displayRows(final Collection<? extends RowLike> rows, final IClosure<Future<Boolean>> after) {
        // The future gets its value only when done() calls transformChecked with the finished
        // worker. Its value is true only if every row was found and every element had a list to
        // show.
        final TransformerFuture<SwingWorker<List<RowLike>, Object>, Boolean, Exception> res = new TransformerFuture<SwingWorker<List<RowLike>, Object>, Boolean, Exception>(
                new ITransformerExn<SwingWorker<List<RowLike>, Object>, Boolean, Exception>() {
                    @Override
                    public Boolean transformChecked(SwingWorker<List<RowLike>, Object> sw) throws Exception {
                        boolean res = true;
                        // Group the rows by table
                        final SetMap<SQLElement, Number> map = new SetMap<SQLElement, Number>();
                        // sw.get() returns the list built in doInBackground; if fetching threw,
                        // get() throws and the exception reaches the catch in done().
                        for (final RowLike displayableRow : sw.get()) {
                            // A null entry is a row that fetchMainRow did not return in UNARCHIVED
                            // mode. It makes the result false, but the other rows are still shown.
                            if (displayableRow != null)
                                map.add(ElementActions.this.getDir().getElement(displayableRow.getTable()), displayableRow.getRequiredID());
                            else
                                res = false;
                        }
                        // Display each table
                        for (final Map.Entry<SQLElement, Set<Number>> e : map.entrySet()) {
                            // The &= keeps going after a failure. For example, with rows from
                            // elements A and B where only A has a list frame, A's list is shown
                            // and the result is false.
                            res &= ElementActions.this.displayList(e.getKey(), e.getValue());
                        }
                        return res;
                    }
                });
        // Fetch the rows in the background
        new SwingWorker<List<RowLike>, Object>() {
            @Override
            protected List<RowLike> doInBackground() throws Exception {
                // Entries stay in the order of the input rows, one per row, nulls included.
                final List<RowLike> res = new ArrayList<RowLike>();
                for (final RowLike r : rows) {
                    // Each row looks up its own element, so one call can mix rows from several
                    // tables.
                    final SQLElement elem = ElementActions.this.getDir().getElement(r.getTable());
                    // archived rows are ignored
                    final RowLike displayableRow = elem.fetchMainRow(r, SQLSelect.ArchiveMode.UNARCHIVED);
                    // null rows are kept, they are reported as failures
                    res.add(displayableRow);
                }
                return res;
            }

            @Override
            protected void done() {
                try {
                    // done() runs on the Swing event thread, so the list selection and window
                    // display in transformChecked happen there.
                    res.transformChecked(this);
                } catch (Exception e) {
                    Log.get().log(Level.WARNING, "couldn't displayRows()", e);
                }
                // The after callback runs even when the transform failed, and it gets the same
                // future that displayRows returned.
                if (after != null)
                    after.executeChecked(res);
            }
        }.execute();
        // This returns at once, before the background fetch has finished.
        return res;
    }

    public boolean displayListWithRows(final SQLElement elem, final Collection<? extends RowLike> selection) {
        final List<Integer> ids;
        // A null selection becomes null ids, which shows the list without changing its selection.
        if (selection != null) {
            ids = new ArrayList<Integer>(selection.size());
            for (final RowLike r : selection) {
                elem.check(r);
                // elem.check is called on each row before its required ID is narrowed to an int
                // with intValue.
                ids.add(r.getRequiredID().intValue());
            }
        } else {
            ids = null;
        }
        return this.displayList(elem, ids);
    }

    public boolean displayList(SQLElement elem) {
        // A null ID collection means the list's current selection is left unchanged.
        return this.displayList(elem, null);
    }

    public boolean displayList(SQLElement elem, int id) {
        // The int is boxed into a one-element collection.
        return this.displayList(elem, Collections.singleton(id));
    }

    public boolean displayList(SQLElement elem, Collection<? extends Number> ids) {
        final IListPanel listPanel = this.getListPanel(elem);
        // Nothing is shown when no registered action for this element has an IListFrame.
        if (listPanel == null)
            return false;

        // The selection is applied before the window is brought up.
        if (ids != null)
            listPanel.getListe().selectIDs(ids);

        // The window shown is the one that contains the list component, found through its
        // ancestors.
        FrameUtil.show(SwingUtilities.getWindowAncestor(listPanel.getListe()));
        return true;
    }

    public SQLComponent getCreateCompIfCached(String tableName) {
        // The creation component comes from the first action whose cached frame is an EditFrame.
        for (final AbstractSQLMenuItemAction<?> a : this.getActions(tableName)) {
            final JFrame cachedFrame = a.getFrameIfCached();
            if (cachedFrame instanceof EditFrame)
                return ((EditFrame) cachedFrame).getPanel().getSQLComponent();
        }
        return null;
    }

    /**
     * Unlike the creation component, the add component comes from a cached IListFrame's panel.
     */
    public SQLComponent getAddCompIfCached(String tableName) {
        for (final AbstractSQLMenuItemAction<?> a : this.getActions(tableName)) {
            final JFrame cachedFrame = a.getFrameIfCached();
            if (cachedFrame instanceof IListFrame)
                return ((IListFrame) cachedFrame).getPanel().getAddComp();
        }
        return null;
    }

    /**
     * Same lookup as getAddCompIfCached, but it returns the list panel's modification component.
     */
    public SQLComponent getModifCompIfCached(String tableName) {
        for (final AbstractSQLMenuItemAction<?> a : this.getActions(tableName)) {
            final JFrame cachedFrame = a.getFrameIfCached();
            if (cachedFrame instanceof IListFrame)
                return ((IListFrame) cachedFrame).getPanel().getModifComp();
        }
        return null;
    }
}
