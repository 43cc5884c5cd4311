/*
 * Lays out three zones in a 200-high frame: a left-aligned row of six buttons, a vertically
 * scrollable panel of twenty labels plus a spacer line, and an orange filler label at the bottom.
 * The line holding the scroll panel has weightY 1, so it is the zone meant to take the height left
 * after the button row and the filler.
 */
package org.dalvivia.lightui.swing.demo;

import java.awt.Color;

import javax.swing.SwingConstants;

import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;

public class SwingLightLayoutDemo {

    public static void main(String[] args) throws Exception {
        final LightUIFrame f = new LightUIFrame("main");
        f.setHeight(200);
        f.setTitle("Layout");
        final LightUIPanel panel = new LightUIPanel();

        {
            // line alignment
            LightUILine line = new LightUILine();
            line.setGridAlignment(LightUILine.GridAlign.LEFT);
            for (int i = 0; i < 6; i++) {
                final LightUIButton button = new LightUIButton("Press me " + i);
                line.addChild(button);
            }
            panel.addChild(line);
        }

        final LightUILine lineSCroll = new LightUILine();
        lineSCroll.setWeightY(1);
        final LightUIPanel scrollpanel = new LightUIPanel();
        // The scroll setting applies to the twenty label lines and the spacer line added below.
        scrollpanel.setVerticallyScrollable(true);
        {
            for (int i = 0; i < 20; i++) {
                LightUILine line = new LightUILine();
                line.setGridAlignment(LightUILine.GridAlign.LEFT);
                LightUILabel l = new LightUILabel("label" + i);
                line.addChild(l);
                scrollpanel.addChild(line);
            }
            {
                final LightUILine line = new LightUILine();
                // The spacer line is the only line in the scroll panel with weightY 1, so any
                // height beyond the labels goes to it, with its label centered vertically.
                line.setWeightY(1);
                line.setGridAlignment(LightUILine.GridAlign.LEFT);
                LightUILabel l = new LightUILabel("spacer");
                line.setVerticalAlignment(SwingConstants.CENTER);
                line.addChild(l);
                scrollpanel.addChild(line);
            }

            scrollpanel.setBackgroundColor(new Color(250, 250, 250));

            lineSCroll.addChild(scrollpanel);
            panel.addLine(lineSCroll);
        }
        {
            final LightUILine line = new LightUILine();
            line.setGridAlignment(LightUILine.GridAlign.LEFT);
            final LightUILabel l = new LightUILabel("filler");
            // White text on orange marks this last line as the filler below the scrolling area.
            l.setForeColor(Color.WHITE);
            l.setBackgroundColor(Color.ORANGE);
            line.addChild(l);
            panel.addChild(line);
        }

        f.setContentPanel(panel);
        LightUIFrameDemo.showFrame(f);
    }
}
