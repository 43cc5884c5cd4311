/*
 * Shows a 248 by 96 frame holding one button whose listener prints to stdout on each press. No UI
 * context is created here, and the frame is displayed through LightUIFrameDemo.showFrame(f).
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

public class LightUIButtonDemo {
    public static void main(String[] args) throws Exception {

        LightUIFrame f = new LightUIFrame("main");
        f.setTitle("Hello");

        LightUIPanel panel = new LightUIPanel();

        LightUILine line = new LightUILine();

        LightUIButton button = new LightUIButton("Press me");
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("button pressed!");

            }

        });
        // The button sits in a line, the line in the panel, and the panel becomes the frame's
        // content.
        line.addChild(button);
        panel.addChild(line);

        f.setContentPanel(panel);
        f.setWidth(248);
        f.setHeight(96);
        LightUIFrameDemo.showFrame(f);

    }
}
