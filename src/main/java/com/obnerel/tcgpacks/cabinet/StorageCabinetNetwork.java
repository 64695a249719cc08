/*
 * Registers the cabinet's two packet types and hooks the cabinet into item-handler capabilities
 * and the creative tab. Action packets from a client are decoded back into a menu action and run
 * on the server against whatever cabinet menu that player has open. Sync packets from the server
 * update the client menu's mirror. Both handlers defer their work with enqueueWork so game state
 * is touched on the main thread.
 */
package com.obnerel.tcgpacks.cabinet;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModBlocks;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "tcgpacks")
public final class StorageCabinetNetwork {

    private static final String VERSION = "1";

    private StorageCabinetNetwork() {}

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string, so changing VERSION changes what a
        // peer has to match.
        PayloadRegistrar registrar = event.registrar("storage_cabinet_" + VERSION);

        registrar.playToServer(
                StorageCabinetPayloads.Action.TYPE,
                StorageCabinetPayloads.Action.STREAM_CODEC,
                StorageCabinetNetwork::handleAction);

        registrar.playToClient(
                StorageCabinetPayloads.Sync.TYPE,
                StorageCabinetPayloads.Sync.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The id check drops a sync that was meant for a menu the player has since
                    // closed or replaced.
                    if (context.player().containerMenu instanceof StorageCabinetMenu menu
                            && menu.containerId == payload.containerId()) {
                        menu.mirror().apply(payload);
                    }
                }));
    }

    private static void handleAction(StorageCabinetPayloads.Action payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            StorageCabinetMenu.Action action = payload.actionEnum();
            // An ordinal outside the enum's range decodes to null and is ignored.
            if (action == null) {
                return;
            }
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof StorageCabinetMenu menu) {
                // An absent kind becomes null, and handle() checks the player is still allowed to
                // use the cabinet before doing anything.
                menu.handle(player, action, payload.kind().orElse(null));
            }
        });
    }

    /** Exposes the cabinet's inserter as an item handler on every side. */
    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.STORAGE_CABINET.get(),
                (cabinet, side) -> cabinet.inserter());
    }

    /** Adds the cabinet item to the mod's main creative tab. */
    @SubscribeEvent
    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == TCGPacks.MAIN_TAB.getKey()) {
            event.accept(ModBlocks.STORAGE_CABINET_ITEM.get());
        }
    }
}
