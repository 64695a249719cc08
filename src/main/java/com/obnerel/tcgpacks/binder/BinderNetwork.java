/*
 * Registers two client-to-server binder payloads and adds the binder items to the mod's main
 * creative tab. Each payload handler hands its work to `enqueueWork`, which runs it on the main
 * thread. It acts only when the sender is a `ServerPlayer`. An action payload reaches the player
 * only through the `BinderMenu` they have open. A setup payload goes to `BinderSetup.handle`,
 * which works on the binder held in the hand the payload names.
 */
package com.obnerel.tcgpacks.binder;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the binder's payloads, and adds the binder items to the main creative tab.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class BinderNetwork {

    /** Version of the binder payloads. */
    private static final String VERSION = "1";

    private BinderNetwork() {
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // The registrar's version string becomes "binder_1". Both sides must register the same
        // string, so raise `VERSION` whenever either payload's wire format changes.
        PayloadRegistrar registrar = event.registrar("binder_" + VERSION);

        registrar.playToServer(BinderActionPayload.TYPE, BinderActionPayload.STREAM_CODEC,
                BinderNetwork::handleAction);
        registrar.playToServer(BinderSetupPayload.TYPE, BinderSetupPayload.STREAM_CODEC,
                BinderNetwork::handleSetup);
    }

    private static void handleAction(BinderActionPayload payload, IPayloadContext context) {
        // Menus and inventories belong to the main thread, so the lookup and change run inside
        // `enqueueWork` and not on the network thread.
        context.enqueueWork(() -> {
            BinderMenu.Action action = payload.actionEnum();
            // An action the payload cannot map to the enum is dropped silently.
            if (action == null) {
                return;
            }

            // If the player closed the binder screen before the packet arrived, their open menu is
            // no longer a `BinderMenu` and the action is ignored.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof BinderMenu menu) {
                menu.handle(player, action, payload.sleeve());
            }
        });
    }

    private static void handleSetup(BinderSetupPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // `BinderSetup.handle` only sets up a binder that has no data yet, so a repeated setup
            // packet leaves an existing binder alone.
            if (context.player() instanceof ServerPlayer player) {
                BinderSetup.handle(player, payload);
            }
        });
    }

    @SubscribeEvent
    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left untouched.
        if (event.getTabKey() != TCGPacks.MAIN_TAB.getKey()) {
            return;
        }

        // Items appear in the tab in the order they are accepted here.
        event.accept(ModItems.BINDER.get());
        event.accept(ModItems.BINDER_LARGE.get());
        event.accept(ModItems.BINDER_ALBUM.get());
        event.accept(ModItems.BINDER_PORTFOLIO.get());
        event.accept(ModItems.BINDER_PAGE.get());
        event.accept(ModItems.CARD_SLEEVE.get());
        event.accept(ModItems.TOPLOADER.get());
    }
}
