package org.dalvivia.lightui;

import java.util.Collections;

import org.dalvivia.lightui.listener.HyperlinkEvent;
import org.dordanex.json.JSONObject;

/**
 * A multi-line text the user can't edit : plain (the string value) or formatted.
 */
public class LightUIText extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private FormattedTextBuilder.FormattedText formattedText;

    public LightUIText(String text) {
        super();
        this.setType(TYPE_TEXT);
        this.setStringValue(text);
    }

    public String getText() {
        return this.getStringValue();
    }

    /**
     * @return the formatted text, <code>null</code> for a plain text.
     */
    public FormattedTextBuilder.FormattedText getFormattedText() {
        return this.formattedText;
    }

    public void setFormattedText(FormattedTextBuilder.FormattedText formattedText) {
        this.formattedText = formattedText;
    }

    /**
     * The user clicked a link of the formatted text : tell its clickable part.
     * 
     * @param href the href of the link.
     * @return <code>false</code> if href isn't a clickable part of this text.
     */
    public boolean hyperlinkActivated(String href) {
        // With no formatted text, or an href that isn't clickable, no event is sent.
        final ClickableText c = this.formattedText == null ? null : this.formattedText.getClickable(href);
        if (c == null) {
            return false;
        }
        // The event carries the context of this text.
        c.clicked(new HyperlinkEvent(this.getContext()));
        return true;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        if (this.formattedText != null) {
            // Only the HTML is written, so the clickable parts are lost (see fromJSON).
            o.put("html", this.formattedText.getHTML());
        }
        return o;
    }

    /**
     * The clickable parts of a formatted text aren't restored : its links do nothing.
     */
    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // A missing or null "html" key gives a plain text.
        this.formattedText = o.isNull("html") ? null : new FormattedTextBuilder.FormattedText(o.getString("html"), Collections.emptyList());
    }
}
