/*
 * Lays out four text fields, a combo box and a text area in a FormLayouter, each with its own
 * alert level, and adds a right-aligned footer. The footer's OK and Error buttons switch the
 * "Taille" field between NO_ALERT with text "15" and SEVERE with text "-1", then refresh the
 * panel. No UI context is set up here, and the frame is displayed through
 * LightUIFrameDemo.showFrame(f).
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.FormLayouter;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUITextArea;
import org.dalvivia.lightui.LightUITextField;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

public class FormLayouterAlertDemo {
    public static void main(String[] args) throws Exception {
        LightUIFrame f = new LightUIFrame();
        LightUIPanel p = new LightUIPanel();
        FormLayouter l = new FormLayouter(p, 2);

        LightUITextField t1 = new LightUITextField("1");
        t1.setAlertLevel(LightUIElement.AlertLevel.NO_ALERT);
        // Only t1 and t5 are added with the extra 0 argument, and the other rows use the
        // two-argument form.
        l.add("Num\u00e9ro", t1, 0);
        final LightUITextField t2 = new LightUITextField("-1");
        t2.setAlertLevel(LightUIElement.AlertLevel.SEVERE);
        l.add("Taille", t2);

        LightUIComboBox t3 = new LightUIComboBox();
        l.add("Info", t3);
        // t3 gets its alert level after being added to the layout, whereas the other fields get
        // theirs before.
        t3.setAlertLevel(LightUIElement.AlertLevel.INFO);
        LightUITextField t4 = new LightUITextField("4");
        t4.setAlertLevel(LightUIElement.AlertLevel.SEVERE);
        l.add("CDE", t4);

        final LightUITextArea t5 = new LightUITextArea("1", 10, 10);
        t5.setAlertLevel(LightUIElement.AlertLevel.WARNING);
        l.add("Text", t5, 0);

        // The content panel is made vertically resizable and scrollable, while the footer below is
        // set not vertically resizable.
        p.setVerticallyResizable(true);
        p.setVerticallyScrollable(true);
        f.setContentPanel(p);

        LightUIPanel footer = new LightUIPanel();
        footer.setVerticallyResizable(false); // just height

        LightUILine footerLine = new LightUILine();
        footerLine.setGridAlignment(LightUILine.GridAlign.RIGHT);

        LightUIButton btnOK = new LightUIButton("OK");
        btnOK.setMargin(5);
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // t2 and p are captured by the anonymous listeners, so they must stay effectively
                // final. Both the level and the text change before p.update() is called.
                t2.setAlertLevel(LightUIElement.AlertLevel.NO_ALERT);
                t2.setText("15");
                p.update();
            }
        });

        LightUIButton btnError = new LightUIButton("Error");
        btnError.setMargin(5);
        btnError.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // This reverses the OK button exactly, restoring the SEVERE level and the "-1"
                // text that t2 started with.
                t2.setAlertLevel(LightUIElement.AlertLevel.SEVERE);
                t2.setText("-1");
                p.update();
            }
        });
        footerLine.addChild(btnOK);
        footerLine.addChild(btnError);
        footer.addLine(footerLine);

        f.setFooterPanel(footer);

        f.setTitle("Alert level demo");
        LightUIFrameDemo.showFrame(f);
    }
}
