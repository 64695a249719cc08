/*
 * A server-to-client reply with a chat message and a flag that marks whether the shop action
 * succeeded.
 */
package com.obnerel.tcgpacks.shop;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Outcome message shown to the player. */
public record ShopResultPayload(Component message, boolean ok) implements CustomPacketPayload {

    public static final Type<ShopResultPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "shop_result"));

    /**
     * The message is encoded with the component stream codec and followed by one boolean, in that
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopResultPayload> STREAM_CODEC = StreamCodec.composite(
        ComponentSerialization.STREAM_CODEC, ShopResultPayload::message,
        ByteBufCodecs.BOOL, ShopResultPayload::ok, ShopResultPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
