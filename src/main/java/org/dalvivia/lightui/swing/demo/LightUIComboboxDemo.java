/*
 * Shows a labelled combo box filled with three elements with ids 0, 1 and 2, and prints the
 * selected element whenever the combo fires an action.
 */
package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

public class LightUIComboboxDemo {
    public static void main(String[] args) throws Exception {

        LightUIFrame f = new LightUIFrame("main");
        f.setTitle("LightUIComboboxDemo");

        LightUIPanel panel = new LightUIPanel();

        LightUILine line = new LightUILine();

        LightUIComboBox combo = new LightUIComboBox();
        combo.setLabel("Choices");

        // Each element pairs an integer id with its label: 0 Alpha, 1 Beta, 2 Gamma. The
        // parentheses around 0 have no effect.
        combo.addValue(new LightUIComboBoxElement((0), "Alpha"));
        combo.addValue(new LightUIComboBoxElement(1, "Beta"));
        combo.addValue(new LightUIComboBoxElement(2, "Gamma"));

        combo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // The cast relies on this listener being added only to this LightUIComboBox. The
                // selected element is then printed through string concatenation.
                LightUIComboBoxElement selected = ((LightUIComboBox) evt.getSource()).getSelectedValue();
                System.out.println("selected value : " + selected);
            }

        });
        line.addChild(combo);
        panel.addChild(line);

        f.setContentPanel(panel);
        f.setWidth(350);
        f.setHeight(96);
        LightUIFrameDemo.showFrame(f);

    }
}
