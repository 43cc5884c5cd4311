/*
 * Shows a frame whose content nests a small panel inside a pink panel on the first line. Three
 * seconds after display, that nested panel is swapped for a new one holding a button, and the
 * frame's element tree is printed. The constructor keeps the nested panel in the toReplace field
 * so main can reach it later through getPanelToReplace.
 */
package org.dalvivia.lightui.swing.demo;

import java.awt.Color;

import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.swing.SwingUIContext;

public class ReplaceUIFrame extends LightUIFrame {

    final LightUIPanel toReplace = new LightUIPanel();

    ReplaceUIFrame() {
        final LightUILine line = new LightUILine();
        this.toReplace.addLine(line);
        line.addChild(new LightUILabel("Hello"));

        final LightUIPanel contentPanel = new LightUIPanel();
        final LightUILine mainLine = new LightUILine();
        mainLine.addChild(new LightUILabel("Test"));

        final LightUIPanel contentPanel2 = new LightUIPanel();
        contentPanel2.setBackgroundColor(Color.PINK);

        final LightUILine line2 = new LightUILine();
        line2.addChild(new LightUILabel("Label2"));
        // The panel kept in toReplace is the very one placed in line2, so the later replaceBy acts
        // on this position in the tree.
        final LightUIPanel child = this.toReplace;
        line2.addChild(child);
        contentPanel2.addLine(line2);

        mainLine.addChild(contentPanel2);

        contentPanel.addLine(mainLine);

        final LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);
        l2.setBackgroundColor(Color.RED);
        final LightUILabel child2 = new LightUILabel("Deuxieme ligne");
        l2.addChild(child2);
        contentPanel.addLine(l2);

        setContentPanel(contentPanel);
    }

    public static void main(String[] args) throws InterruptedException {
        final ReplaceUIFrame frame = new ReplaceUIFrame();
        final SwingUIContext context = new SwingUIContext();

        frame.setMinWidth(400);
        frame.setMinHeight(400);
        context.showFrame(frame);

        final LightUIPanel newPanel = new LightUIPanel();
        final LightUILine line = new LightUILine();
        newPanel.addLine(line);
        line.addChild(new LightUIButton("World"));

        // The sleep keeps the original tree on screen for three seconds before the swap, so the
        // replacement shows up as a visible change; it blocks only the calling thread.
        Thread.sleep(3000);
        frame.getPanelToReplace().replaceBy(newPanel);
        frame.dump(System.out);
    }

    private LightUIElement getPanelToReplace() {
        return this.toReplace;
    }

}
