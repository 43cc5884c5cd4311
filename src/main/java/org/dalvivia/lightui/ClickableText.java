package org.dalvivia.lightui;

import org.dalvivia.lightui.listener.HyperlinkEvent;

/**
 * A link in a formatted text (see {@link FormattedTextBuilder#appendClickable(ClickableText)}).
 */
public abstract class ClickableText {

    private final String text;
    private final String value;

    public ClickableText(String text) {
        this(text, null);
    }

    /**
     * @param text the shown text.
     * @param value the value of the link, <code>null</code> to use the text.
     */
    public ClickableText(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return this.text;
    }

    public String getValue() {
        // The value falls back to the text: new ClickableText("Help") has the value "Help". When
        // both are given, the two are kept apart.
        return this.value == null ? this.text : this.value;
    }

    public abstract void clicked(HyperlinkEvent evt);
}
