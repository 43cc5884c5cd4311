/*
 * Holds the state needed to modify one element's rows: the owning UI component, the UI tasks to
 * run before and after, and a tree of child contexts keyed by element link. A context is built on
 * its own, then attached under a parent with putChild, which sets the child's parent once and by
 * default links the rows. copy rebuilds a whole root tree on one deep copy of the row graph, so
 * copied children share the cloned rows. putAllAbsent moves a UI component and cookies between
 * contexts without overwriting what is already set. The mutable fields are marked as guarded by
 * the instance lock.
 */
package org.dordanex.sql.ui.dmc;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.Work;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.ui.RunInfo;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.StringUtils;
import org.dordanex.utils.cc.Cookies;
import org.dordanex.utils.cc.IExnClosure;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.UIContext;
import org.dalvivia.lightui.swing.SwingUIContext;

/**
 * Une collection d'éléments devant être modifiés et l'ordre à respecter.
 */
@ThreadSafe
public final class DataModificationContext extends DataModificationContextBase {
    public interface ExnClosure extends IExnClosure<Action<?>, Exception> {

    }

    /**
     * Work whose revert does nothing, so subclasses only implement the forward step.
     */
    public static abstract class AbstractWork implements Work<Action<?>> {
        @Override
        public void revert(Action<?> ctxt) throws Exception {
        }
    }

    /**
     * These strings are used as keys, and the text also describes the setting; HEADLESS is put to
     * false whenever a non-null UI component is set.
     */
    public static final String ASSUME_YES_TO_PROMPTS = "assume yes to all prompts to run non-interactively";
    public static final String HEADLESS = "don't invoke runnables in the EDT";
    public static final String FORCE_DB_CHECK_BEFORE_TRANSACTION = "force DB check before the start of the transaction";
    public static final String UNIQUE_FIELD_NAME = "field name for UniqueRow";
    public static final String UNIQUE_FIELD_VALUE = "field value for UniqueRow";
    public static final String UNIQUE_RESULT = "result of UniqueRow.getRow()";

    /**
     * Boolean.getBoolean reads the property once at class initialization, so setting it later has
     * no effect on OUTSIDE_TX_LOCK.
     */
    public static final String LOCK_OUTSIDE_TX_PROPNAME = "sql.element.lock-outside-tx";
    /**
     * Lock strength of SQLSelects run outside a transaction : SHARE if the
     * {@link #LOCK_OUTSIDE_TX_PROPNAME} system property is true, NONE otherwise.
     */
    static final SQLSelect.LockStrength OUTSIDE_TX_LOCK = Boolean.getBoolean(LOCK_OUTSIDE_TX_PROPNAME) ? SQLSelect.LockStrength.SHARE : SQLSelect.LockStrength.NONE;

    static int MIN_VISIBLE;
    // from the "dialog.minVisible" property, else 50 in an X2Go Xfce session, else 0
    static {
        final String minVisibleProp = System.getProperty("dialog.minVisible");
        if (!StringUtils.isEmpty(minVisibleProp)) {
            // A property that is not an integer throws NumberFormatException here, which fails
            // class initialization.
            MIN_VISIBLE = Integer.parseInt(minVisibleProp);
        } else {
            int minOnScreen = 0;
            if (!StringUtils.isEmpty(System.getenv("X2GO_SESSION"))) {
                final String xsessionExec = System.getenv("XSESSION_EXEC");
                // The prefix match ignores case: XSESSION_EXEC set to "XFCE4-session" lowercases
                // to "xfce4-session", which matches, giving 50.
                if (xsessionExec != null && xsessionExec.toLowerCase().startsWith("xfce"))
                    minOnScreen = 50;
            }
            MIN_VISIBLE = minOnScreen;
        }
    }

    @GuardedBy("this")
    private Component comp;
    @GuardedBy("this")
    private LightUIElement lightUIComp;
    @GuardedBy("this")
    private UIContext uiCtxt;
    /**
     * A non-join link maps to at most one child, while a join link may map to several; putChild
     * enforces this.
     */
    @GuardedBy("this")
    private final ListMap<SQLElementLink, DataModificationContext> children;
    /**
     * Set at most once, by setParent, and never cleared afterwards.
     */
    @GuardedBy("this")
    private DataModificationContext parent;
    /**
     * LinkedHashMaps keep tasks in insertion order; putting an existing key replaces the task but
     * keeps its original position.
     */
    @GuardedBy("this")
    private final Map<Long, AbstractUITask.UITask> edtBefore, edtAfter;

