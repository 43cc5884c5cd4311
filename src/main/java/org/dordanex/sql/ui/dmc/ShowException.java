package org.dordanex.sql.ui.dmc;

import java.util.HashMap;
import java.util.Map;

import org.dordanex.sql.TM;
import org.dordanex.sql.component.ModifType;
import org.dordanex.sql.element.AbortException;
import org.dordanex.utils.ProductInfo;

/**
 * Exception handler showing messages to the user.
 */
public class ShowException implements DataModificationContextBase.ExecutionExceptionHandler {

    /**
     * Standard handling of exceptions thrown by the library.
     */
    public static final ShowException LIBRARY_THROWN = new ShowException() {

        @Override
        protected boolean handleAbort(Action<?> action, AbortException abortExn) {
            // Only the listed abort reasons get a dedicated warning; any other reason falls
            // through to the inherited handling, which returns false so other handlers can still
            // run.
            boolean res = true;
            if (action.wasAbortedBecause("cannot modify since row is archived")) {
                showWarning(action, TM.tr("sqlComp.updateCancelled.archived"));
            } else if (action.wasAbortedBecause("more rows are to be archived or more links cut")) {
                showWarning(action, TM.tr("sqlComp.updateCancelled.moreArchivedRows"));
            } else if (action.wasAbortedBecause("execute() interrupted")) {
                showWarning(action, TM.tr("sqlComp.interrupted"));
            } else if (action.wasAbortedBecause("cannot archive since row is referenced by tables not loaded")) {
                // This reason is reported with the application name, the element name and the
                // localized message of the abort's cause, so the cause must not be null here.
                final Map<String, Object> map = new HashMap<String, Object>();
                map.put("appName", ProductInfo.getInstance().getName());
                map.put("exnMessage", abortExn.getCause().getLocalizedMessage());
                map.put("elemName", action.getElement().getName());
                final String msg = TM.getInstance().trM("sqlComp.archiveCancelled.outsideReferences", map);
                showWarning(action, msg);
            } else {
                res = super.handleAbort(action, abortExn);
            }
            return res;

        }
    };

    /**
     * The message depends on how the action ended: ABORTED gives the cancel text and FAILED the
     * error text, both sized by the number of row siblings. Any other end state means the action
     * did not end badly and throws IllegalStateException.
     */
    static protected final String getMessage(final Action<?> action) {
        final ModifType modifType = ModifType.fromAction(action);
        switch (action.getEndState()) {
        case ABORTED:
            return modifType.getCancelMessage(action.getElement(), action.getRowSiblings().size());
        case FAILED:
            return modifType.getErrorMessage(action.getElement(), action.getRowSiblings().size());
        default:
            throw new IllegalStateException("Invalid end state for " + action);
        }
    }

    /**
     * The translated reason is the first argument and the generic cancel or error message the
     * second, so the user sees both.
     */
    static protected final void showWarning(final Action<?> action, final String txt) {
        action.getContext().showWarning(txt, getMessage(action));
    }

    /**
     * Standard handling of all exceptions.
     */
    public static final DataModificationContextBase.ExecutionExceptionHandler GENERIC_MESSAGE = new DataModificationContextBase.ExecutionExceptionHandler() {
        @Override
        public boolean handle(Action<?> action, Throwable t) {
            // This never checks for headless mode and always reports the exception through the
            // context, so no later handler ever runs.
            action.getContext().handleException(getMessage(action), t);
            // always handle
            return true;
        }
    };

    @Override
    public final boolean handle(Action<?> action, Throwable t) {
        // In a headless context nothing is shown and false is returned, leaving the exception to
        // other handlers.
        if (action.getContext().isHeadless()) {
            return false;
        }
        final AbortException abortExn = action.getAbortException();
        final boolean handled;
        if (abortExn == null)
            handled = handleFailure(action, t);
        else if (Boolean.FALSE.equals(action.getContext().getBoolean("warn user of modification cancellation"))) {
            handled = true;
        } else {
            // When the action was aborted, the thrown exception is expected to be the abort
            // exception itself.
            assert abortExn == t;
            handled = handleAbort(action, abortExn);
        }
        return handled;
    }

    /**
     * Handle the case where the action was aborted. Should return <code>true</code> to
     * prevent other callbacks to be executed.
     * 
     * @param action the user action.
     * @param abortExn the abort exception.
     * @return <code>true</code> if the exception was handled.
     */
    protected boolean handleAbort(Action<?> action, AbortException abortExn) {
        // By default nothing is handled, so subclasses only override the cases they report.
        return false;
    }

    /**
     * Handle the case where the action failed. Should return <code>true</code> to
     * prevent other callbacks to be executed.
     * 
     * @param action the user action.
     * @param exn the exception.
     * @return <code>true</code> if the exception was handled.
     */
    protected boolean handleFailure(Action<?> action, Throwable exn) {
        return false;
    }
}
