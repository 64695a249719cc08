/*
 * Names the two protections a card can carry, maps each to its item and translation key, and reads
 * it from a card stack's component; both codecs store and send it as its id string.
 */
package com.obnerel.tcgpacks.item;

import com.mojang.serialization.Codec;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A card sleeve or toploader on a card. */
public enum Protection {
    SLEEVE("sleeve"),
    TOPLOADER("toploader");

    private final String id;

    Protection(String id) { this.id = id; }

    public String id() { return id; }

    public static Protection byId(String id) {
        // Any string other than the toploader id, null or unknown ones included, falls back to
        // SLEEVE, so neither codec fails on decode.
        return TOPLOADER.id.equals(id) ? TOPLOADER : SLEEVE;
    }

    @Nullable
    public static Protection of(ItemStack stack) {
        // Non-card stacks give null without reading the component, and a card lacking the
        // component also gives null.
        return stack.getItem() instanceof CardItem ? stack.get(ModComponents.PROTECTION.get()) : null;
    }

    public Item item() {
        return this == SLEEVE ? ModItems.CARD_SLEEVE.get() : ModItems.TOPLOADER.get();
    }

    /** The next weaker protection, or null for a sleeve. */
    @Nullable
    public Protection below() {
        return this == TOPLOADER ? SLEEVE : null;
    }

    public static final Codec<Protection> CODEC = Codec.STRING.xmap(Protection::byId, Protection::id);
    public static final StreamCodec<ByteBuf, Protection> STREAM_CODEC =
            ByteBufCodecs.STRING_UTF8.map(Protection::byId, Protection::id);

    public String translationKey() {
        return "tcgpacks.protection." + id;
    }
}
