/*
 * Sends the server's chosen pack to the client as a set id, a list of card numbers, one variant
 * string and a list of variant strings.
 */
package com.obnerel.tcgpacks.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: here is the pack to play, open the cinematic. */
public record PackOpenPayload(
    String set,
    List<Integer> numbers,
    String variant,
    List<String> variants) implements CustomPacketPayload {

    public static final Type<PackOpenPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "pack_open"));

    /**
     * The order of the pairs fixes the wire order, so both sides must share this codec. Each list
     * codec writes its element count before the elements. Nothing here ties the length of numbers
     * to the length of variants.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PackOpenPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PackOpenPayload::set,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), PackOpenPayload::numbers,
            ByteBufCodecs.STRING_UTF8, PackOpenPayload::variant,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), PackOpenPayload::variants,
            PackOpenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
