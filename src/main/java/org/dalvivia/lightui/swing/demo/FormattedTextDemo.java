/*
 * Shows one formatted text that mixes plain text, HTML and two clickable words. Clicking "bim" or
 * "bam" shows a WARNING or ERROR message through the context carried by the hyperlink event,
 * passing p1 as the component.
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.ClickableText;
import org.dalvivia.lightui.FormattedTextBuilder;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUIText;
import org.dalvivia.lightui.UIContext;
import org.dalvivia.lightui.listener.HyperlinkEvent;

public class FormattedTextDemo {
    public static void main(String[] args) throws Exception {
        LightUIFrame f1 = new LightUIFrame("Main frame");
        LightUIPanel p1 = new LightUIPanel();
        LightUIText t = new LightUIText("");
        FormattedTextBuilder text = new FormattedTextBuilder();
        text.appendText("Le HTML c'est bien");
        text.appendHTML("<p>Et \u00e7a fait : bim, bam,\u2005boum<br/>");
        text.appendHTML("\u00c7a fait : <i>pschhh</i>, et <b>\u00e7a fait</b> : <u>vroum</u><br/>");
        text.appendHTML("\u00c7a fait : ");
        text.appendClickable(new ClickableText("bim") {
            @Override
            public void clicked(HyperlinkEvent evt) {
                // p1 is used inside the anonymous class, so it must stay effectively final.
                evt.getContext().showMessage(p1, "bim", "", UIContext.MessageType.WARNING);
            }
        });
        text.appendHTML(" ");
        text.appendClickable(new ClickableText("bam", "baaaaaaam") {
            @Override
            public void clicked(HyperlinkEvent evt) {
                evt.getContext().showMessage(p1, "bam", "", UIContext.MessageType.ERROR);
            }
        });
        text.appendHTML(" boum<p>");
        // Every part has been appended at this point, so build() produces the complete text that
        // is set on t.
        t.setFormattedText(text.build());
        p1.addNewLine(t);

        f1.setContentPanel(p1);

        LightUIFrameDemo.showFrame(f1);
    }
}
