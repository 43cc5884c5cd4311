/*
 * Models a window whose children are a content panel at index 0 and an optional footer panel at
 * the end, and keeps the two panel fields in step with the child list through the setters and
 * replaceChild. Closing goes through close(), which runs only once: with a UI context it asks the
 * context to close the frame and then calls frameClosed, and without one it marks the frame closed
 * and destroys it at once. toJSON writes only whether each panel is set, and fromJSON uses those
 * flags to find the panels again among the children by position.
 */
package org.dalvivia.lightui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.dordanex.json.JSONObject;

/**
 * A window : a content panel and an optional footer panel (its children, in that order), shown
 * by {@link UIContext#showFrame(LightUIFrame)}.
 */
public class LightUIFrame extends LightUIContainer {

    private static final long serialVersionUID = 1L;

    /**
     * What closing the window does, in the order of the Swing WindowConstants values.
     */
    public static enum CloseOperation {
        DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE, DISPOSE_ON_CLOSE, EXIT_ON_CLOSE
    }

    private String title;
    private LightUIPanel contentPanel;
    private LightUIPanel footerPanel;
    private boolean modal;
    private LightUIElement owner;
    private boolean resizable = true;
    private CloseOperation defaultCloseOperation = CloseOperation.DISPOSE_ON_CLOSE;
    /**
     * Completed only in closed(), so it marks the frame as closed and is what isClosed reads.
     */
    private final CompletableFuture<Void> closedFuture = new CompletableFuture<>();
    /**
     * Caches the stage of the first close() call, so later calls return that same stage.
     */
    private CompletionStage<Void> closeStage;

    public LightUIFrame() {
        this(null);
    }

    /**
     * Create a frame whose id and title are id.
     * 
     * @param id the id and title.
     */
    public LightUIFrame(String id) {
        super(id);
        this.setType(TYPE_FRAME);
        // The title starts as the id, so the no-argument constructor gives a null title.
        this.title = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LightUIPanel getContentPanel() {
        return this.contentPanel;
    }

    public synchronized void setContentPanel(LightUIPanel contentPanel) {
        // The old panel is removed first, so the child list never holds two content panels.
        if (this.contentPanel != null) {
            this.removeChild(this.contentPanel);
        }
        this.contentPanel = contentPanel;
        if (contentPanel != null) {
            // Inserted at 0 so the content stays before the footer, even when the footer was set
            // first.
            this.insertChild(0, contentPanel);
        }
    }

    public LightUIPanel getFooterPanel() {
        return this.footerPanel;
    }

    public synchronized void setFooterPanel(LightUIPanel footerPanel) {
        if (this.footerPanel != null) {
            this.removeChild(this.footerPanel);
        }
        this.footerPanel = footerPanel;
        if (footerPanel != null) {
            // addChild appends, so the footer ends up last, and a content panel set afterwards
            // goes in front of it.
            this.addChild(footerPanel);
        }
    }

    @Override
    synchronized void replaceChild(LightUIElement oldChild, LightUIElement newChild) {
        super.replaceChild(oldChild, newChild);
        // Keeps the fields pointing at the current children, so a later setter removes the right
        // panel; the cast needs newChild to be a LightUIPanel when it replaces one of them.
        if (oldChild == this.contentPanel) {
            this.contentPanel = (LightUIPanel) newChild;
        } else if (oldChild == this.footerPanel) {
            this.footerPanel = (LightUIPanel) newChild;
        }
    }

    /**
     * A modal frame blocks its owner until closed.
     */
    public boolean isModal() {
        return this.modal;
    }

    protected void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * The element whose window owns this one.
     * 
     * @return the owner, <code>null</code> if none.
     */
    public LightUIElement getOwner() {
        return this.owner;
    }

    protected void setOwner(LightUIElement owner) {
        this.owner = owner;
    }

    public boolean isResizable() {
        return this.resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public CloseOperation getDefaultCloseOperation() {
        return this.defaultCloseOperation;
    }

    public void setDefaultCloseOperation(CloseOperation defaultCloseOperation) {
        this.defaultCloseOperation = defaultCloseOperation;
    }

    /**
     * Close the window of this frame.
     * 
     * @return when the window is closed.
     */
    public synchronized CompletionStage<Void> close() {
        // only the first call closes the window
        if (this.closeStage == null) {
            // The context is read once, so the callback notifies the same context that closed the
            // window.
            final UIContext ctxt = this.getContext();
            if (ctxt == null) {
                // With no context there is no window to wait for: the frame is closed and
                // destroyed now, and the returned stage is already complete.
                this.closed();
                this.closeStage = this.closedFuture;
            } else {
                // The returned stage completes only after frameClosed has run; if closeFrame
                // fails, frameClosed is skipped and the failure passes to the caller.
                this.closeStage = ctxt.closeFrame(this).thenRun(() -> ctxt.frameClosed(this));
            }
        }
        return this.closeStage;
    }

    /**
     * Called by the context once the window is closed : the frame is destroyed.
     */
    public void closed() {
        // The guard makes destroy run at most once, even if closed() is called again.
        if (!this.closedFuture.isDone()) {
            this.closedFuture.complete(null);
            this.destroy();
        }
    }

    public boolean isClosed() {
        return this.closedFuture.isDone();
    }

    @Override
    public String toString() {
        return super.toString() + " title:'" + this.title + "'";
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        putIfNotNull(o, "title", this.title);
        // The panels themselves are not written here, only whether each one is set.
        o.put("has-content", this.contentPanel != null);
        o.put("has-footer", this.footerPanel != null);
        o.put("resizable", this.resizable);
        o.put("modal", this.modal);
        o.put("close-operation", this.defaultCloseOperation.name());
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        this.title = optString(o, "title");
        final int count = this.getChildrenCount();
        // The content is taken as the first child and the footer as the last; for example, with 2
        // children and both flags true, the content is child 0 and the footer is child 1.
        this.contentPanel = o.optBoolean("has-content", false) && count > 0 ? this.getChild(0, LightUIPanel.class) : null;
        this.footerPanel = o.optBoolean("has-footer", false) && count > 0 ? this.getChild(count - 1, LightUIPanel.class) : null;
        this.resizable = o.optBoolean("resizable", true);
        this.modal = o.optBoolean("modal", false);
        // A missing key gives DISPOSE_ON_CLOSE, and a name that isn't a constant makes valueOf
        // throw IllegalArgumentException.
        this.defaultCloseOperation = CloseOperation.valueOf(o.optString("close-operation", CloseOperation.DISPOSE_ON_CLOSE.name()));
    }
}
