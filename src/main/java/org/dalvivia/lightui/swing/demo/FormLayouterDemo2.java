/*
 * Adds four labelled text fields to a FormLayouter on a panel, dumps the frame to stdout, and then
 * shows it.
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.FormLayouter;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUITextField;

public class FormLayouterDemo2 {
    public static void main(String[] args) throws Exception {
        LightUIFrame f = new LightUIFrame();
        LightUIPanel p = new LightUIPanel();
        FormLayouter l = new FormLayouter(p, 2);
        l.add("Num\u00e9ro", new LightUITextField("1"), 0);
        l.add("A", new LightUITextField("2"));
        l.add("B", new LightUITextField("3"));
        l.add("CDE", new LightUITextField("4"));

        f.setContentPanel(p);

        // The dump comes after setContentPanel, so the printed output includes the laid-out panel.
        f.dump(System.out);

        LightUIFrameDemo.showFrame(f);
    }
}
