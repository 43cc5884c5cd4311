/*
 * A chat message with a fixed ID, sender, timestamp and text, and mutable flags marking it as new
 * and as internal. Its equals compares all six values, which the chat panel relies on to detect
 * when a reload needs a redraw.
 */
package org.dalvivia.erp.core.chat;

import java.time.Instant;

public class ChatMessage {

    private final int id;
    private final String from;
    private final Instant date;
    private final String message;
    /**
     * Package-visible and mutable, so the panel reads isInternal directly, and a flag change makes
     * two otherwise identical messages unequal.
     */
    boolean isNew;
    boolean isInternal;

    public ChatMessage(int id, String from, Instant date, String message, boolean isNew, boolean isInternal) {
        super();
        this.id = id;
        this.from = from;
        this.date = date;
        this.message = message;
        this.isNew = isNew;
        this.isInternal = isInternal;
    }

    public int getId() {
        return this.id;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isInternal() {
        return this.isInternal;
    }

    public void setInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public String getFrom() {
        return this.from;
    }

    public Instant getDate() {
        return this.date;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Returns true only when the ID, sender, date, text and both flags all match. A null sender,
     * date or text on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        ChatMessage m = (ChatMessage) obj;
        if (this.id == m.id && this.from.equals(m.from) && this.date.equals(m.date) && this.message.equals(m.message) && this.isNew == m.isNew && this.isInternal == m.isInternal) {
            return true;
        }
        return false;
    }

}
