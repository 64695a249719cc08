// Stand-in for FML's net.neoforged.fml.event.IModBusEvent: marks events posted on a mod's own bus.
package net.neoforged.fml.event;

/** Marker for events that go on a mod's bus rather than the game bus. */
public interface IModBusEvent {
}
