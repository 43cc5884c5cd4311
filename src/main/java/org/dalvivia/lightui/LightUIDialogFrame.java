package org.dalvivia.lightui;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

/**
 * A modal frame showing an element and one button per option. The index of the option the user
 * pressed is returned by {@link #waitAndClose(long)}.
 */
public class LightUIDialogFrame extends LightUIFrame {

    private static final long serialVersionUID = 1L;

    public static enum OptionType {
        /** The buttons are the given options. */
        DEFAULT
    }

    private final OptionType optionType;
    private final UIContext.MessageType messageType;
    private final CompletableFuture<Integer> result = new CompletableFuture<>();

    /**
     * @param owner the frame this dialog blocks.
     * @param content what to show, eg a text.
     * @param title the title.
     * @param optionType the kind of options.
     * @param messageType the kind of message, eg an error.
     * @param options the labels of the buttons.
     */
    public LightUIDialogFrame(LightUIFrame owner, LightUIElement content, String title, OptionType optionType, UIContext.MessageType messageType, List<String> options) {
        super(null);
        this.setTitle(title);
        this.setModal(true);
        this.setOwner(owner);
        this.optionType = optionType;
        this.messageType = messageType;

        final LightUIPanel panel = new LightUIPanel();
        final LightUILine contentLine = panel.addNewLine(content);
        contentLine.setWeightY(1);
        contentLine.setFillHeight(true);
        content.setFillWidth(true);
        content.setWeightX(1);
        this.setContentPanel(panel);

        final LightUIPanel footer = new LightUIPanel();
        final LightUILine buttons = new LightUILine();
        buttons.setGridAlignment(LightUILine.GridAlign.RIGHT);
        for (int i = 0; i < options.size(); i++) {
            // Each listener needs its own effectively final copy of the loop index.
            final int index = i;
            final LightUIButton b = new LightUIButton(options.get(i));
            b.setMarginLeft(5);
            b.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Completed before close() so that the -1 from closed() is ignored. Only the
                    // first completion of the future counts, so the pressed index wins.
                    LightUIDialogFrame.this.result.complete(index);
                    LightUIDialogFrame.this.close();
                }
            });
            buttons.addChild(b);
        }
        footer.addLine(buttons);
        this.setFooterPanel(footer);
    }

    public OptionType getOptionType() {
        return this.optionType;
    }

    public UIContext.MessageType getMessageType() {
        return this.messageType;
    }

    @Override
    public void closed() {
        // closed without pressing a button
        this.result.complete(-1);
        super.closed();
    }

    /**
     * Wait for the user to press a button, then close this dialog.
     * 
     * @param timeout the maximum number of seconds to wait.
     * @return the index of the pressed option, -1 if the dialog was closed, the time ran out or
     *         the thread was interrupted.
     */
    public int waitAndClose(long timeout) {
        int res;
        try {
            // Blocks the calling thread for up to timeout seconds.
            res = this.result.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            res = -1;
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers can still see the interruption.
            Thread.currentThread().interrupt();
            res = -1;
        }
        // After a button press the dialog is already closed. Only a timeout or an interrupt leaves
        // it open here.
        if (!this.isClosed()) {
            this.close();
        }
        return res;
    }
}
