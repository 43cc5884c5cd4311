package org.dalvivia.erp.core.chat;

import java.util.List;

/**
 * Interface that provides access to a list of <code>ChatMessage</code>.
 * 
 */
public interface ChatMessageProvider {

    /**
     * Returning null disables the chat panel and stops its polling.
     */
    List<ChatMessage> fetchMessages();

    /**
     * Returns null when the message cannot be added.
     */
    ChatMessage addMessage(String text, boolean internal);

}
