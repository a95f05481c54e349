/*
 * Listener contract pairing an event class with a filter check and a handler.
 */
package com.facebook.ads.internal.eventmanager;

public interface EventListener<E extends Event> {

    Class<E> getEventType();

    boolean shouldHandle(E event);

    void handle(E event);
}
