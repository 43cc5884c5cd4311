/*
 * Loads a PNG icon found next to this class from an id and logs a severe message, falling back to
 * high.png, when none matches; getImage unwraps the same icon.
 */
package org.dalvivia.lightui.swing.icon;

import java.awt.Image;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * Générateur d'icônes par défaut. Permet de retourner des icônes à partir d'un code.
 */
public class DefaultIcon {

    private static final Logger LOGGER = Logger.getLogger("defaultIcon");

    public static ImageIcon getIcon(String id) {
        // '#' becomes a space before trimming, so "#ok" resolves to "ok.png".
        final String name = id.replace('#', ' ').trim() + ".png";
        URL url = DefaultIcon.class.getResource(name);
        if (url == null) {
            LOGGER.severe("icon not found : " + name);
            url = DefaultIcon.class.getResource("high.png");
        }
        return new ImageIcon(url);

    }

    public static Image getImage(String id) {
        return getIcon(id).getImage();
    }
}
