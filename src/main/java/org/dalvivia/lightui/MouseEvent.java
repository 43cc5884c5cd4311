package org.dalvivia.lightui;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * A mouse event on an element. The UI contexts send its values as a list : x, y (in the
 * coordinates of the element), button (1 for the left one) and click count.
 */
public class MouseEvent {

    /**
     * Create the event from the values sent by a UI context and pass it to f.
     * 
     * @param element the element under the mouse.
     * @param values x, y, button and click count ; missing values are 0.
     * @param f what to do with the event, eg LightUIElement::fireMouseClicked.
     */
    public static void fire(LightUIElement element, List<?> values, BiConsumer<LightUIElement, MouseEvent> f) {
        // The values are read in the order x, y, button, click count.
        final MouseEvent evt = new MouseEvent(element, getInt(values, 0), getInt(values, 1), getInt(values, 2), getInt(values, 3));
        f.accept(element, evt);
    }

    private static int getInt(List<?> values, int index) {
        // A null list, a short list or a null entry gives 0. A click sent with only x and y has
        // button 0 and click count 0.
        if (values == null || index >= values.size() || values.get(index) == null) {
            return 0;
        }
        // Any Number is accepted and truncated by intValue, so 12.7 gives 12. A value that isn't a
        // Number throws ClassCastException.
        return ((Number) values.get(index)).intValue();
    }

    private final LightUIElement source;
    private final int x;
    private final int y;
    private final int button;
    private final int clickCount;

    public MouseEvent(LightUIElement source, int x, int y, int button, int clickCount) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.button = button;
        this.clickCount = clickCount;
    }

    /**
     * Declared as Object, but it always returns the element given to the constructor.
     */
    public Object getSource() {
        return this.source;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getButton() {
        return this.button;
    }

    public int getClickCount() {
        return this.clickCount;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " (" + this.x + ", " + this.y + ") button:" + this.button + " clicks:" + this.clickCount + " on " + this.source;
    }
}