    /**
     * A new context has no parent, no children and no UI component.
     */
    public DataModificationContext(SQLElement element, SQLRowValues vals) {
        super(element, vals);
        this.children = new ListMap<SQLElementLink, DataModificationContext>();
        this.parent = null;
        this.edtBefore = new LinkedHashMap<Long, AbstractUITask.UITask>();
        this.edtAfter = new LinkedHashMap<Long, AbstractUITask.UITask>(4);
    }

    /**
     * The copy shares the source's UI references but starts with no parent and no children;
     * copy(Map) adds the copied children afterwards.
     */
    protected DataModificationContext(DataModificationContext source, final Map<SQLRowValues, SQLRowValues> copyMap) {
        super(source, copyMap);
        this.comp = source.comp;
        this.lightUIComp = source.lightUIComp;
        this.uiCtxt = source.uiCtxt;
        // children
        this.children = new ListMap<SQLElementLink, DataModificationContext>();
        this.parent = null;
        // The copy keeps the task entries in LinkedHashMaps, like the constructor, so insertion
        // order is carried over.
        this.edtBefore = new LinkedHashMap<Long, AbstractUITask.UITask>(source.edtBefore);
        this.edtAfter = new LinkedHashMap<Long, AbstractUITask.UITask>(source.edtAfter);
    }

    /**
     * Returns a deep copy of ourselves. I.e. recursively create copies of children without altering
     * the hierarchy.
     * 
     * @return the copy.
     */
    public final synchronized DataModificationContext copy() {
        // Only a root may be copied; children are copied as part of their root, which gives each
        // copy its new parent.
        if (getParent() != null)
            throw new IllegalArgumentException("Cannot copy context already linked to parent : " + getParent());

        // first copy the whole graph, the children will reuse the clones
        final Map<SQLRowValues, SQLRowValues> copyMap = getUserValues().getGraph().deepCopy(false);
        return copy(copyMap);
    }

    private final synchronized DataModificationContext copy(final Map<SQLRowValues, SQLRowValues> copyMap) {
        final DataModificationContext res = new DataModificationContext(this, copyMap);
        for (final Map.Entry<SQLElementLink, List<DataModificationContext>> e : this.getChildren().entrySet()) {
            final SQLElementLink link = e.getKey();
            for (final DataModificationContext childCtxt : e.getValue()) {
                // linkRows is false because the copied graph already holds the row structure; only
                // the parent pointer and the children entry are set.
                res.putChild(link, childCtxt.copy(copyMap), false);
            }
        }
        return res;
    }

    /**
     * Gets a fresh context from the element, then fills in this context's UI component and cookies
     * without overwriting any already present.
     */
    protected final DataModificationContext createCommonContext() {
        final DataModificationContext res = getElement().createContext(null);
        res.putAllAbsent(this);
        return res;
    }

    protected final DataModificationContext self() {
        return this;
    }

    /**
     * Sets the parent component for this context. If the component isn't <code>null</code>, then
     * {@link #HEADLESS} is set to <code>false</code>.
     * 
     * @param uiComp the parent component.
     */
    public final void setUIComp(final Object uiComp) {
        // Anything that is not a LightUIElement is cast to Component: null clears the Swing
        // component, and any other type throws ClassCastException.
        if (uiComp instanceof LightUIElement)
            this.setLightUIComp((LightUIElement) uiComp);
        else
            this.setComp((Component) uiComp);
    }

    public final synchronized void setComp(final Component comp) {
        this.comp = comp;
        if (comp != null)
            this.put(HEADLESS, Boolean.FALSE);
        // Setting one kind of component clears the other, and the UI context is derived from it;
        // passing null does not put HEADLESS back to true.
        this.uiCtxt = comp == null ? null : new SwingUIContext(comp);
        this.lightUIComp = null;
    }

    @Override
    public final synchronized Component getComp() {
        return this.comp;
    }

