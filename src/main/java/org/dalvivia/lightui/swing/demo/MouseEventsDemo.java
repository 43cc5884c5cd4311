/*
 * Builds a one-line panel holding a label and a text field, prints its element tree, and shows it
 * in a 400 by 300 frame through LightUIFrameDemo.showFrame. One mouse listener instance is
 * attached to both the label and the panel, so the printed event source tells which element fired.
 * The label also gets two popup listeners. Each returns a one-item menu, and both items share an
 * action listener that reports the chosen item id and the element the popup was opened on.
 */
package org.dalvivia.lightui.swing.demo;

import java.util.List;

import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUITextField;
import org.dalvivia.lightui.MenuItem;
import org.dalvivia.lightui.MouseEvent;
import org.dalvivia.lightui.MouseListener;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

public class MouseEventsDemo {

    public static void main(String[] args) throws Exception {
        final LightUIFrame f = new LightUIFrame("main");
        f.setTitle(MouseEventsDemo.class.getSimpleName());
        LightUIPanel panel = createPanel();
        // Printed before the panel is attached to the frame, so the dump shows the tree exactly as
        // createPanel built it.
        panel.dump(System.out, 0);
        f.setContentPanel(panel);
        f.setWidth(400);
        f.setHeight(300);
        LightUIFrameDemo.showFrame(f);
    }

    public static LightUIPanel createPanel() {
        final LightUIPanel panel = new LightUIPanel();
        final LightUILine line = new LightUILine();

        final LightUILabel label = new LightUILabel("label");
        line.addChild(label);
        line.addChild(new LightUITextField("foo"));

        // Shared by the label and the panel; each handler prints e.getSource() rather than a fixed
        // name, which is what lets one instance serve both.
        final MouseListener mouseListener = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                System.out.println("mouseClicked on " + e.getSource());
            }

            @Override
            public void mousePressed(MouseEvent e) {
                System.out.println("mousePressed on " + e.getSource());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                System.out.println("mouseReleased on " + e.getSource());
            }

        };
        label.addMouseListener(mouseListener);
        panel.addMouseListener(mouseListener);

        // usual case
        final ActionListener popupItemActionListener = new ActionListener() {
            // The cast assumes every event reaching this listener has a MenuItem as its source,
            // which holds here because the listener is only passed to MenuItem constructors; any
            // other source would raise ClassCastException.
            @Override
            public void actionPerformed(final ActionEvent evt) {
                // MenuItem.getId() is the popup item id
                System.err.println("Popup menu item: " + ((MenuItem) evt.getSource()).getId());
                // UIElement is the element on which the popup was invoked
                System.err.println("Popup was invoked on '" + evt.getUIElement().getLabel() + "'");
            }
        };
        label.addPopupListener((evt) -> {
            return List.of(new MenuItem("paste", "Coller", popupItemActionListener));
        });
        // but that is also doable : returns always the same menu
        label.addPopupListener((evt) -> {
            return List.of(new MenuItem("Autre", popupItemActionListener));
        });
        panel.addChild(line);

        return panel;
    }
}
