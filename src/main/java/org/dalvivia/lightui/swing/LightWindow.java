package org.dalvivia.lightui.swing;

import java.awt.Component;

import org.dalvivia.lightui.LightUIPanel;

/**
 * The Swing window of a LightUIFrame: a {@link LightFrame} or a modal {@link LightDialog}.
 */
public interface LightWindow {

    /**
     * These match the Window methods of the same signature, so a JFrame or JDialog subclass
     * already provides them.
     */
    void setLocationRelativeTo(Component c);

    void setDefaultCloseOperation(int operation);

    void setResizable(boolean resizable);

    void setVisible(boolean visible);

    void dispose();

    /**
     * Show a panel as the content of this window, in place of the current one.
     * 
     * @param context the context that creates the components.
     * @param panel the new content.
     */
    void setContentPanel(AbstractSwingUIContext context, LightUIPanel panel);
}
