/*
 * Registers the card box's network payloads, its item-handler capabilities and its creative-tab
 * entry on the mod event bus. A client sends an Action payload, which the server turns back into a
 * menu action and passes to the CardBoxMenu that player has open. The server sends a Sync payload,
 * which the client applies to the open menu's mirror only when the container ids match. Both
 * handlers defer their work to the main thread before they touch any menu.
 */
package com.obnerel.tcgpacks.cardbox;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModBlocks;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Capabilities + payload wiring for the card box, and its creative tab entry.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class CardBoxNetwork {
    private static final String VERSION = "1";

    private CardBoxNetwork() {
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to the registrar is the channel version, here "card_box_1", so
        // changing VERSION changes the version both sides register.
        PayloadRegistrar registrar = event.registrar("card_box_" + VERSION);
        registrar.playToServer(CardBoxPayloads.Action.TYPE, CardBoxPayloads.Action.STREAM_CODEC,
                CardBoxNetwork::handleAction);
        registrar.playToClient(CardBoxPayloads.Sync.TYPE, CardBoxPayloads.Sync.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player().containerMenu instanceof CardBoxMenu menu
                            && menu.containerId == payload.containerId()) {
                        menu.mirror().apply(payload);
                    }
                }));
    }

    private static void handleAction(CardBoxPayloads.Action payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var action = payload.actionEnum();
            // actionEnum yields null for an out-of-range ordinal, so a malformed action is
            // ignored, and the pattern also binds the sender as a ServerPlayer.
            if (action == null || !(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            // Act only on the card box menu the player actually has open.
            if (player.containerMenu instanceof CardBoxMenu menu) {
                // An absent card reaches handle as null.
                menu.handle(player, action, payload.card().orElse(null));
            }
        });
    }

    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent event) {
        // Drawer side on the underside – "box it here, draw from below" – everything else inserts.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CARD_BOX.get(),
                (box, side) -> side == Direction.DOWN ? box.drawer() : box.inserter());
        // The showcase returns its inserter for every side, including below.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.SHOWCASE.get(),
                (showcase, side) -> showcase.inserter());
    }

    @SubscribeEvent
    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // The tab keys are compared by reference, not with equals.
        if (event.getTabKey() == TCGPacks.MAIN_TAB.getKey()) {
            event.accept(ModBlocks.CARD_BOX_ITEM.get());
        }
    }
}
