/*
 * Registers the mod's two payloads under one protocol version. Draw and close requests go client
 * to server and are routed to PackOpening. Pack contents go server to client and reach
 * ClientHooks.openPack. Both handlers defer their work through enqueueWork, so game state is
 * touched on the main thread, not the network thread.
 */
package com.obnerel.tcgpacks.network;

import com.obnerel.tcgpacks.client.ClientHooks;
import com.obnerel.tcgpacks.open.PackOpening;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** All the network channels of the mod. */
public final class TCGNetwork {

    private static final String VERSION = "3";

    private TCGNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar is tied to VERSION, so a codec change
        // should come with a new version string.
        PayloadRegistrar registrar = event.registrar(VERSION);

        registrar.playToServer(
            PackDrawPayload.TYPE, PackDrawPayload.STREAM_CODEC,
            TCGNetwork::handleDraw);

        registrar.playToClient(
            PackOpenPayload.TYPE, PackOpenPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> ClientHooks.openPack(payload)));
    }

    private static void handleDraw(PackDrawPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Guards the cast, since PackOpening takes a ServerPlayer; any other sender is ignored
            // without a reply.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            if (payload.close()) {
                PackOpening.finish(serverPlayer);
            } else {
                PackOpening.draw(serverPlayer);
            }
        });
    }
}
