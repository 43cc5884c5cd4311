package org.dalvivia.lightui.listener;

import java.util.EventListener;

/**
 * Listens to the user actions on an element.
 */
public interface ActionListener extends EventListener {

    /**
     * Receives each action; evt.getType() tells the kinds of action apart.
     */
    void actionPerformed(ActionEvent evt);
}
