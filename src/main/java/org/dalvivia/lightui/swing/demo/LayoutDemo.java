/*
 * Builds a panel of two lines of labels that mix fixed-width aligned labels with growing ones, and
 * attaches a mouse listener that prints each press. main dumps the panel to stdout with indent 0
 * and shows it in a 1000 by 300 frame.
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.MouseEvent;
import org.dalvivia.lightui.MouseListener;

public class LayoutDemo {

    public static void main(String[] args) throws Exception {
        LightUIFrame f = new LightUIFrame("main");
        f.setTitle("Hello");

        LightUIPanel panel = createPanel();
        // The dump runs before the panel is added to the frame, so it shows the panel tree on its
        // own.
        panel.dump(System.out, 0);
        f.setContentPanel(panel);
        f.setWidth(1000);
        f.setHeight(300);
        LightUIFrameDemo.showFrame(f);

    }

    public static LightUIPanel createPanel() {
        LightUIPanel panel = new LightUIPanel();

        panel.addMouseListener(new MouseListener() {

            @Override
            public void mousePressed(MouseEvent e) {
                System.out.println("mousePressed() on panel " + e);

            }

        });

        LightUILine line = new LightUILine();

        // not growable, aligned
        LightUILabel label = new LightUILabel("First label", true);
        line.addChild(label);

        // growable
        LightUILabel c1 = new LightUILabel("c1", false);
        c1.setWeightX(1);
        // inPanel is fixed at false, so c1 goes straight into line. Setting it to true would wrap
        // c1 in a nested panel with its own line instead.
        boolean inPanel = false;

        if (inPanel) {
            LightUIPanel p1 = new LightUIPanel();
            LightUILine l1 = new LightUILine();
            l1.addChild(c1);
            p1.addLine(l1);
            line.addChild(p1);

        } else {
            line.addChild(c1);
        }

        // not growable, aligned
        LightUILabel label2 = new LightUILabel("Second label", true);
        line.addChild(label2);

        // growable
        LightUILabel c2 = new LightUILabel("c2 hello le monde", false);
        // c1 and c2 both have weight 1, so they are the two cells of the first line given a growth
        // weight.
        c2.setWeightX(1);
        line.addChild(c2);

        panel.addChild(line);

        LightUILine line2 = new LightUILine();

        // not growable, aligned
        LightUILabel l3 = new LightUILabel("Second label", true);
        line2.addChild(l3);

        // l5 uses the one-argument constructor, unlike the other labels, which all pass an
        // explicit flag.
        LightUILabel l5 = new LightUILabel("A super large...................A super large  A super largeA super largeA super large ..............");
        l5.setWeightX(1);
        // A grid width of 5 makes this long label cover several columns of the second line, after
        // l3.
        l5.setGridWidth(5);
        line2.addChild(l5);

        panel.addChild(line2);

        return panel;
    }
}
