package com.teldevio.home.spriteData;

/**
 * An EventBus message; the text names what happened (usually an intent key string).
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
