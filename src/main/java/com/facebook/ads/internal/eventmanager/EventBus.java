/*
 * Publish/subscribe dispatcher that holds its listeners through weak references, grouped by the
 * event class each listener reports from getEventType. publish looks up listeners by the event's
 * exact runtime class and calls handle on those whose shouldHandle accepts it. A publish made from
 * inside a handler on the same thread is queued and delivered after the current event, so delivery
 * is in order and never nested. Cleared references are pruned lazily during register and delivery.
 */
package com.facebook.ads.internal.eventmanager;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class EventBus<T extends EventListener, E extends Event> {
    /**
     * Weak references mean registering never keeps a listener alive; entries left by collected
     * listeners are removed by pruneClearedRefs.
     */
    private final Map<Class<E>, List<WeakReference<T>>> listenersByType;
    private final Queue<E> pendingEvents = new ArrayDeque<>();

    public EventBus() {
        listenersByType = new HashMap<>();
    }

    /**
     * Compacts in place and keeps order: [A, cleared, B] copies A to slot 0 and B to slot 1, then
     * removes the last slot, leaving [A, B].
     */
    private void pruneClearedRefs(List<WeakReference<T>> refs) {
        if (refs != null) {
            int newSize = 0;

            for (int i = 0; i < refs.size(); i++) {
                WeakReference<T> ref = refs.get(i);
                if (ref.get() != null) {
                    refs.set(newSize++, ref);
                }
            }

            for (int i = refs.size() - 1; i >= newSize; i--) {
                refs.remove(i);
            }
        }
    }

    private void notifyListeners(E event) {
        if (listenersByType == null) {
            return;
        }
        List<WeakReference<T>> listeners = listenersByType.get(event.getClass());
        if (listeners == null) {
            return;
        }
        pruneClearedRefs(listeners);
        if (listeners.isEmpty()) {
            return;
        }
        // Iterates over a copy so a handler that registers another listener during delivery cannot
        // break the loop.
        for (WeakReference<T> ref : new ArrayList<>(listeners)) {
            T listener = ref.get();
            if (listener == null) {
                continue;
            }
            if (listener.shouldHandle(event)) {
                listener.handle(event);
            }
        }
    }

    public synchronized void publish(E event) {
        if (pendingEvents.isEmpty()) {
            // The head stays queued while it is delivered, so a nested publish sees a non-empty
            // queue and only appends. If X's handler publishes Y, Y is delivered once X is
            // removed.
            pendingEvents.add(event);
            while (!pendingEvents.isEmpty()) {
                notifyListeners(pendingEvents.peek());
                pendingEvents.remove();
            }
        } else {
            pendingEvents.add(event);
        }
    }

    public synchronized boolean register(T listener) {
        if (listener == null) {
            return false;
        }

        Class<E> eventType = listener.getEventType();

        if (listenersByType.get(eventType) == null) {
            listenersByType.put(eventType, new ArrayList<>());
        }

        List<WeakReference<T>> listeners = listenersByType.get(eventType);
        pruneClearedRefs(listeners);

        int size = listeners.size();
        // Duplicates are detected by identity, so registering the same listener twice returns
        // false the second time.
        for (int i = 0; i < size; i++) {
            if (listeners.get(i).get() == listener) {
                // Already registered.
                return false;
            }
        }

        return listeners.add(new WeakReference<>(listener));
    }

    public synchronized boolean unregister(@Nullable T listener) {
        if (listener == null) {
            return false;
        }
        List<WeakReference<T>> listeners = listenersByType.get(listener.getEventType());
        if (listeners == null) {
            return false;
        }
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            if (listeners.get(i).get() == listener) {
                // The reference is cleared instead of removed, and the next prune of this list
                // drops it.
                listeners.get(i).clear();
                return true;
            }
        }
        return false;
    }
}
