package com.belrarix.amm.v2.telegram;

/**
 * Listener called by a telegram; the event carries no details.
 */
public interface ITelegramStatusSubscriber {

    /**
     * Event fired from a telegram when it has been changed.
     */
    public void telegramStatusChangedEvent();

}
