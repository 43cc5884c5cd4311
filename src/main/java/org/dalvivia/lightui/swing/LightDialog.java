package org.dalvivia.lightui.swing;

import java.awt.Window;

import javax.swing.JDialog;

import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIPanel;

/**
 * The window of a modal LightUIFrame, see {@link LightFrame}.
 */
public class LightDialog extends JDialog implements LightWindow {

    private static final long serialVersionUID = 1L;

    /**
     * @param frame the frame.
     * @param owner the window blocked by this one, <code>null</code> for none.
     */
    private final LightUIFrame frame;

    public LightDialog(final LightUIFrame frame, final Window owner) {
        // A modal frame uses DOCUMENT_MODAL, so it blocks only the windows of its owner's document
        // and not every window of the application.
        super(owner, frame.getTitle(), frame.isModal() ? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
        this.frame = frame;
        // init must run after this.frame is set, because init calls setContentPanel, which reads
        // this.frame.
        LightFrame.init(this, frame);
    }

    @Override
    public void setContentPanel(final AbstractSwingUIContext context, final LightUIPanel panel) {
        LightFrame.setContentPanel(this, this.frame, context, panel);
    }
}
