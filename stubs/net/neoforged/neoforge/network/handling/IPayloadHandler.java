// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler: the code that acts on a received payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Handles payloads of type T. */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
