package org.dalvivia.lightui.swing.fonts;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

public class Fonts {

    /**
     * The resolution that the sizes given by LightUI elements are meant for.
     */
    private static final float BASE_DPI = 96f;

    /**
     * Negative means not yet computed; getDPI fills it once under the class lock.
     */
    private static float dpi = -1;

    /**
     * The scale factor of the sizes given by LightUI elements on this screen, e.g. 1.5 on a 144
     * DPI screen. Never less than 1, and 1 without a screen.
     * 
     * @return the scale factor.
     */
    public static synchronized float getDPI() {
        if (dpi < 0) {
            if (GraphicsEnvironment.isHeadless()) {
                dpi = 1f;
            } else {
                // A 72 DPI screen gives 0.75, raised to 1 so sizes never shrink.
                dpi = Math.max(1f, Toolkit.getDefaultToolkit().getScreenResolution() / BASE_DPI);
            }
        }
        return dpi;
    }
}
