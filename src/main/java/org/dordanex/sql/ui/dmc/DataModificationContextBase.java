package org.dordanex.sql.ui.dmc;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.Work;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.sql.model.graph.Step;
import org.dordanex.sql.ui.RunInfo;
import org.dordanex.sql.utils.AbstractUniqueRow;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionHandler;
import org.dordanex.utils.cc.Cookies;
import org.dordanex.utils.cc.CookiesItem;
import org.dordanex.utils.cc.IExnClosure;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.UIContext;

@ThreadSafe
public abstract class DataModificationContextBase {

    /**
     * Static, so IDs are unique across every context in the JVM. The first one handed out is 1.
     */
    private static final AtomicLong EDT_ID = new AtomicLong();

    private static final long getNextEDT_ID() {
        return EDT_ID.incrementAndGet();
    }

    public static abstract class SubclassActionExceptionHandler<X extends Exception> implements ActionExceptionHandler {

        /**
         * Create a handler for exceptions of type {@code X}.
         * 
         * @param <X> type of exceptions to handle.
         * @param clazz class of exceptions to handle.
         * @param handler handle the exception of type {@code X}.
         * @return a handler that will try to cast exceptions to {@code X} or their
         *         <code>{@link Throwable#getCause() cause}</code>, and let other exceptions be
         *         handled by other handlers.
         */
        public static <X extends Exception> ActionExceptionHandler create(final Class<X> clazz, final GenericActionExceptionHandler<X> handler) {
            return new SubclassActionExceptionHandler<X>(clazz) {
                @Override
                protected Exception handleCastedException(Action<?> action, X exn) {
                    return handler.handleException(action, exn);
                }
            };
        }

        private final Class<X> clazz;

        public SubclassActionExceptionHandler(final Class<X> clazz) {
            super();
            this.clazz = clazz;
        }

        /**
         * {@inheritDoc} If the passed exception is one of type {@link #clazz X} or has a cause of
         * it, pass it to {@link #handleCastedException(Action, Exception)}. Otherwise, return it.
         * 
         * @param action current action.
         * @param exn the exception to handle.
         * @return the result of {@link #handleCastedException(Action, Exception)} or {@code exn}.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Exception handleException(Action<?> action, Exception exn) {
            final X casted;
            if (this.clazz.isInstance(exn)) {
                casted = (X) this.clazz.cast(exn);
            } else if (this.clazz.isInstance(exn.getCause())) {
                casted = (X) this.clazz.cast(exn.getCause());
            } else {
                return exn;
            }
            return this.handleCastedException(action, casted);
        }

        protected abstract Exception handleCastedException(Action<?> action, X exn);
    }

    @FunctionalInterface
    public static interface GenericActionExceptionHandler<X extends Exception> {
        /**
         * Handle the exception of type {@code X}.
         * 
         * @param action current action.
         * @param exn the exception to handle.
         * @return the result of handling {@code exn}.
         */
        public Exception handleException(final Action<?> action, final X exn);
    }

    public static interface ExecutionExceptionHandler {
        /**
         * Handle an exception thrown during the execution of an action.
         * 
         * @param action the current action.
         * @param throwable the exception to handle.
         * @return <code>true</code> if the exception was handled.
         */
        public boolean handle(Action<?> action, Throwable throwable);
    }

    public static final class ExceptionHandlerCombiner implements ActionExceptionHandler {

        private final List<ActionExceptionHandler> handlers;

        public ExceptionHandlerCombiner(final ActionExceptionHandler... handlers) {
            this(Arrays.asList(handlers));
        }

        public ExceptionHandlerCombiner(final List<ActionExceptionHandler> handlers) {
            super();
            // Immutable, so newWith must copy, and a combiner can be shared by contexts copied
            // from each other.
            this.handlers = CollectionUtils.toImmutableList(handlers);
        }

        public final ExceptionHandlerCombiner newWith(final ActionExceptionHandler h) {
            final List<ActionExceptionHandler> handlers = new ArrayList<>(this.handlers);
            handlers.add(h);
            return new ExceptionHandlerCombiner(handlers);
        }

