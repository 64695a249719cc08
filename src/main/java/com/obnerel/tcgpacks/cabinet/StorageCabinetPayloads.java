package com.obnerel.tcgpacks.cabinet;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Payloads for the storage cabinet screen: the client's actions up, contents down. */
public final class StorageCabinetPayloads {

    private StorageCabinetPayloads() {}

    /**
     * Contents of the cabinet as the server sees them, pushed to whoever has the screen open.
     * Only counts travel, not {@link net.minecraft.world.item.ItemStack}s.
     *
     * <p>A {@code full} sync replaces the whole list; deltas carry only what moved, with an
     * absolute count per entry.
     */
    public record Sync(
            int containerId,
            boolean full,
            int capacity,
            int used,
            List<StorageCabinetContents.Entry> entries) implements CustomPacketPayload {

        /**
         * Channel id; it must match on both sides.
         */
        public static final Type<Sync> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("tcgpacks", "storage_cabinet_sync"));

        /**
         * Field order here must match the record components, because composite passes them to
         * Sync::new in this order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Sync::containerId,
                ByteBufCodecs.BOOL,
                Sync::full,
                ByteBufCodecs.VAR_INT,
                Sync::capacity,
                ByteBufCodecs.VAR_INT,
                Sync::used,
                StorageCabinetContents.Entry.STREAM_CODEC.apply(ByteBufCodecs.list()),
                Sync::entries,
                Sync::new);

        public Sync {
            // Immutable copy, so a list the caller keeps changing cannot alter a queued packet.
            // List.copyOf also throws on null elements.
            entries = List.copyOf(entries);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A button pressed in the screen, named by ordinal so the codec stays trivial. */
    public record Action(int action, Optional<StorageCabinetContents.Kind> kind)
            implements CustomPacketPayload {

        public static final Type<Action> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("tcgpacks", "storage_cabinet_action"));

        /**
         * The kind is optional on the wire, so actions like STORE_ALL send none.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Action::action,
                ByteBufCodecs.optional(StorageCabinetContents.Kind.STREAM_CODEC),
                Action::kind,
                Action::new);

        /**
         * Ordinals tie the wire format to enum order: reordering or inserting constants in
         * StorageCabinetMenu.Action changes what old clients mean. A null kind becomes an empty
         * Optional.
         */
        public static Action of(StorageCabinetMenu.Action action, StorageCabinetContents.Kind kind) {
            return new Action(action.ordinal(), Optional.ofNullable(kind));
        }

        /** Null for an ordinal this build doesn't know. */
        public StorageCabinetMenu.Action actionEnum() {
            StorageCabinetMenu.Action[] all = StorageCabinetMenu.Action.values();
            // A negative or out-of-range ordinal yields null instead of throwing.
            return action >= 0 && action < all.length ? all[action] : null;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
