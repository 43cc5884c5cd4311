/*
 * Shows a frame with a button, a two-entry combo box, a progress bar and two text areas split by a
 * vertical separator, using a SwingUIContext created up front. Pressing the button clears the
 * combo's values and pushes a new two-entry list to the displayed combo through that same context,
 * addressed by the combo's UUID. The same context is passed to showFrame, so the pushed content
 * reaches the frame that is on screen.
 */
package org.dalvivia.lightui.swing.demo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIComboBoxElementList;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUIProgressBar;
import org.dalvivia.lightui.LightUISeparator;
import org.dalvivia.lightui.LightUITextArea;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;
import org.dalvivia.lightui.swing.SwingUIContext;

public class SwingLightDemo {

    public static void main(String[] args) throws InterruptedException, ExecutionException {
        // Kept in a variable because the button listener needs it after the frame is shown.
        final SwingUIContext context = new SwingUIContext();
        final LightUIFrame f = new LightUIFrame("main");
        f.setTitle("Hello");
        final LightUIPanel panel = new LightUIPanel();

        final LightUIButton button = new LightUIButton("Press me");
        final LightUILine line1 = new LightUILine();
        line1.addChild(button);
        panel.addChild(line1);
        final LightUILine line2 = new LightUILine();
        final LightUIComboBox combo = new LightUIComboBox();
        combo.setMinInputSize(10);
        combo.addValue(new LightUIComboBoxElement(0, "zero", "0"));
        combo.addValue(new LightUIComboBoxElement(1, "one", "1"));
        line2.addChild(combo);
        panel.addChild(line2);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("SwingLightDemo.main(...).new Runnable() {...}.run().new LightUIActionListener() {...}.actionPerformed()" + evt);
                // Both steps are done: the combo object is cleared here, and the replacement list
                // goes to the displayed widget through setComboContent, addressed by
                // combo.getUUID().
                combo.clearValues();
                List<LightUIComboBoxElement> list = new ArrayList<>();
                list.add(new LightUIComboBoxElement(10, "aa", "a"));
                list.add(new LightUIComboBoxElement(11, "bb", "b"));
                LightUIComboBoxElementList l = new LightUIComboBoxElementList(list, false);
                context.setComboContent(combo.getUUID(), "", l, false);
            }
        });

        final LightUILine line3 = new LightUILine();
        final LightUIProgressBar progress = new LightUIProgressBar();
        progress.setValue(10, "In progress");
        line3.addChild(progress);
        panel.addChild(line3);

        final LightUILine line4 = new LightUILine();
        // Weight 1 and fill height give this line the spare vertical space; inside it, both text
        // areas carry weightX 1 so they share the width, with the separator between them.
        line4.setWeightY(1);
        line4.setFillHeight(true);
        final LightUITextArea area = new LightUITextArea();
        area.setFillHeight(true);
        area.setFillWidth(true);
        area.setWeightX(1);
        line4.addChild(area);
        LightUISeparator sep = new LightUISeparator();
        // Margins of 10 on each side keep the separator off the two text areas.
        sep.setVerticalOrientation(true);
        sep.setMarginRight(10);
        sep.setMarginLeft(10);
        sep.setFillHeight(true);
        sep.setFillWidth(true);
        line4.addChild(sep);
        final LightUITextArea area2 = new LightUITextArea();
        area2.setFillHeight(true);
        area2.setFillWidth(true);
        area2.setWeightX(1);
        line4.addChild(area2);
        panel.addChild(line4);
        panel.dump(System.out, 0);
        f.setContentPanel(panel);

        LightUIFrameDemo.showFrame(context, f);
    }
}
