package org.dalvivia.lightui.swing;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dalvivia.lightui.LightUIElement.AlertLevel;

/**
 * Holds the component of an element with an alert level, and shows this level as a coloured frame
 * around it. The frame takes the same room at every level but {@link AlertLevel#OFF}, so that a
 * level change only needs a repaint.
 */
public class AlertWrapper extends JPanel {

    private static final long serialVersionUID = 1L;

    public static Color getColor(final AlertLevel level) {
        switch (level) {
        case INFO:
            return new Color(70, 130, 220);
        case WARNING:
            return new Color(240, 160, 0);
        case SEVERE:
            return new Color(220, 40, 40);
        default:
            return null;
        }
    }

    private final JComponent component;
    private AlertLevel level;

    public AlertWrapper(final JComponent component, final AlertLevel level) {
        super(new BorderLayout());
        this.component = component;
        // Not opaque, so the parent's background shows around the component.
        this.setOpaque(false);
        this.add(component, BorderLayout.CENTER);
        this.setLevel(level);
    }

    public final JComponent getComponent() {
        return this.component;
    }

    public AlertLevel getLevel() {
        return this.level;
    }

    public void setLevel(final AlertLevel level) {
        this.level = level;
        // OFF takes no room. Every other level takes scale(2) on each side, even one without a
        // colour, so changes between those levels keep the size.
        final int w = level == AlertLevel.OFF ? 0 : ComponentCreator.scale(2);
        // A null colour falls back to an empty border of the same width; OFF and any unlisted
        // level get null.
        final Color c = getColor(level);
        if (c == null) {
            this.setBorder(BorderFactory.createEmptyBorder(w, w, w, w));
        } else {
            this.setBorder(BorderFactory.createLineBorder(c, w));
        }
        // The tooltip names the level only when the frame is coloured.
        this.setToolTipText(c == null ? null : level.name());
    }
}
