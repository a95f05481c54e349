/*
 * Tests EventBus with a Recorder listener that accepts only non-negative Pings and, while handling
 * Ping 1, publishes Ping 2 on the same bus. The expected trace shows that a nested publish runs
 * only after the current handler finishes, not inside it. It also checks that a duplicate register
 * returns false and that an unregistered listener receives nothing.
 */
package com.facebook.ads.internal.eventmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventBusTest {

    private static class Ping implements Event {
        private final int number;

        Ping(int number) {
            this.number = number;
        }
    }

    private static class Recorder implements EventListener<Ping> {
        private final List<String> seen = new ArrayList<>();
        /**
         * Set after construction so that handle can publish back onto the bus under test.
         */
        private EventBus<Recorder, Ping> bus;

        @Override
        public Class<Ping> getEventType() {
            return Ping.class;
        }

        @Override
        public boolean shouldHandle(Ping event) {
            return event.number >= 0;
        }

        @Override
        public void handle(Ping event) {
            seen.add("start " + event.number);
            if (event.number == 1) {
                bus.publish(new Ping(2));
            }
            seen.add("end " + event.number);
        }
    }

    @Test
    public void deliversAcceptedEventsInOrderToRegisteredListeners() {
        EventBus<Recorder, Ping> bus = new EventBus<>();
        Recorder recorder = new Recorder();
        recorder.bus = bus;

        assertTrue(bus.register(recorder));
        assertFalse(bus.register(recorder));
        // Ping -1 fails shouldHandle and must leave nothing in seen.
        bus.publish(new Ping(-1));
        bus.publish(new Ping(1));
        assertEquals(List.of("start 1", "end 1", "start 2", "end 2"), recorder.seen);

        assertTrue(bus.unregister(recorder));
        bus.publish(new Ping(3));
        assertEquals(4, recorder.seen.size());
    }
}
