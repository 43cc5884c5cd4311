/*
 * Starts a standalone demo of the chat panel. It uses an in-memory list of six sample messages as
 * the message provider, shows the panel in a flat-styled Swing frame, and starts the panel's
 * polling once the frame is visible. The same list is shared by fetchMessages and addMessage, so
 * messages sent from the panel show up on the next reload.
 */
package org.dalvivia.erp.core.chat;

import java.awt.Component;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.swing.SwingUIContext;

public class ChatLightUIFrame extends LightUIFrame {

    public static void main(String[] args) {
        // Shared backing store: fetchMessages returns this list itself, and addMessage appends to
        // it.
        final List<ChatMessage> l = new ArrayList<ChatMessage>();
        // 25 × 60 × 60 = 90,000 seconds, which is more than a day ago, so this message normally
        // falls on an earlier day and gets its own date header.
        l.add(new ChatMessage(1, "Client", Instant.now().minusSeconds(25 * 60 * 60), "Bonjour", true, false));
        l.add(new ChatMessage(2, "Thomas", Instant.now().minusSeconds(120), "Bonjour Monsieur", true, false));
        l.add(new ChatMessage(3, "Client", Instant.now().minusSeconds(100), "Bonjour Thomas", true, false));
        // The last argument is true, so the panel draws this message as internal, with a grey
        // background.
        l.add(new ChatMessage(4, "Pierre", Instant.now().minusSeconds(80), "Je m'en occupe.\nA++", true, true));
        l.add(new ChatMessage(5, "Pierre", Instant.now().minusSeconds(79), "Bonjour,\nComment puis je vous aider?", true, false));
        l.add(new ChatMessage(6, "Client", Instant.now().minusSeconds(79), "Je souhaiterais un devis pour un module avec prise en charge de l'installation et de la configuration des postes.", true, false));

        ChatLightUIFrame frame = new ChatLightUIFrame();
        final ChatLightUIPanel panel = new ChatLightUIPanel(new ChatMessageProvider() {
            @Override
            public List<ChatMessage> fetchMessages() {
                return l;
            }

            @Override
            public ChatMessage addMessage(String text, boolean internal) {
                // The ID is the list size plus one (7 for the first sent message). The sender is
                // always "Pierre", and the message is not new.
                final ChatMessage m = new ChatMessage(l.size() + 1, "Pierre", Instant.now(), text, false, internal);
                l.add(m);
                return m;
            }

        });
        // Prints the panel's element tree to standard output before it is displayed.
        panel.dump(System.out, 0, false);
        frame.setContentPanel(panel);
        final SwingUIContext context = new SwingUIContext();
        context.setupFlat();
        // what follows needs the frame : wait until it is shown
        context.showFrame(frame).toCompletableFuture().join();
        // The first fetch runs immediately, with a delay of 0, and then repeats every 30 seconds.
        panel.reloadAndSchedule();

        // The Swing component for the panel is looked up on the event thread after the frame has
        // been shown.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                Component c = context.getComponent(panel);
                System.out.println("ChatLightUIFrame.main()" + c);
            }
        });
    }
}
