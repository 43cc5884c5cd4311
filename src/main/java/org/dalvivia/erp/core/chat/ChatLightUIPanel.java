/*
 * A chat panel that displays messages from a ChatMessageProvider, grouped under day headers, and
 * lets the user post new ones. A shared scheduler reloads the messages every 30 seconds on a
 * background thread. Each reload sorts the fetched list by date and compares it with the list
 * currently shown. The panel rebuilds its lines on the Swing thread only when the two lists
 * differ. A null fetch stops polling and disables the input, and destroy cancels the polling task.
 */
package org.dalvivia.erp.core.chat;

import java.awt.Color;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.dordanex.utils.concurrent.ThreadFactory;
import org.dalvivia.lightui.LightUIBadge;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUIText;
import org.dalvivia.lightui.LightUITextArea;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

/**
 * Panneau affichant une liste de messages et permettant d'en ajouter.
 * 
 */
public class ChatLightUIPanel extends LightUIPanel {

    /**
     * Shared by all panels: two threads at minimum priority. After shutdown, neither periodic nor
     * delayed tasks run, and the unconfigurable wrapper stops callers from changing these
     * settings.
     */
    private final static ScheduledExecutorService EXEC;

    static {
        final ScheduledThreadPoolExecutor tmpExec = new ScheduledThreadPoolExecutor(2, new ThreadFactory("ChatLightUIPanel #", true).setPriority(Thread.MIN_PRIORITY));
        tmpExec.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        tmpExec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        EXEC = Executors.unconfigurableScheduledExecutorService(tmpExec);
    }

