/*
 * On the client, registers one screen factory for each of the two bulk-box menu types when menu
 * screens are registered, so opening either menu shows a BulkBoxScreen built from the menu, player
 * inventory and title.
 */
package com.obnerel.tcgpacks.bulkbox.client;

import com.obnerel.tcgpacks.bulkbox.BulkBoxMenu;
import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-side menu-screen wiring for the bulk-box menus (the same screen serves the sale variant). */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class BulkBoxClient {
    /**
     * Only the static event handler is used, so no instance is ever made.
     */
    private BulkBoxClient() {
    }

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.BULK_BOX.get(), (BulkBoxMenu menu, Inventory inventory, Component title) ->
                new BulkBoxScreen(menu, inventory, title));
        // The sale menu also carries a BulkBoxMenu, so it reuses the same screen class.
        event.register(ModMenus.BULK_SALE_BOX.get(), (BulkBoxMenu menu, Inventory inventory, Component title) ->
                new BulkBoxScreen(menu, inventory, title));
    }
}
