/*
 * Shows a 248 by 96 frame with one labelled checkbox whose action listener prints the checkbox's
 * checked state each time it fires.
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

public class LightUICheckboxDemo {
    public static void main(String[] args) throws Exception {

        LightUIFrame f = new LightUIFrame("main");
        f.setTitle("LightUICheckboxDemo");

        LightUIPanel panel = new LightUIPanel();

        LightUILine line = new LightUILine();

        LightUICheckBox button = new LightUICheckBox();
        button.setLabel("check me");
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // The cast of getSource() relies on this listener being registered only on the
                // LightUICheckBox above.
                System.out.println("checkbox pressed! checked : " + ((LightUICheckBox) evt.getSource()).isChecked());

            }

        });
        line.addChild(button);
        panel.addChild(line);

        f.setContentPanel(panel);
        f.setWidth(248);
        f.setHeight(96);
        LightUIFrameDemo.showFrame(f);

    }
}