    /**
     * Called from the scheduler thread to fetch messages and from the button handler to add them.
     */
    private final ChatMessageProvider chatMessageProvider;
    private final LightUIPanel list;
    /**
     * The messages currently displayed, kept sorted by date. Only the runnable posted to the Swing
     * thread modifies it.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    @GuardedBy("this")
    private ScheduledFuture<?> future;
    private final LightUICheckBox check;
    private final LightUIButton bAddMessage;
    private final LightUITextArea area;

    /**
     * Lays the panel out in three lines: the scrollable message list, which takes the spare space;
     * the text area with the send button; and the client-visibility checkbox.
     */
    public ChatLightUIPanel(ChatMessageProvider chatMessageProvider) {
        this.chatMessageProvider = chatMessageProvider;
        this.setBackgroundColor(Color.WHITE);
        // ligne generale
        final LightUILine l1 = new LightUILine();
        l1.setWeightX(1);
        l1.setWeightY(1);
        l1.setVerticalAlignment(0);
        l1.setFillHeight(true);
        l1.setFillWidth(true);
        // Generation list
        list = new LightUIPanel();
        // Generation des lignes
        list.setWeightX(1);
        list.setId("messagelistpanel");
        list.setFillWidth(true);
        list.setFillHeight(true);
        list.setGridWidth(2);
        list.setVerticallyScrollable(true);
        list.setBackgroundColor(Color.WHITE);
        l1.addChild(list);
        this.addLine(l1);

        final LightUILine l2 = new LightUILine();
        l2.setFillWidth(true);
        // Text area
        this.area = new LightUITextArea();
        this.area.setMinHeight(90);
        this.area.setFillWidth(true);
        this.area.setWeightX(1);
        l2.addChild(this.area);
        // Button
        this.bAddMessage = new LightUIButton(">");
        this.bAddMessage.setMarginLeft(5);
        this.bAddMessage.setVerticalAlignment(0);
        l2.addChild(this.bAddMessage);
        this.addLine(l2);
        // Check box
        final LightUILine l3 = new LightUILine();
        l3.setGridAlignment(LightUILine.GridAlign.LEFT);
        this.check = new LightUICheckBox("visible par le client");
        l3.addChild(this.check);
        this.addLine(l3);

        this.bAddMessage.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // When the box is unchecked the message is internal, so only a checked box makes
                // it visible to the client.
                final ChatMessage message = chatMessageProvider.addMessage(area.getText(), !check.isChecked());
                // The provider returns null when it cannot add the message. An error is shown, but
                // the text is still cleared and the list is still reloaded.
                if (message == null) {
                    evt.getContext().showErrorMessage(evt.getUIElement(), "Merci de sélectionner une demande PIC", "");
                }

                area.setText("");
                area.update();
                // Restarts polling with no delay, so the new message appears at once instead of
                // waiting up to 30 seconds.
                reloadAndSchedule();
            }
        });
    }

    @Override
    public void destroy() {
        // Cancels polling under the monitor before the panel is destroyed, interrupting a reload
        // if one is running, so no further reloads are queued.
        synchronized (this) {
            if (this.future != null) {
                this.future.cancel(true);
                this.future = null;
            }
        }
        super.destroy();
    }

    /**
     * Must not be called after destroy. Each call replaces the existing task, so only one polling
     * task exists per panel.
     */
    public void reloadAndSchedule() {
        if (isDestroyed()) {
            throw new IllegalStateException("Already destroyed");
        }
        synchronized (this) {
            if (future != null) {
                this.future.cancel(true);
            }
            // With a fixed delay, the next run starts 30 seconds after the previous one finishes.
            // Runtime exceptions are caught because a task that throws is never run again by the
            // scheduler.
            this.future = EXEC.scheduleWithFixedDelay(() -> {
                try {
                    reloadList();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, 0, 30, TimeUnit.SECONDS);
        }
    }

    /**
     * Sorts by date and inserts a day header before the first message and whenever the Paris
     * calendar day changes. For example, messages at 23:50 and at 00:10 the next day get two
     * headers.
     */
    private void fillList(LightUIPanel list, List<ChatMessage> messages) {
        Collections.sort(messages, new Comparator<ChatMessage>() {

            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        final ZoneId zone = ZoneId.of("Europe/Paris");
        ZonedDateTime last = null;
        // "eeee" is the full day-of-week name in the default locale, followed by the numeric date.
        final DateTimeFormatter df = DateTimeFormatter.ofPattern("eeee dd/MM/yyyy");
        for (final ChatMessage m : messages) {
            if (last == null) {
                addTimeLine(list, ZonedDateTime.ofInstant(m.getDate(), zone), df);
                last = ZonedDateTime.ofInstant(m.getDate(), zone);
            } else {
                final ZonedDateTime instant = ZonedDateTime.ofInstant(m.getDate(), zone);
                // Day-of-year alone would match the same day in different years, so the year is
                // compared too.
                if (last.getDayOfYear() != instant.getDayOfYear() || last.getYear() != instant.getYear()) {
                    addTimeLine(list, instant, df);
                    last = instant;
                }
            }
            addMessageLine(list, m);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (!enabled) {
                this.area.setText("");
            }
            this.area.setEnabled(enabled);
            this.bAddMessage.setEnabled(enabled);
            this.check.setEnabled(enabled);
            this.update();
        }
    }

    /**
     * Runs on the scheduler thread. The fetch happens here, but every UI change is posted to the
     * Swing thread.
     */
    private void reloadList() {

        List<ChatMessage> newMessages = this.chatMessageProvider.fetchMessages();
        if (newMessages != null) {
            // Sorting by date makes the equality check below independent of the order the provider
            // returns.
            Collections.sort(newMessages, new Comparator<ChatMessage>() {

                @Override
                public int compare(ChatMessage o1, ChatMessage o2) {
                    return o1.getDate().compareTo(o2.getDate());
                }
            });
        } else {
            // A null result stops polling. The field is kept, so a later reloadAndSchedule cancels
            // it again and then reschedules.
            synchronized (this) {
                if (this.future != null) {
                    this.future.cancel(true);
                }
            }
        }
        SwingUtilities.invokeLater(() -> {
            setEnabled(newMessages != null);
            if (newMessages != null) {
                // The comparison is element by element using ChatMessage.equals, which includes
                // the new and internal flags, so a flag change also triggers a rebuild. Unchanged
                // polls leave the display as it is.
                final boolean changed = !messages.equals(newMessages);
                if (changed) {
                    list.clear();
                    messages.clear();
                    messages.addAll(newMessages);
                    fillList(list, messages);
                    list.update();
                }
            }
        });

    }

    /**
     * Adds a full-width, light-blue header showing the date in upper case.
     */
    private void addTimeLine(LightUIPanel list, ZonedDateTime time, DateTimeFormatter df) {
        final LightUILine lTitle = new LightUILine();
        lTitle.setGridAlignment(LightUILine.GridAlign.LEFT);
        final LightUILabel child = new LightUILabel(df.format(time).toUpperCase(), false);
        child.setFillWidth(true);
        child.setWeightX(1);
        child.setHorizontalAlignment(1);

        child.setForeColor(Color.DARK_GRAY);
        child.setBackgroundColor(new Color(232, 242, 252));

        lTitle.addChild(child);

        list.addLine(lTitle);
    }

    /**
     * Wraps each message in its own panel whose ID is "message_line_panel" followed by the message
     * ID. A title line shows the sender, the formatted time and, for new messages, an orange
     * "NOUVEAU" badge, and the text goes on a second line.
     */
    private void addMessageLine(LightUIPanel list, final ChatMessage m) {
        final LightUIPanel p = new LightUIPanel();
        p.setId("message_line_panel" + m.getId());
        p.setFillWidth(true);
        p.setWeightX(1);
        final LightUILine lTitle = new LightUILine();
        lTitle.setWeightX(1);
        lTitle.setFillWidth(true);
        lTitle.setGridAlignment(LightUILine.GridAlign.LEFT);

        final LightUILabel lableFrom = new LightUILabel(m.getFrom(), true);

        lableFrom.setMarginLeft(2);
        lTitle.addChild(lableFrom);
        final LightUILabel labelDate = new LightUILabel(formatDate(m.getDate()));
        labelDate.setMarginLeft(5);

        lTitle.addChild(labelDate);

        if (m.isNew()) {
            final LightUIBadge labelNew = new LightUIBadge("NOUVEAU");
            labelNew.setForeColor(Color.WHITE);
            labelNew.setBackgroundColor(Color.ORANGE);
            labelNew.setMarginLeft(5);

            lTitle.addChild(labelNew);
        }
        p.addLine(lTitle);

        final LightUILine lMessage = new LightUILine();
        lMessage.setFillWidth(true);
        lMessage.setWeightX(1);

        final LightUIText textMessage = new LightUIText(m.getMessage());
        // Internal messages get a grey background on both the text and the wrapping panel; the
        // others use dark grey text.
        if (m.isInternal) {
            final Color internalColor = new Color(230, 230, 230);
            textMessage.setBackgroundColor(internalColor);

            p.setBackgroundColor(internalColor);

        } else {
            textMessage.setForeColor(Color.DARK_GRAY);
            lTitle.setForeColor(Color.DARK_GRAY);
        }
        textMessage.setFillWidth(true);
        textMessage.setWeightX(1);

        lMessage.addChild(textMessage);
        p.addLine(lMessage);
        final LightUILine l = new LightUILine();
        l.setFillWidth(true);
        l.setFillHeight(true);
        l.setWeightX(1);
        l.setWeightY(0);

        l.addChild(p);
        list.addLine(l);
        // Clicking the text only prints it to standard output.
        textMessage.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("ChatLightUIPanel.addMessageLine(...).new LightUIActionListener() {...}.actionPerformed()" + m.getMessage());

            }
        });

    }

    /**
     * Compares the message's year and day-of-year with today's in Paris. For example, a message
     * sent at 14:05 today gives "Ajourd'hui à 14:05", and any other day gives "Le dd/MM/yyyy à
     * HH:mm".
     */
    private String formatDate(Instant date) {
        final ZoneId zone = ZoneId.of("Europe/Paris");
        final ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), zone);
        final long year = now.getYear();
        final long day = now.getDayOfYear();
        final DateTimeFormatter df = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        final DateTimeFormatter hf = DateTimeFormatter.ofPattern("HH:mm");

        ZonedDateTime time = ZonedDateTime.ofInstant(date, zone);
        if (time.getYear() == year && time.getDayOfYear() == day) {

            return "Ajourd'hui à " + hf.format(time);
        } else {
            return "Le " + df.format(time) + " à " + hf.format(time);

        }
    }

}
