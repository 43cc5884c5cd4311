/*
 * Builds one formatted text from plain text, HTML fragments and a clickable "link" whose handler
 * does nothing, and shows it under two single-row text areas and a bordered comments area in a
 * FormLayouter.
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.ClickableText;
import org.dalvivia.lightui.FormLayouter;
import org.dalvivia.lightui.FormattedTextBuilder;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUIText;
import org.dalvivia.lightui.LightUITextArea;
import org.dalvivia.lightui.listener.HyperlinkEvent;

public class FormLayouterDemo {
    public static void main(String[] args) throws Exception {
        LightUIFrame f = new LightUIFrame();

        LightUIPanel p = new LightUIPanel();
        FormLayouter l = new FormLayouter(p, 2);

        // The builder collects its parts in call order, and nothing is shown until build() is
        // called on it further down.
        FormattedTextBuilder text = new FormattedTextBuilder();
        text.appendText("Simple text");
        text.appendHTML("<p>A paragraph<br/>");
        text.appendHTML("Formatted text : <i>italic</i>, <b>bold</b>, <u>underline</u><br/>");
        text.appendHTML("Clickable text : ");
        // clicked has an empty body, so the link shows but a click does nothing.
        text.appendClickable(new ClickableText("link") {
            @Override
            public void clicked(HyperlinkEvent evt) {

            }
        });
        text.appendHTML("<p>");

        LightUITextArea t2 = new LightUITextArea();
        t2.setRows(1);
        t2.setText("Here");
        l.add("Main address", t2);

        LightUITextArea text3 = new LightUITextArea();
        text3.setRows(1);
        l.add("Delivery address", text3);
        // Unlike the address rows, the comments area is added with addBordered, and its
        // LightUITextArea is created without a row limit.
        l.addBordered("Comments", new LightUITextArea(), 0);
        LightUIText t = new LightUIText("");
        t.setFormattedText(text.build());
        // The text is built here only after every append, so later appends would not reach this
        // element.
        l.add("HTML", t, 2);
        f.setTitle("FormLayouter demo");
        f.setContentPanel(p);
        f.setHeight(500);
        LightUIFrameDemo.showFrame(f);

    }
}
