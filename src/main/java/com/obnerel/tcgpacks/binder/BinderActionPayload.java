/*
 * Carries a binder menu action as a network payload of two variable-length ints, the Action's
 * ordinal and a sleeve index, turned back into an Action when read.
 */
package com.obnerel.tcgpacks.binder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A small named action on the open sleeves, sent as a pair of ints rather than item data.
 */
public record BinderActionPayload(int action, int sleeve) implements CustomPacketPayload {

    public static final Type<BinderActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "binder_action"));

    /**
     * Encodes action then sleeve in that order, and decodes them in the same order into the record
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BinderActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BinderActionPayload::action,
                    ByteBufCodecs.VAR_INT, BinderActionPayload::sleeve,
                    BinderActionPayload::new);

    public static BinderActionPayload of(BinderMenu.Action action, int sleeve) {
        // The ordinal ties the wire value to the declaration order of Action, so reordering its
        // constants changes what a sent value means.
        return new BinderActionPayload(action.ordinal(), sleeve);
    }

    public BinderMenu.Action actionEnum() {
        BinderMenu.Action[] all = BinderMenu.Action.values();
        // An out-of-range value, such as -1 or values().length, yields null rather than throwing,
        // so callers must handle a null action.
        return action >= 0 && action < all.length ? all[action] : null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
