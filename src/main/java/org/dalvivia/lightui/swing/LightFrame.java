package org.dalvivia.lightui.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIPanel;

/**
 * The window of a LightUIFrame that isn't modal. Created by the context showing the frame, it is
 * mapped to the frame and shows its content panel, and its footer panel below.
 */
public class LightFrame extends JFrame implements LightWindow {

    private static final long serialVersionUID = 1L;

    /**
     * Map the frame to its window, fill the window and size it.
     */
    static <W extends Window & RootPaneContainer & LightWindow> void init(final W window, final LightUIFrame frame) {
        final AbstractSwingUIContext context = (AbstractSwingUIContext) frame.getContext();
        // The window is mapped to the frame before any of its panels are created.
        context.mapElement(frame, window);
        // setContentPanel casts the content pane's layout to BorderLayout, so this layout must be
        // set before the first panel is added.
        window.getContentPane().setLayout(new BorderLayout());
        window.setContentPanel(context, frame.getContentPanel());
        if (frame.getFooterPanel() != null) {
            // The footer goes through the same method and lands at SOUTH because it is
            // frame.getFooterPanel().
            window.setContentPanel(context, frame.getFooterPanel());
        }
        // pack comes first so that a dimension the frame leaves null keeps its packed value. Only
        // the given width or height is replaced, and it is scaled.
        window.pack();
        if (frame.getWidth() != null || frame.getHeight() != null) {
            final Dimension size = window.getSize();
            if (frame.getWidth() != null)
                size.width = ComponentCreator.scale(frame.getWidth());
            if (frame.getHeight() != null)
                size.height = ComponentCreator.scale(frame.getHeight());
            window.setSize(size);
        }
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // closed by the user, or by the context that already unmapped the frame
                frame.forEachDescendant(elem -> context.unMap(elem));
                // frameClosed runs only after every descendant of the frame has been unmapped.
                context.frameClosed(frame);
            }
        });
    }

    /**
     * Show a panel of the frame : the footer panel at the bottom, any other in the center.
     */
    static void setContentPanel(final RootPaneContainer window, final LightUIFrame frame, final AbstractSwingUIContext context, final LightUIPanel panel) {
        final Container contentPane = window.getContentPane();
        // Without the null check, a null panel would match a null footer and clear SOUTH. A null
        // panel therefore always clears CENTER.
        final String place = panel != null && panel == frame.getFooterPanel() ? BorderLayout.SOUTH : BorderLayout.CENTER;
        // Any earlier panel at the same place is removed, so there is at most one component per
        // place.
        final Component old = ((BorderLayout) contentPane.getLayout()).getLayoutComponent(place);
        if (old != null) {
            contentPane.remove(old);
        }
        if (panel != null) {
            // No parent panel is passed, since a frame's panels are top-level.
            final JComponent comp = context.getComponentCreator().createComponent(null, panel);
            contentPane.add(comp, place);
        }
        // The content may change while the window is already shown, so the layout and painting
        // must be refreshed here.
        contentPane.revalidate();
        contentPane.repaint();
    }

    private final LightUIFrame frame;

    public LightFrame(final LightUIFrame frame) {
        super(frame.getTitle());
        this.frame = frame;
        // init must run after this.frame is set, because init calls setContentPanel, which reads
        // this.frame.
        init(this, frame);
    }

    @Override
    public void setContentPanel(final AbstractSwingUIContext context, final LightUIPanel panel) {
        setContentPanel(this, this.frame, context, panel);
    }
}
