package org.dalvivia.lightui;

import java.util.List;

/**
 * Listener of the former API, see {@link org.dalvivia.lightui.listener.ActionListener}.
 */
public interface LightUIActionListener {

    /**
     * What params holds depends on type.
     */
    void actionPerformed(UIContext ctxt, Object source, String type, List<?> params);
}