        @Override
        public Exception handleException(Action<?> action, Exception exn) {
            for (final ActionExceptionHandler h : this.handlers) {
                final Exception res = h.handleException(action, exn);
                // A handler declines by returning the very same exception instance, compared by
                // identity. Any other result, even null or a wrapped copy, ends the loop and is
                // the combined result, so later handlers never see it.
                if (res != exn) {
                    return res;
                }
            }
            return exn;
        }

    }

    // just a name to identify the handlers
    public static interface ActionExceptionHandler extends GenericActionExceptionHandler<Exception> {
    }

    /**
     * Reports every throwable as handled.
     */
    public static final ExecutionExceptionHandler SWALLOW_EXN = (action, throwable) -> true;

    private final SQLElement element;
    private final SQLRowValues values;
    @GuardedBy("this")
    private final List<IExnClosure<? super Action<?>, ?>> initBeforeChildren, initAfterChildren, checkDBForEDT;
    @GuardedBy("this")
    private final List<Work<? super Action<?>>> txStart, runBefore, runAfter;
    @GuardedBy("this")
    private ActionExceptionHandler modifDBHandler;
    @GuardedBy("this")
    private List<ExecutionExceptionHandler> execHandlers;
    @GuardedBy("this")
    private Thread.UncaughtExceptionHandler afterTxHandler;
    private final Cookies cookies;

    protected DataModificationContextBase(final SQLElement element, final SQLRowValues vals) {
        super();
        this.element = element;
        // vals may be null for a context without user values. Otherwise its table must be the
        // element's own table instance.
        if (vals != null && vals.getTable() != this.getElement().getTable())
            throw new IllegalArgumentException("Row not from " + this.getElement());
        this.values = vals;
        this.initBeforeChildren = new ArrayList<>();
        this.initAfterChildren = new ArrayList<>();
        this.checkDBForEDT = new ArrayList<>();
        this.txStart = new ArrayList<>();
        this.runBefore = new ArrayList<>();
        this.runAfter = new ArrayList<>();
        this.modifDBHandler = null;
        this.execHandlers = new ArrayList<>();
        this.afterTxHandler = null;
        this.cookies = new Cookies(4);
    }

    protected DataModificationContextBase(final DataModificationContextBase source, final Map<SQLRowValues, SQLRowValues> copyMap) {
        super();
        this.element = source.getElement();
        // The whole copy happens under the source's lock, so every list, handler and cookie comes
        // from one consistent state. The lock is reentrant, so a caller that already holds it, as
        // the exec context requires, is fine.
        synchronized (source) {
            // When the source has user values, copyMap must map them to their copy. A missing
            // entry gives null here and trips the assertion below.
            this.values =(source.hasUserValues() ? copyMap.get(source.getUserValues()) : null);
            assert source.hasUserValues() == this.hasUserValues();
            this.initBeforeChildren = new ArrayList<>(source.initBeforeChildren);
            this.initAfterChildren = new ArrayList<>(source.initAfterChildren);
            this.checkDBForEDT = new ArrayList<>(source.checkDBForEDT);
            this.txStart = new ArrayList<>(source.txStart);
            this.runBefore = new ArrayList<>(source.runBefore);
            this.runAfter = new ArrayList<>(source.runAfter);
            // modifDBHandler is immutable
            this.modifDBHandler = source.modifDBHandler;
            this.execHandlers = new ArrayList<>(source.execHandlers);
            // afterTxHandler is immutable
            this.afterTxHandler = source.afterTxHandler;
            this.cookies = new Cookies(source.cookies);
        }
    }

    public final SQLElement getElement() {
        return this.element;
    }

    public abstract Component getComp();

    public abstract LightUIElement getLightUIComp();

    public final Object getUIComp() {
        final LightUIElement lightUIComp = this.getLightUIComp();
        // When both components are set, the light UI one wins.
        return lightUIComp != null ? lightUIComp : this.getComp();
    }

    public abstract UIContext getUIContext();

    /**
     * Handle the throwable and display it to the user.
     * 
     * @param msg a custom message (can be <code>null</code>).
     * @param t the error.
     * @see #getUIComp()
     */
    public final void handleException(final String msg, final Throwable t) {
        ExceptionHandler.handle(getUIComp(), msg, t);
    }

