/*
 * Carries only the UI context in which the link of a clickable text was activated, for its
 * listeners.
 */
package org.dalvivia.lightui.listener;

import org.dalvivia.lightui.ClickableText;
import org.dalvivia.lightui.UIContext;

/**
 * A click on a {@link ClickableText}.
 */
public class HyperlinkEvent {

    private final UIContext context;

    public HyperlinkEvent(UIContext context) {
        this.context = context;
    }

    public UIContext getContext() {
        return this.context;
    }
}
