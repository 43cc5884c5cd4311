/*
 * Shows a small frame with one button that prints when pressed. Right after the frame is
 * displayed, it passes the frame, a two-line message, the string "Hello" and a newly created
 * IOException to ExceptionHandler.handle to show how an exception is reported.
 */
package org.dalvivia.lightui.swing.demo;

import java.io.IOException;

import org.dordanex.utils.ExceptionHandler;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;
import org.dalvivia.lightui.swing.SwingUIContext;

public class ExceptionDemo {

    public static void main(String[] args) {

        SwingUIContext context = new SwingUIContext();
        context.setupFlat();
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
        line.addChild(button);
        panel.addChild(line);

        f.setContentPanel(panel);
        f.setWidth(248);
        f.setHeight(96);
        context.showFrame(f);

        // The IOException is only constructed and handed over, never thrown. The call comes after
        // showFrame, so the frame is already displayed when handle receives it.
        ExceptionHandler.handle(f, "World\norg.dalvivia.lightui.LightUIExceptionHandler", "Hello", new IOException("boom"));

    }
}