    /**
     * Display a warning to the user.
     * 
     * @param txt the message text.
     * @param title a title.
     * @see #getUIComp()
     */
    public final void showWarning(String txt, String title) {
        this.showMessage(txt, title, UIContext.MessageType.WARNING);
    }

    /**
     * Display a message to the user.
     * 
     * @param txt the message text.
     * @param title a title.
     * @param type the type of the message.
     * @see #getUIComp()
     */
    public final void showMessage(String txt, String title, UIContext.MessageType type) {
        final LightUIElement lightUIComp = this.getLightUIComp();
        final UIContext uiContext = this.getUIContext();
        uiContext.showMessage(lightUIComp, txt, title, type);
    }

    public final SQLRowValues getUserValues() {
        if (this.values == null)
            throw new IllegalStateException("No values");
        return this.values;
    }

    public final boolean hasUserValues() {
        return this.values != null;
    }

    /**
     * Stage guard called by every add method with the progress stage its runnable belongs to:
     * STARTED for init, DB_IN_TX_CHECK_DONE for before-works, TRANSACTION_DONE for after-UI. The
     * base accepts at any time. Subclasses throw IllegalStateException once that stage is reached.
     */
    protected void checkAddRunnable(final Action.Progress p) throws IllegalStateException {
        // do nothing
    }

    /**
     * Add a runnable executed after all children updates are done, same as
     * <code>{@link #addInitExec(IExnClosure, boolean) addInitExec}(cl, false)</code>.
     * 
     * @param cl the runnable.
     */
    final synchronized public void addInitExec(final IExnClosure<? super Action<?>, ?> cl) {
        this.addInitExec(cl, false);
    }

    /**
     * Add a runnable executed before or after all children updates are done.
     * 
     * @param cl the runnable.
     * @param beforeChildren <code>true</code> to execute it before.
     */
    final synchronized public void addInitExec(final IExnClosure<? super Action<?>, ?> cl, boolean beforeChildren) {
        this.checkAddRunnable(Action.Progress.STARTED);
        this.getInit(beforeChildren).add(cl);
    }

    private final List<IExnClosure<? super Action<?>, ?>> getInit(boolean beforeChildren) {
        return beforeChildren ? this.initBeforeChildren : this.initAfterChildren;
    }

    final synchronized List<IExnClosure<? super Action<?>, ?>> getInitExec(boolean beforeChildren) {
        // Returns a snapshot so callers can iterate without holding this lock while runnables are
        // still being added.
        return new ArrayList<>(this.getInit(beforeChildren));
    }

    /**
     * Add a check that will be executed after all init but before the transaction.
     * 
     * @param cl the check.
     */
    final synchronized public void addCheckDBForEDT(final IExnClosure<? super Action<?>, ?> cl) {
        this.checkAddRunnable(Action.Progress.INIT_DONE);
        this.checkDBForEDT.add(cl);
    }

    final synchronized List<IExnClosure<? super Action<?>, ?>> getCheckDBForEDT() {
        return new ArrayList<>(this.checkDBForEDT);
    }

    /**
     * ifHeadless becomes a before-work that runs only in a headless action. inEDT is always
     * registered for the EDT, whatever the UI kind.
     */
    public final Object addEDTBefore(IExnClosure<? super Action<?>, ?> inEDT, IExnClosure<? super Action<?>, ?> ifHeadless) {
        if (ifHeadless != null)
            this.addBeforeIfHeadless(ifHeadless);
        return this.addEDTBefore(inEDT);
    }

    protected abstract void _addUI(Long key, IExnClosure<? super Action<?>, ? extends Exception> cl, boolean before, final RunInfo runInfo);

    /**
     * Add a runnable to be executed in the EDT (with {@link RunInfo#EDT_LATER}) before the
     * transaction so that the user can enter additional information.
     * 
     * @param cl the runnable.
     * @return the ID of this runnable, you can use this to identify it later.
     * @throws IllegalStateException if it is too late to add it.
     */
    synchronized public final Object addEDTBefore(final IExnClosure<? super Action<?>, ? extends Exception> cl) throws IllegalStateException {
        return this.addUIBefore(cl, true);
    }

