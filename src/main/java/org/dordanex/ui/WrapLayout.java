package org.dordanex.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred size follows the rows it wraps into, so that a container using it
 * grows in height when its components no longer fit on one row.
 */
public class WrapLayout extends FlowLayout {

    private static final long serialVersionUID = 1L;

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    /**
     * The minimum size is the size of the wrapped rows of minimum sizes. Containers that must not
     * shrink below their preferred size (e.g. the lines of a grid) override getMinimumSize().
     */
    @Override
    public Dimension minimumLayoutSize(Container target) {
        final Dimension minimum = layoutSize(target, false);
        // The minimum is just under the wrapped width, 6 pixels less with a gap of 5, so that the
        // parent can give the container less width than its rows need.
        minimum.width -= (getHgap() + 1);
        return minimum;
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        // Holds the tree lock since the sizes of the components are read.
        synchronized (target.getTreeLock()) {
            // Before the first layout the target has no width: use the width of the first sized
            // ancestor, or no limit at all.
            Container container = target;
            while (container.getSize().width == 0 && container.getParent() != null) {
                container = container.getParent();
            }
            int targetWidth = container.getSize().width;
            if (targetWidth == 0) {
                // No sized ancestor, so everything fits on one row.
                targetWidth = Integer.MAX_VALUE;
            }

            final int hgap = getHgap();
            final int vgap = getVgap();
            final Insets insets = target.getInsets();
            // Gaps count on both sides, as FlowLayout leaves a gap before the first and after the
            // last component.
            final int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
            final int maxWidth = targetWidth - horizontalInsetsAndGap;

            final Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            final int count = target.getComponentCount();
            for (int i = 0; i < count; i++) {
                final Component m = target.getComponent(i);
                if (m.isVisible()) {
                    final Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                    // The first component of a row is placed even if it is wider than maxWidth, so
                    // a row is never empty.
                    if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
                        addRow(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    if (rowWidth != 0) {
                        rowWidth += hgap;
                    }
                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }
            // Closes the last row; with no visible component the size is only the insets and gaps.
            addRow(dim, rowWidth, rowHeight);

            dim.width += horizontalInsetsAndGap;
            dim.height += insets.top + insets.bottom + vgap * 2;
            return dim;
        }
    }

    private void addRow(Dimension dim, int rowWidth, int rowHeight) {
        dim.width = Math.max(dim.width, rowWidth);
        // vgap goes only between rows; the outer gaps are added by the caller.
        if (dim.height > 0) {
            dim.height += getVgap();
        }
        dim.height += rowHeight;
    }
}
