// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: fired before and after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    /** Before the client ticks. */
    public static class Pre extends ClientTickEvent {
        public Pre() {
        }
    }

    /** After the client ticked. */
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