    /**
     * Add a UI runnable to be executed before the transaction so that the user can enter additional
     * information. Whether it is invoked in the EDT is determined by the kind of UI component.
     * 
     * @param cl the runnable.
     * @return the ID of this runnable, you can use this to identify it later; <code>null</code> if
     *         explicitly headless.
     * @throws IllegalStateException if it is too late to add it or if there's no UI.
     */
    public final Object addUIBefore(IExnClosure<? super Action<?>, ? extends Exception> cl) throws IllegalStateException {
        // Returns before any stage check or ID allocation, so nothing is registered and no ID is
        // consumed.
        if (this.isExplicitlyHeadless())
            return null;
        return this.addUIBefore(cl, this.isSwing());
    }

    /**
     * Add a runnable to be executed before the transaction so that the user can enter additional
     * information.
     * 
     * @param cl the runnable.
     * @param swing <code>true</code> if the runnable must be invoked in the EDT.
     * @return the ID of this runnable, you can use this to identify it later.
     * @throws IllegalStateException if it is too late to add it.
     */
    synchronized public final Object addUIBefore(final IExnClosure<? super Action<?>, ? extends Exception> cl, boolean swing) throws IllegalStateException {
        this.checkAddRunnable(Action.Progress.DB_CHECK_DONE);
        // The ID is taken only after the stage check passes, so a rejected add consumes none.
        final Long res = getNextEDT_ID();
        this._addUI(res, cl, true, swing ? RunInfo.EDT_LATER : RunInfo.SYNCHRONOUS);
        return res;
    }

    /**
     * Add a runnable executed with the works added by {@link #addBefore(Work)}, but only if the
     * action is headless.
     * 
     * @param r only executed in headless contexts.
     */
    public final void addBeforeIfHeadless(final IExnClosure<? super Action<?>, ?> r) {
        this.addBefore(new Work<Action<?>>() {
            @Override
            public void work(final Action<?> ctxt) throws Exception {
                // Headlessness is read from the running action at execution time, not when the
                // work is added.
                if (ctxt.isHeadless())
                    r.executeChecked(ctxt);
            }

            @Override
            public void revert(final Action<?> ctxt) throws Exception {
            }
        });
    }

    /**
     * Add a runnable, same as {@link #addBefore(Work)} with {@link #closureToWork(IExnClosure)}.
     * 
     * @param r the runnable.
     */
    public final void addBefore(final IExnClosure<? super Action<?>, ?> r) {
        this.addBefore(closureToWork(r));
    }

    public static Work<Action<?>> closureToWork(final IExnClosure<? super Action<?>, ?> r) {
        return new Work<Action<?>>() {
            @Override
            public void work(final Action<?> ctxt) throws Exception {
                r.executeChecked(ctxt);
            }

            @Override
            public void revert(final Action<?> ctxt) throws Exception {
            }
        };
    }

    /**
     * Add a runnable, same as {@link #addTransactionStart(Work)} with
     * {@link #closureToWork(IExnClosure)}.
     * 
     * @param r the runnable.
     */
    public final void addTransactionStart(final IExnClosure<? super Action<?>, ?> r) {
        this.addTransactionStart(closureToWork(r));
    }

    /**
     * Add a work to be executed at the start of the DB transaction.
     * 
     * @param r the work.
     */
    synchronized public final void addTransactionStart(final Work<? super Action<?>> r) {
        this.checkAddRunnable(Action.Progress.TRANSACTION_STARTED);
        this.txStart.add(r);
    }

    synchronized final List<Work<? super Action<?>>> getTransactionStart() {
        return new ArrayList<>(this.txStart);
    }

    /**
     * Add a work to be executed in the DB transaction before the rows are modified.
     * 
     * @param r the work.
     */
    synchronized public final void addBefore(final Work<? super Action<?>> r) {
        this.checkAddRunnable(Action.Progress.DB_IN_TX_CHECK_DONE);
        this.runBefore.add(r);
    }

