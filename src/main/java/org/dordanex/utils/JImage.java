package org.dordanex.utils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Component showing an image at its own size, read from a file or a URL.
 */
public class JImage extends JComponent {

    private final Image image;

    /**
     * @param fileName path of the image file.
     */
    public JImage(String fileName) {
        this(new ImageIcon(fileName));
    }

    public JImage(URL url) {
        this(new ImageIcon(url));
    }

    private JImage(ImageIcon icon) {
        this.image = icon.getImage();
        // getIconWidth and getIconHeight are -1 when the image couldn't be loaded, so the size is
        // clamped to 0.
        final Dimension d = new Dimension(Math.max(icon.getIconWidth(), 0), Math.max(icon.getIconHeight(), 0));
        this.setPreferredSize(d);
        this.setMinimumSize(d);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // An opaque component must paint its whole area.
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // The image is centered. When the component is smaller than the image, it is cropped
        // evenly on both sides.
        g.drawImage(this.image, (getWidth() - this.image.getWidth(null)) / 2, (getHeight() - this.image.getHeight(null)) / 2, this);
    }
}
