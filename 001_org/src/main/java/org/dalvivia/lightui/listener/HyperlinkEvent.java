package org.dalvivia.lightui.listener;

import org.dalvivia.lightui.ClickableText;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.UIContext;

/**
 * A click on a {@link ClickableText}.
 */
public class HyperlinkEvent {

    private final UIContext context;
    private final LightUIElement source;

    public HyperlinkEvent(UIContext context, LightUIElement source) {
        this.context = context;
        this.source = source;
    }

    public UIContext getContext() {
        return this.context;
    }

    /**
     * @return the element displaying the text.
     */
    public LightUIElement getSource() {
        return this.source;
    }
}