    final synchronized List<Work<? super Action<?>>> getBefore() {
        return new ArrayList<>(this.runBefore);
    }

    /**
     * Set a handler to handle exceptions thrown while modifying the database. Calling this method
     * will replace any previously set handler.
     * 
     * @param execHandler handle the exception.
     * @see #appendModifyDBExceptionHandler(ActionExceptionHandler)
     */
    synchronized public final void setModifyDBExceptionHandler(final ActionExceptionHandler execHandler) {
        // Accepts null, which removes any handler, whereas append rejects null.
        this.modifDBHandler = execHandler;
    }

    /**
     * Add an handler to handle exceptions thrown while modifying the database. Any previous handler
     * associated with this context will be kept.
     * 
     * @param execHandler handle the exception.
     * @see #setModifyDBExceptionHandler(ActionExceptionHandler)
     */
    synchronized public final void appendModifyDBExceptionHandler(final ActionExceptionHandler execHandler) {
        Objects.requireNonNull(execHandler);
        // Handlers accumulate in call order, so earlier ones are tried first. Extending a combiner
        // yields a new instance, so a handler already obtained from getModifyDBExceptionHandler is
        // not altered.
        if (this.modifDBHandler == null) {
            this.modifDBHandler = execHandler;
        } else if (this.modifDBHandler instanceof ExceptionHandlerCombiner) {
            this.modifDBHandler = ((ExceptionHandlerCombiner) this.modifDBHandler).newWith(execHandler);
        } else {
            this.modifDBHandler = new ExceptionHandlerCombiner(this.modifDBHandler, execHandler);
        }
    }

    /**
     * Get the current handler.
     * 
     * @return the current handler or <code>null</code> if none.
     */
    synchronized public final ActionExceptionHandler getModifyDBExceptionHandler() {
        return this.modifDBHandler;
    }

    /**
     * Add a handler to handle throwables thrown during the execution of the action. This
     * {@link ExecutionExceptionHandler} will be inserted before the previously added handlers.
     * 
     * @param execHandler the handler, e.g. {@link #SWALLOW_EXN}.
     */
    synchronized public final void prependExecuteExceptionHandler(final ExecutionExceptionHandler execHandler) {
        // Inserted at index 0, so the most recently added handler is consulted first.
        this.execHandlers.add(0, execHandler);
    }

    /**
     * Appends to the caller's list without clearing it.
     */
    synchronized protected final void getExecuteExceptionHandlers(final List<ExecutionExceptionHandler> res) {
        res.addAll(this.execHandlers);
    }

    /**
     * Set a handler to handle exceptions thrown after the transaction.
     * 
     * @param afterTxHandler handle the exception.
     */
    synchronized public final void setAfterTransactionHandler(final Thread.UncaughtExceptionHandler afterTxHandler) {
        this.afterTxHandler = afterTxHandler;
    }

    synchronized public final Thread.UncaughtExceptionHandler getAfterTransactionHandler() {
        return this.afterTxHandler;
    }

    /**
     * Add a runnable, same as {@link #addAfter(Work)} with {@link #closureToWork(IExnClosure)}.
     * 
     * @param r the runnable.
     */
    final public void addAfter(final IExnClosure<? super Action<?>, ?> r) {
        this.addAfter(closureToWork(r));
    }

    /**
     * Add a work to be executed after the works added by {@link #addBefore(Work)}.
     * 
     * @param r the work.
     */
    synchronized public final void addAfter(final Work<? super Action<?>> r) {
        this.checkAddRunnable(Action.Progress.BEFORE_DONE);
        this.runAfter.add(r);
    }

    final synchronized List<Work<? super Action<?>>> getAfter() {
        return new ArrayList<>(this.runAfter);
    }

    /**
     * Add a runnable to be executed in the UI (with {@link RunInfo#EDT_LATER}).
     * 
     * @param cl runnable to execute after the transaction has been done.
     * @return the ID of this runnable, you can use this to identify it later.
     * @throws IllegalStateException if it is too late to add it.
     */
    synchronized public final Object addEDTAfter(IExnClosure<? super Action<?>, ? extends Exception> cl) throws IllegalStateException {
        // Always the EDT, with no headless or UI-kind check, unlike addUIAfter(cl).
        return this.addUIAfter(cl, RunInfo.EDT_LATER);
    }

