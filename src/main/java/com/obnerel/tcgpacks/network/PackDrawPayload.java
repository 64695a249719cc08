/*
 * Carries one flag from client to server: false asks the server to draw the next card of the open
 * pack, true asks it to end the opening.
 */
package com.obnerel.tcgpacks.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server: draw the next card of the pack, or close the screen. */
public record PackDrawPayload(boolean close) implements CustomPacketPayload {

    public static final Type<PackDrawPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "pack_draw"));

    /**
     * The wire form is the single BOOL; decoding rebuilds the record through its canonical
     * constructor.
     */
    public static final StreamCodec<ByteBuf, PackDrawPayload> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.BOOL, PackDrawPayload::close, PackDrawPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
