// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a mod's own message with its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A payload that names its type; the type's registered stream codec writes and reads it. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id a payload is registered and sent under. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