    /**
     * Add a UI runnable to be executed after the transaction. Whether it is invoked in the EDT is
     * determined by the kind of UI component.
     * 
     * @param cl runnable to execute after the transaction has been done.
     * @return the ID of this runnable, you can use this to identify it later; <code>null</code> if
     *         explicitly headless.
     * @throws IllegalStateException if it is too late to add it or if there's no UI.
     */
    public final Object addUIAfter(IExnClosure<? super Action<?>, ? extends Exception> cl) throws IllegalStateException {
        if (this.isExplicitlyHeadless())
            return null;
        return this.addUIAfter(cl, this.isSwing());
    }

    /**
     * Fails when neither component is set. Light UI is preferred only in getUIComp; here exactly
     * one of the two is expected, per the assertion.
     */
    protected final boolean isSwing() {
        final boolean hasSwing = this.getComp() != null;
        final boolean hasLightUI = this.getLightUIComp() != null;
        if (!hasSwing && !hasLightUI)
            throw new IllegalStateException("No UI");
        assert hasSwing != hasLightUI : "enforced by setComp()";
        return hasSwing;
    }

    /**
     * Add a runnable to be executed after the transaction.
     * 
     * @param cl runnable to execute after the transaction has been done.
     * @param swing <code>true</code> if the runnable must be invoked in the EDT.
     * @return the ID of this runnable, you can use this to identify it later.
     * @throws IllegalStateException if it is too late to add it.
     */
    public final Object addUIAfter(IExnClosure<? super Action<?>, ? extends Exception> cl, boolean swing) throws IllegalStateException {
        return this.addUIAfter(cl, swing ? RunInfo.EDT_LATER : RunInfo.SYNCHRONOUS);
    }

    /**
     * Add a runnable to be executed after the transaction.
     * 
     * @param cl runnable to execute after the transaction has been done.
     * @param runInfo thread to invoke it in.
     * @return the ID of this runnable, you can use this to identify it later.
     * @throws IllegalStateException if it is too late to add it.
     */
    synchronized public final Object addUIAfter(IExnClosure<? super Action<?>, ? extends Exception> cl, RunInfo runInfo) throws IllegalStateException {
        this.checkAddRunnable(Action.Progress.TRANSACTION_DONE);
        final Long res = getNextEDT_ID();
        this._addUI(res, cl, false, runInfo);
        return res;
    }

    final SQLRowValues linkRows(final SQLElementLink ownedLink, final DataModificationContextBase childCtxt) {
        // The link must start at this element and, when a child context is given, end at its
        // element. Both checks compare elements by identity.
        if (ownedLink.getOwner() != this.getElement())
            throw new IllegalArgumentException("Link not from " + this.getElement() + " : " + ownedLink);
        if (childCtxt != null && ownedLink.getOwned() != childCtxt.getElement())
            throw new IllegalArgumentException("Link do not point to " + childCtxt + " : " + ownedLink);
        // a join goes through an intermediate row
        final boolean isJoin = ownedLink.isJoin();
        SQLRowValues res = null;
        if (childCtxt != null && childCtxt.hasUserValues()) {
            final SQLRowValues withFK = this.getUserValues().putRowValues(ownedLink.getPath().minusLast(), true);
            // The assertion ties the link kind to the row returned. For a non-join link it must be
            // the user values themselves. For a join it must be a separate intermediate row, the
            // one returned below.
            assert (isJoin ? 0 : 1) == (withFK == this.getUserValues() ? 1 : 0);
            withFK.put(ownedLink.getPath().getStep(-1), childCtxt.getUserValues());
            // return the intermediate row, if any
            if (withFK != this.getUserValues())
                res = withFK;
        } else {
            final Step firstStep = ownedLink.getPath().getStep(0);
            // Without child values the first step is emptied. The assertion demands that it holds
            // no rows yet, so with assertions on this never silently drops rows that are already
            // linked.
            assert this.getUserValues().followStep(firstStep, false).isEmpty() : "Removing rows";
            this.getUserValues().setEmpty(firstStep);
        }
        // Null unless child values were linked through a join, in which case it is the
        // intermediate row.
        return res;
    }

