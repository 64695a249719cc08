// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a mod's own message with its type id.
package net.minecraft.network.protocol.common.custom;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** A payload that names its type; the type's registered stream codec writes and reads it. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id a payload is registered and sent under. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }

    /** A payload type with its codec. */
    record TypeAndCodec<B extends ByteBuf, T extends CustomPacketPayload>(Type<T> type, StreamCodec<B, T> codec) {
    }
}
