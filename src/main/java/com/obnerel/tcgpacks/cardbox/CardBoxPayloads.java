/*
 * Defines the two custom payloads of the card box menu, each with a type id and a stream codec.
 * Sync goes from server to client and carries the container id, a full flag, a capacity and the
 * entry list. Action goes from client to server and carries an action ordinal and an optional
 * card. Each composite codec writes its fields in the listed order and decodes them in the same
 * order through the record constructor.
 */
package com.obnerel.tcgpacks.cardbox;

import com.obnerel.tcgpacks.card.CardRef;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The two card-box payloads.
 */
public final class CardBoxPayloads {
    private CardBoxPayloads() {
    }

    /** Server &rarr; client: the view the open menu should show. */
    public record Sync(
            int containerId,
            boolean full,
            long capacity,
            List<CardBoxContents.Entry> entries
    ) implements CustomPacketPayload {
        /**
         * Both ids live in the "tcgpacks" namespace and are the keys that CardBoxNetwork registers
         * its handlers under.
         */
        public static final Type<Sync> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "card_box_sync"));

        /**
         * On the wire this is a varint, a boolean, a varlong and then a length-prefixed list of
         * entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Sync::containerId,
                ByteBufCodecs.BOOL, Sync::full,
                ByteBufCodecs.VAR_LONG, Sync::capacity,
                CardBoxContents.Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), Sync::entries,
                Sync::new
        );

        public Sync {
            // List.copyOf makes the list unmodifiable and throws a NullPointerException on a null
            // list or a null element.
            entries = List.copyOf(entries);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client &rarr; server: one thing the player asked the menu to do.
     *
     * <p>The action travels as its ordinal.
     */
    public record Action(int action, Optional<CardRef> card) implements CustomPacketPayload {
        public static final Type<Action> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "card_box_action"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::action,
                ByteBufCodecs.optional(CardRef.STREAM_CODEC), Action::card,
                Action::new
        );

        public static Action of(CardBoxMenu.Action action, CardRef card) {
            // A null card becomes an empty Optional, which the optional codec encodes as absent.
            return new Action(action.ordinal(), Optional.ofNullable(card));
        }

        /** {@code null} for an ordinal outside the known actions. */
        public CardBoxMenu.Action actionEnum() {
            CardBoxMenu.Action[] all = CardBoxMenu.Action.values();
            // VAR_INT can decode negative numbers, so both bounds are checked. For example, with
            // five actions the ordinals 5 and -1 both give null.
            return action >= 0 && action < all.length ? all[action] : null;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