    final void unlinkRows(final SQLElementLink ownerLink) {
        if (ownerLink.getOwned() != this.getElement())
            throw new IllegalArgumentException("Link not to " + this.getElement() + " : " + ownerLink);
        // The path is reversed so that its steps start from this, the owned, row. A path of more
        // than one step also has its last step removed, starting from the row reached by the steps
        // before it.
        final FKPath fromChild = ownerLink.getPath().reverse();
        final SQLRowValues last = fromChild.length() > 1 ? this.getUserValues().followPath(fromChild.minusLast()) : null;
        this.getUserValues().remove(fromChild.getStep(0));
        if (fromChild.length() > 1)
            last.remove(fromChild.getStep(-1));
    }

    public final Cookies getCookies() {
        return this.cookies;
    }

    public final Object put(Object k, Object v) {
        return this.cookies.put(k, v);
    }

    public final <T> Object put(CookiesItem<T> ci, T v) {
        return ci.put(this.getCookies(), v);
    }

    public final Object getObject(Object k) {
        return this.getCookies().getObject(k);
    }

    public final int getInt(Object k) {
        return this.getCookies().getInt(k);
    }

    public final long getLong(Object k) {
        return this.getCookies().getLong(k);
    }

    public final Boolean getBoolean(Object k) {
        return this.getCookies().getBoolean(k);
    }

    public final boolean getBoolean(Object k, boolean def) {
        return this.getCookies().getBoolean(k, def);
    }

    /**
     * <code>true</code> if runnables shouldn't be invoked in the EDT.
     * 
     * @return <code>true</code> if no UI should be accessed, which is the default.
     */
    public final boolean isHeadless() {
        // An absent cookie counts as headless. isExplicitlyHeadless reads the same key without a
        // default, so there an absent key means false.
        return this.getBoolean("don't invoke runnables in the EDT", true);
    }

    /**
     * {@link #isHeadless()} explicitly set to <code>true</code>.
     * 
     * @return <code>true</code> if it was explicitly asked that no UI should be accessed.
     */
    protected final boolean isExplicitlyHeadless() {
        // Only an explicit TRUE counts. With the key unset, isHeadless is true but UI runnables
        // are still registered by addUIBefore and addUIAfter.
        return Boolean.TRUE.equals(this.getBoolean("don't invoke runnables in the EDT"));
    }

    /**
     * Whether all prompts should be answered with yes, to run non-interactively.
     * 
     * @return <code>true</code> if the user requested not to be prompted.
     */
    public final boolean assumeYesToPrompts() {
        return this.getBoolean("assume yes to all prompts to run non-interactively", false);
    }

    /**
     * Force a DB check before the start of the transaction.
     */
    final public void forceCheckDBBeforeTransaction() {
        this.put("force DB check before the start of the transaction", Boolean.TRUE);
    }

    /**
     * Automatically set the passed field to a unique value.
     * 
     * @param fieldName the name of the field.
     * @param value generates the value of the field.
     * @see AbstractUniqueRow
     */
    final public void enableUniqueRow(final String fieldName, final AbstractUniqueRow.ValueGenerator<?, ?> value) {
        // Both cookies are set together, as a field name plus its generator.
        this.put("field name for UniqueRow", fieldName);
        this.put("field value for UniqueRow", value);
    }

    final public AbstractUniqueRow.UniqueRowResult<?> getUniqueRowResult() {
        return this.getObjectAs("result of UniqueRow.getRow()", AbstractUniqueRow.UniqueRowResult.class);
    }

    public final String getString(Object k) {
        return this.getCookies().getString(k);
    }

    public final <T> T getObjectAs(Object k, Class<T> clazz) {
        return this.getCookies().getObjectAs(k, clazz);
    }

    public final <T> T getObjectAs(Object k, Class<T> clazz, T defaultVal) {
        return this.getCookies().getObjectAs(k, clazz, defaultVal);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " for " + this.getElement();
    }
}
