package com.obnerel.tcgpacks.binder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A finished setup screen → the server: set up the binder in the holder's hand.
 *
 * <p>The server re-checks the mode and set through {@link BinderSetup#create}.
 */
public record BinderSetupPayload(boolean offHand, String mode, String set)
        implements CustomPacketPayload {

    /**
     * The id tcgpacks:binder_setup must match on client and server.
     */
    public static final CustomPacketPayload.Type<BinderSetupPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "binder_setup"));

    /**
     * The wire order is flag, mode, set. Changing it breaks peers that use the old order unless
     * VERSION in BinderNetwork changes too.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BinderSetupPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, BinderSetupPayload::offHand,
            ByteBufCodecs.STRING_UTF8, BinderSetupPayload::mode,
            ByteBufCodecs.STRING_UTF8, BinderSetupPayload::set,
            BinderSetupPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
