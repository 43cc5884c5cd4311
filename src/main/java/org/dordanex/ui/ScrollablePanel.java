package org.dordanex.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel that tells its scroll pane how to size it in each direction.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

    private static final long serialVersionUID = 1L;

    /**
     * How the panel is sized against its viewport in one direction.
     */
    public static enum ScrollableSizeHint {
        /**
         * The panel keeps its preferred size, and scrolls when the viewport is smaller.
         */
        NONE,
        /**
         * The panel fills a viewport larger than its preferred size, and scrolls when the viewport
         * is smaller.
         */
        FIT,
        /**
         * The panel always takes the size of the viewport, and never scrolls.
         */
        STRETCH
    }

    /**
     * By default the panel fits the viewport width and scrolls vertically at its preferred height.
     */
    private ScrollableSizeHint scrollableWidth = ScrollableSizeHint.FIT;
    private ScrollableSizeHint scrollableHeight = ScrollableSizeHint.NONE;
    private static final int UNIT_INCREMENT = 16;

    public ScrollablePanel() {
        super();
    }

    public final void setScrollableWidth(ScrollableSizeHint scrollableWidth) {
        this.scrollableWidth = scrollableWidth;
        // Revalidates so that the scroll pane sizes the panel again with the new hint.
        this.revalidate();
    }

    public final void setScrollableHeight(ScrollableSizeHint scrollableHeight) {
        this.scrollableHeight = scrollableHeight;
        this.revalidate();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return this.getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // The same step whatever the direction and position.
        return UNIT_INCREMENT;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One visible page per block scroll.
        return orientation == SwingConstants.HORIZONTAL ? visibleRect.width : visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return tracks(this.scrollableWidth, true);
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return tracks(this.scrollableHeight, false);
    }

    private boolean tracks(ScrollableSizeHint hint, boolean width) {
        if (hint == ScrollableSizeHint.STRETCH) {
            return true;
        } else if (hint == ScrollableSizeHint.FIT) {
            // FIT only tracks inside a viewport; elsewhere it acts as NONE.
            final Container parent = this.getParent();
            if (parent instanceof JViewport) {
                final Dimension pref = this.getPreferredSize();
                // Tracks only while the viewport is larger: a preferred width of 300 tracks a 400
                // wide viewport but scrolls in a 250 wide one.
                return width ? parent.getWidth() > pref.width : parent.getHeight() > pref.height;
            }
        }
        return false;
    }
}
