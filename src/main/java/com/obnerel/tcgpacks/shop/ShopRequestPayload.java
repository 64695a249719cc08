/*
 * Carries one buy or sell request from client to server. The request holds an action ordinal, a
 * set name, a card number, a count and a variant id. of() builds a request from the Action enum
 * and a Variant. actionEnum() turns the received ordinal back into an Action.
 */
package com.obnerel.tcgpacks.shop;

import com.obnerel.tcgpacks.card.Variant;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A buy/sell request: kind + set + card number + count + variant. */
public record ShopRequestPayload(int action, String set, int number, int count, String variant) implements CustomPacketPayload {

    public static final Type<ShopRequestPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "shop_request"));

    /**
     * The fields are written and read in this exact order, so reordering these lines changes the
     * wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopRequestPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, ShopRequestPayload::action,
        ByteBufCodecs.STRING_UTF8, ShopRequestPayload::set,
        ByteBufCodecs.VAR_INT, ShopRequestPayload::number,
        ByteBufCodecs.VAR_INT, ShopRequestPayload::count,
        ByteBufCodecs.STRING_UTF8, ShopRequestPayload::variant, ShopRequestPayload::new);

    /** Request kinds, sent as their ordinal. */
    public enum Action { BUY_BOOSTER, BUY_CARD, SELL_BOOSTER, SELL_CARD, BUY_BOX, SELL_BOX,
        /**
         * Actions are sent by ordinal, so inserting or reordering constants shifts the meaning of
         * numbers that are already in use.
         */
        BUY_BINDER,
        BUY_PRODUCT, SELL_PRODUCT,
        BUY_FURNISHING }

    public static ShopRequestPayload of(Action action, String set, int number, int count, Variant variant) {
        return new ShopRequestPayload(action.ordinal(), set, number, count, variant.id());
    }

    public Action actionEnum() {
        // There are ten actions, so only 0 to 9 map to one; for example, 10 or -1 yields null.
        return action >= 0 && action < Action.values().length ? Action.values()[action] : null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
