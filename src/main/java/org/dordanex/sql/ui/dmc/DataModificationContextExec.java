/*
 * A per-action copy of a data modification context. The constructor copies the base state from a
 * source context while holding the source's lock, then keeps the source's UI component, light UI
 * element and UI context. It also turns the source's before and after UI tasks into executable
 * tasks bound to the given action. Tasks added later through _addUI go into the same two maps
 * under IDs from the base class, and callers fetch them by key or as ordered lists. Parent and
 * root contexts are found by walking the action's parent chain.
 */
package org.dordanex.sql.ui.dmc;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.ui.RunInfo;
import org.dordanex.utils.cc.ClosureFuture;
import org.dordanex.utils.cc.IExnClosure;
import org.dordanex.utils.concurrent.CompletableRunnableFuture;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.UIContext;

public final class DataModificationContextExec extends DataModificationContextBase {

    private final Component comp;
    private final LightUIElement lightUIComp;
    private final UIContext uiCtxt;
    private final Action<?> action;
    // UI tasks bound to the action
    @GuardedBy("this")
    private final Map<Long, AbstractUITask.UITaskExec> edtBefore, edtAfter;

    /**
     * The LinkedHashMap keeps insertion order, so tasks are later listed in the order they were
     * added; capacity equal to the source size with load factor 1.0 sizes it for exactly those
     * entries.
     */
    static Map<Long, AbstractUITask.UITaskExec> copy(final Action<?> action, Map<Long, AbstractUITask.UITask> source) {
        final Map<Long, AbstractUITask.UITaskExec> res = new LinkedHashMap<>(source.size(), 1.0f);
        for (final Map.Entry<Long, AbstractUITask.UITask> e : source.entrySet()) {
            putEDT(action, res, e.getKey(), e.getValue().getClosure(), e.getValue().getRunInfo());
        }
        return res;
    }

    private static ClosureFuture<Action<?>, Exception> putEDT(final Action<?> action, final Map<Long, AbstractUITask.UITaskExec> map, Long key,
            final IExnClosure<? super Action<?>, ? extends Exception> cl, RunInfo runInfo) {
        final ClosureFuture<Action<?>, Exception> res = new ClosureFuture<Action<?>, Exception>(cl);
        // The stored task wraps a runnable future that calls cl with the bound action; an existing
        // entry with the same key is replaced.
        map.put(key, new AbstractUITask.UITaskExec(CompletableRunnableFuture.createFromExceptionRunnable(() -> cl.executeChecked(action)), runInfo));
        return res;
    }

    DataModificationContextExec(final DataModificationContext source, final Action<?> action, final Map<SQLRowValues, SQLRowValues> copyMap) {
        super(source, copyMap);
        // The caller must hold the source's lock, so the base-class copy and the UI task copies
        // below come from one consistent state of the source.
        assert Thread.holdsLock(source) : "Super copy and this copy are not atomic";
        this.comp = source.getComp();
        this.lightUIComp = source.getLightUIComp();
        this.uiCtxt = source.getUIContext();
        this.action = action;
        this.edtBefore = source.toUITaskExec(action, true);
        this.edtAfter = source.toUITaskExec(action, false);
    }

    protected final Action<?> getAction() {
        return this.action;
    }

    public final DataModificationContextExec getParent() {
        final Action<?> parentAction = this.getAction().getParent();
        return parentAction == null ? null : parentAction.getContext();
    }

    public final DataModificationContextExec getRoot() {
        // Each pass moves one level up and remembers the last non-null context; with a parent P
        // whose own parent is null, res becomes P, and a context without a parent returns itself.
        DataModificationContextExec current = this, res = this;
        while ((current = current.getParent()) != null)
            res = current;
        return res;
    }

    @Override
    final public Component getComp() {
        return this.comp;
    }

    @Override
    public LightUIElement getLightUIComp() {
        return this.lightUIComp;
    }

    @Override
    final public UIContext getUIContext() {
        return this.uiCtxt;
    }

    @Override
    protected void checkAddRunnable(final Action.Progress p) throws IllegalStateException {
        super.checkAddRunnable(p);
        // Asks the action to check that it has not yet reached progress p, so adders reject a
        // runnable once its stage has begun.
        this.getAction().checkBefore(p, " cannot add runnable");
    }

    synchronized final AbstractUITask.UITaskExec getUIBeforeTask(final Object key) {
        return this.edtBefore.get(key);
    }

    @SuppressWarnings("unchecked")
    public final CompletableRunnableFuture<Void> getEDTBefore(Object key) {
        // An unknown key makes the lookup return null, so this throws a NullPointerException.
        return (CompletableRunnableFuture<Void>) this.getUIBeforeTask(key).getClosure();
    }

    final synchronized List<AbstractUITask.UITaskExec> getUIBefore() {
        return new ArrayList<>(this.edtBefore.values());
    }

    @Override
    protected void _addUI(final Long key, final IExnClosure<? super Action<?>, ? extends Exception> cl, final boolean before, final RunInfo runInfo) {
        // Only called from the base class's synchronized adders, so this context's lock already
        // guards the map mutation.
        putEDT(this.getAction(), before ? this.edtBefore : this.edtAfter, key, cl, runInfo);
    }

    synchronized final AbstractUITask.UITaskExec getUIAfterTask(Object key) {
        return this.edtAfter.get(key);
    }

    @SuppressWarnings("unchecked")
    public final CompletableRunnableFuture<Void> getEDTAfter(Object key) {
        return (CompletableRunnableFuture<Void>) this.getUIAfterTask(key).getClosure();
    }

    final synchronized List<AbstractUITask.UITaskExec> getUIAfter() {
        // Returns a copy so callers can iterate without holding this context's lock.
        return new ArrayList<>(this.edtAfter.values());
    }

}
