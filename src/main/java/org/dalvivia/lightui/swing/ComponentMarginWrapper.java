package org.dalvivia.lightui.swing;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Holds the component of an element with what is shown around it : empty space for its margins
 * and, for some elements, their label on the left side.
 */
public class ComponentMarginWrapper extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JComponent component;

    /**
     * @param component the component of the element.
     * @param margins the margins, in pixels.
     * @param label the label shown on the left of the component, <code>null</code> for none.
     */
    public ComponentMarginWrapper(final JComponent component, final Insets margins, final String label) {
        // The horizontal gap of 5 pixels, scaled like the other sizes, separates the label from
        // the component. The vertical gap is 0 because only the WEST and CENTER places are used.
        super(new BorderLayout(ComponentCreator.scale(5), 0));
        this.component = component;
        this.setOpaque(false);
        // createEmptyBorder takes top, left, bottom, right, the same order as the Insets fields.
        // margins must not be null.
        this.setBorder(BorderFactory.createEmptyBorder(margins.top, margins.left, margins.bottom, margins.right));
        if (label != null) {
            this.add(new JLabel(label), BorderLayout.WEST);
        }
        this.add(component, BorderLayout.CENTER);
    }

    /**
     * Returns the wrapped component, never the label or this panel.
     */
    public final JComponent getComponent() {
        return this.component;
    }
}
