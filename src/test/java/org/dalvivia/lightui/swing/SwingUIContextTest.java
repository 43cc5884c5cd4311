/*
 * Builds light UI panels, creates their Swing components through a SwingUIContext without a
 * window, acts on those components on the event dispatch thread, and checks the elements. User
 * input is applied to the elements in the background, so each test polls with waitFor before
 * asserting. The cases cover form fields, a mouse press, swapping a nested panel in tree and UI,
 * and sending a chat message.
 */
package org.dalvivia.lightui.swing;

import static org.dalvivia.lightui.swing.EDT.onEDT;
import static org.dalvivia.lightui.swing.EDT.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dalvivia.erp.core.chat.ChatLightUIPanel;
import org.dalvivia.erp.core.chat.ChatMessage;
import org.dalvivia.erp.core.chat.ChatMessageProvider;
import org.dalvivia.lightui.FormLayouter;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUITextField;
import org.dalvivia.lightui.MouseEvent;
import org.dalvivia.lightui.MouseListener;
import org.dalvivia.lightui.listener.ActionEvent;
import org.junit.Test;

/**
 * The components of panel trees created through a SwingUIContext, without a window : the user
 * input on them reaches their elements.
 */
public class SwingUIContextTest {

    private static Component create(final SwingUIContext ctx, final LightUIPanel panel) throws Exception {
        // Components are created on the event dispatch thread, as Swing requires.
        return onEDT(() -> ctx.getComponentCreator().createComponent(null, panel));
    }

    @Test
    public void formInputReachesElements() throws Exception {
        // a form as FormLayouterDemo builds it, with a check box, a combo and a button
        final LightUIPanel panel = new LightUIPanel();
        final FormLayouter l = new FormLayouter(panel, 2);
        final LightUITextField field = new LightUITextField();
        field.setText("1");
        // The last argument 0 gives the number field a whole line.
        l.add("Num\u00e9ro", field, 0);
        final LightUICheckBox check = new LightUICheckBox("check me");
        l.add("Check", check);
        final LightUIComboBox combo = new LightUIComboBox();
        combo.addValue(new LightUIComboBoxElement(0, "Alpha"));
        combo.addValue(new LightUIComboBoxElement(1, "Beta"));
        l.add("Choices", combo);
        final LightUIButton button = new LightUIButton("Press me");
        panel.addNewLine(button);
        final List<String> events = new CopyOnWriteArrayList<>();
        for (final LightUIElement e : List.of(field, check, combo, button)) {
            // Each event is recorded as its type followed by the label of its source element.
            e.addActionListener((ActionEvent evt) -> events.add(evt.getType() + " " + ((LightUIElement) evt.getSource()).getLabel()));
        }

        final SwingUIContext ctx = new SwingUIContext();
        create(ctx, panel);
        // All Swing changes run in one block on the event dispatch thread.
        onEDT(() -> {
            final JTextField f = (JTextField) ctx.getComponent(field);
            assertEquals("1", f.getText());
            f.setText("12");
            ((JCheckBox) ctx.getComponent(check)).doClick();
            ((JComboBox<?>) ctx.getComponent(combo)).setSelectedIndex(1);
            ((JButton) ctx.getComponent(button)).doClick();
            return null;
        });
        // The wait lasts until every change has reached its element, including the button press.
        waitFor(() -> events.contains("button-pressed Press me") && "12".equals(field.getText()) && check.isChecked() && Integer.valueOf(1).equals(combo.getSelectedId()));
        assertEquals("Beta", combo.getSelectedValue().getValue1());
        // The combo has no label, so its event reads "selection-changed null".
        assertTrue(events.toString(), events.contains("value-changed check me") && events.contains("selection-changed null"));
    }

