// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: holds the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** NeoForge's main class: the game event bus. */
public final class NeoForge {
    /** The bus for game events (ticks, block breaks, commands, ...). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