    public final synchronized void setLightUIComp(final LightUIElement comp) {
        this.lightUIComp = comp;
        if (comp != null)
            this.put(HEADLESS, Boolean.FALSE);
        this.uiCtxt = comp == null ? null : comp.getContext();
        this.comp = null;
    }

    @Override
    public final synchronized LightUIElement getLightUIComp() {
        return this.lightUIComp;
    }

    @Override
    public final synchronized UIContext getUIContext() {
        return this.uiCtxt;
    }

    /**
     * The source's components are read under the source's lock, and that lock is released before
     * this one is taken, so the two locks are not nested here.
     */
    public final void putAllAbsent(final DataModificationContext source) {
        final Component srcComp;
        final LightUIElement sourceLUI;
        synchronized (source) {
            srcComp = source.getComp();
            sourceLUI = source.getLightUIComp();
        }
        synchronized (this) {
            // Only one kind is adopted: if this has no Swing component and the source has one, it
            // is used; otherwise a light UI element is adopted only if this lacks one.
            if (this.getComp() == null && srcComp != null)
                this.setComp(srcComp);
            else if (this.getLightUIComp() == null && sourceLUI != null)
                this.setLightUIComp(sourceLUI);
            // With KEEP, a cookie already present in this context wins over the source's value.
            this.getCookies().putAll(source.getCookies(), Cookies.ExistingEntry.KEEP);
        }
    }

    public final SQLRowValues putChild(final SQLElementLink ownedLink, final DataModificationContext childCtxt) {
        return putChild(ownedLink, childCtxt, true);
    }

    /**
     * Steps run in order: the parent is set (IllegalStateException if the child already has one),
     * the rows are linked, and then the link is checked for duplicates and recorded; a null child
     * records nothing.
     */
    private final SQLRowValues putChild(final SQLElementLink ownedLink, final DataModificationContext childCtxt, final boolean linkRows) {
        if (childCtxt != null)
            childCtxt.setParent(this);
        final SQLRowValues res;
        if (linkRows)
            res = this.linkRows(ownedLink, childCtxt);
        else
            res = null;

        // A child that has user values must share this context's row graph.
        assert childCtxt == null || !childCtxt.hasUserValues() || getUserValues().getGraph() == childCtxt.getUserValues().getGraph();
        // joins may have multiple children
        final boolean isJoin = ownedLink.isJoin();
        synchronized (this) {
            // A non-join link added twice throws; a join link accepts several children; a null
            // child on a non-join link that is already present also throws.
            if ((!isJoin || childCtxt == null) && children.containsKey(ownedLink))
                throw new IllegalArgumentException("Link already added : " + children.get(ownedLink));
            if (childCtxt != null)
                children.add(ownedLink, childCtxt);
        }

        return res;
    }

    private synchronized DataModificationContext setParent(final DataModificationContext ctxt) {
        final DataModificationContext oldVal = this.parent;
        if (oldVal != null)
            throw new IllegalStateException("Cannot detach()");
        this.parent = ctxt;
        return oldVal;
    }

    /**
     * Returns the live map, not a snapshot, so callers iterating it without the lock may see later
     * additions.
     */
    public final synchronized ListMap<SQLElementLink, DataModificationContext> getChildren() {
        return this.children;
    }

    public final synchronized DataModificationContext getChild(final SQLElementLink l) {
        // Joins are rejected because they may map to several children, and a single result could
        // not be chosen.
        if (l.isJoin())
            throw new IllegalArgumentException("Joins may have multiple children : " + l);
        return CollectionUtils.getSole(getChildren().get(l), true);
    }

    public final synchronized DataModificationContext getParent() {
        return this.parent;
    }

    @Override
    protected void _addUI(Long key, IExnClosure<? super Action<?>, ? extends Exception> cl, boolean before, RunInfo runInfo) {
        (before ? edtBefore : edtAfter).put(key, new AbstractUITask.UITask(cl, runInfo));
    }

    /**
     * The chosen map is read while this context's lock is held, so no synchronized method of this
     * context can change it during the copy.
     */
    final synchronized Map<Long, AbstractUITask.UITaskExec> toUITaskExec(final Action<?> a, final boolean before) {
        return DataModificationContextExec.copy(a, before ? this.edtBefore : this.edtAfter);
    }
}