    @Test
    public void mouseEventOnLabel() throws Exception {
        final LightUIPanel panel = new LightUIPanel();
        final LightUILabel label = new LightUILabel("label");
        panel.addNewLine(label);
        final List<MouseEvent> pressed = new CopyOnWriteArrayList<>();
        label.addMouseListener(new MouseListener() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressed.add(e);
            }
        });
        final SwingUIContext ctx = new SwingUIContext();
        create(ctx, panel);
        onEDT(() -> {
            final JLabel c = (JLabel) ctx.getComponent(label);
            // The AWT event is at x 3, y 4 with one click of BUTTON1, which the light event must
            // report as x 3, y 4 and button 1.
            c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 3, 4, 1, false, java.awt.event.MouseEvent.BUTTON1));
            return null;
        });
        waitFor(() -> !pressed.isEmpty());
        assertSame(label, pressed.get(0).getSource());
        assertEquals(3, pressed.get(0).getX());
        assertEquals(4, pressed.get(0).getY());
        assertEquals(1, pressed.get(0).getButton());
    }

    @Test
    public void replaceNestedPanel() throws Exception {
        // as ReplaceUIFrame : a panel inside a panel is replaced by another
        final LightUIPanel content = new LightUIPanel();
        final LightUILine line = new LightUILine();
        line.addChild(new LightUILabel("Test"));
        final LightUIPanel toReplace = new LightUIPanel();
        toReplace.addNewLine(new LightUILabel("Hello"));
        line.addChild(toReplace);
        content.addLine(line);
        final SwingUIContext ctx = new SwingUIContext();
        create(ctx, content);
        // The old component is kept to check below that it was removed from its parent.
        final Component oldComp = onEDT(() -> ctx.getComponent(toReplace));

        final LightUIPanel newPanel = new LightUIPanel();
        final LightUIButton world = new LightUIButton("World");
        newPanel.addNewLine(world);
        // without a shown frame the element has no context : replace it in the tree, then in the UI
        toReplace.replaceBy(newPanel);
        ctx.replace(toReplace, newPanel);
        // The new button registered in the context shows that the UI replacement has been carried
        // out.
        waitFor(() -> ctx.getLightUIElement(world.getUUID()) != null);
        onEDT(() -> {
            final Component newComp = ctx.getComponent(newPanel);
            assertSame(ctx.getComponent(content), newComp.getParent());
            assertEquals(null, oldComp.getParent());
            assertEquals("World", ((JButton) ctx.getComponent(world)).getText());
            return null;
        });
        // The replaced panel's UUID no longer resolves to an element.
        assertEquals(null, ctx.getLightUIElement(toReplace.getUUID()));
    }

    @Test
    public void chatMessageTyped() throws Exception {
        final List<ChatMessage> messages = new ArrayList<>();
        // One message is 25 hours old and one is 2 minutes old, so they always fall on two
        // different days.
        messages.add(new ChatMessage(1, "Client", Instant.now().minusSeconds(25 * 60 * 60), "Bonjour", true, false));
        messages.add(new ChatMessage(2, "Thomas", Instant.now().minusSeconds(120), "Bonjour Monsieur", true, false));
        final ChatLightUIPanel chat = new ChatLightUIPanel(new ChatMessageProvider() {
            @Override
            public synchronized List<ChatMessage> fetchMessages() {
                return new ArrayList<>(messages);
            }

            @Override
            public synchronized ChatMessage addMessage(String text, boolean internal) {
                // Each added message gets the next id and keeps the internal flag it was sent
                // with.
                final ChatMessage m = new ChatMessage(messages.size() + 1, "Pierre", Instant.now(), text, false, internal);
                messages.add(m);
                return m;
            }
        });
        final SwingUIContext ctx = new SwingUIContext();
        create(ctx, chat);
        // The message list is the first element of the chat panel's first line.
        final LightUIPanel list = (LightUIPanel) chat.getChild(0, LightUILine.class).getChild(0);
        try {
            onEDT(() -> {
                // The input text area sits inside a scroll pane, as its viewport view.
                final JTextArea area = (JTextArea) ((JScrollPane) ctx.getComponent(chat.getChild(1, LightUILine.class).getChild(0))).getViewport().getView();
                area.setText("Un devis");
                ((JButton) ctx.getComponent(chat.getChild(1, LightUILine.class).getChild(1))).doClick();
                return null;
            });
            // two days, one line per message and per day
            waitFor(() -> list.getChildrenCount() >= 5);
        } finally {
            // The chat panel is destroyed even when the wait times out.
            chat.destroy();
        }
        assertEquals("Un devis", messages.get(2).getMessage());
        // The sent message was stored as internal.
        assertTrue(messages.get(2).isInternal());
    }
}
