// Stand-in for FML's net.neoforged.fml.event.lifecycle.ModLifecycleEvent: a loading-stage event on a mod's bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

/** A loading-stage event for one mod. */
public abstract class ModLifecycleEvent extends Event implements IModBusEvent {
    protected ModLifecycleEvent(ModContainer container) {
    }
}
