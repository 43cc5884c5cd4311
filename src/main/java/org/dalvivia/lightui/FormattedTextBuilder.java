package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds an HTML text with clickable parts. Each clickable part is an anchor whose href is
 * {@link #HREF_PREFIX} followed by its index.
 */
public class FormattedTextBuilder {

    public static final String HREF_PREFIX = "lightui-clickable:";

    /**
     * A built text : its HTML and its clickable parts.
     */
    public static class FormattedText {
        private final String html;
        private final List<ClickableText> clickables;

        public FormattedText(String html, List<ClickableText> clickables) {
            this.html = html;
            // Copied, so clickables appended to the builder after build don't change this text.
            this.clickables = Collections.unmodifiableList(new ArrayList<>(clickables));
        }

        public String getHTML() {
            return this.html;
        }

        /**
         * @param href the href of an anchor of the HTML.
         * @return the clickable part, <code>null</code> if href isn't one of them.
         */
        public ClickableText getClickable(String href) {
            if (href == null || !href.startsWith(HREF_PREFIX)) {
                return null;
            }
            try {
                // For example, "lightui-clickable:2" is the third clickable. A negative,
                // out-of-range or non-numeric suffix gives null rather than an exception.
                final int index = Integer.parseInt(href.substring(HREF_PREFIX.length()));
                return index >= 0 && index < this.clickables.size() ? this.clickables.get(index) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return this.html;
        }
    }

    /**
     * Start a builder with an HTML text.
     */
    public static FormattedTextBuilder parse(String html) {
        // The HTML is appended as is, neither escaped nor checked.
        return new FormattedTextBuilder().appendHTML(html);
    }

    private final StringBuilder html = new StringBuilder();
    private final List<ClickableText> clickables = new ArrayList<>();

    public FormattedTextBuilder() {
        super();
    }

    /**
     * Append plain text, special characters are escaped.
     */
    public FormattedTextBuilder appendText(String s) {
        this.html.append(escape(s));
        return this;
    }

    public FormattedTextBuilder appendHTML(String s) {
        // Appended without escaping, unlike appendText.
        this.html.append(s);
        return this;
    }

    public FormattedTextBuilder appendClickable(ClickableText c) {
        // The index is the count before adding, so the first clickable gets 0 and matches its
        // position in clickables.
        this.html.append("<a href=\"").append(HREF_PREFIX).append(this.clickables.size()).append("\">");
        // Only the text is escaped. The href is made of the prefix and a number.
        this.html.append(escape(c.getText())).append("</a>");
        this.clickables.add(c);
        return this;
    }

    public FormattedText build() {
        return new FormattedText(this.html.toString(), this.clickables);
    }

    /**
     * @return s with the HTML special characters escaped.
     */
    public static String escape(String s) {
        // s must not be null.
        final StringBuilder b = new StringBuilder(s.length());
        for (final char c : s.toCharArray()) {
            // Only these four characters are replaced. For example, a<b becomes a&lt;b.
            switch (c) {
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '&':
                b.append("&amp;");
                break;
            case '"':
                b.append("&quot;");
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }
}
