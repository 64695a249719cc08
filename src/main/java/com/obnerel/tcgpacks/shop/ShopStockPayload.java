/*
 * A server-to-client record of how much stock a distributor has left. It holds two parallel lists,
 * where keys.get(i) is paired with left.get(i), together with a full flag. of() builds it from a
 * key-to-quantity map.
 */
package com.obnerel.tcgpacks.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A distributor's remaining stock, sent as parallel key and quantity lists. */
public record ShopStockPayload(boolean full, List<String> keys, List<Long> left) implements CustomPacketPayload {

    public static final Type<ShopStockPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "shop_stock"));

    /**
     * Each list goes on the wire as its own length-prefixed list, with quantities encoded as
     * variable-length longs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopStockPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, ShopStockPayload::full,
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ShopStockPayload::keys,
        ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), ShopStockPayload::left,
        ShopStockPayload::new);

    public static ShopStockPayload of(Map<String, Long> left, boolean full) {
        List<String> keys = new ArrayList<>(left.size());
        List<Long> quantities = new ArrayList<>(left.size());
        // A single pass fills both lists in the map's iteration order, so their indices stay
        // aligned; for example, {a=3, b=0} gives keys [a, b] and left [3, 0].
        left.forEach((key, quantity) -> { keys.add(key); quantities.add(quantity); });
        return new ShopStockPayload(full, keys, quantities);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
