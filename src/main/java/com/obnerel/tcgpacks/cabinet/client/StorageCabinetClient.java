/*
 * Binds, on the client only, the storage cabinet menu type to a screen factory, so opening that
 * menu shows a StorageCabinetScreen.
 */
package com.obnerel.tcgpacks.cabinet.client;

import com.obnerel.tcgpacks.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/// Client-side registration binding the cabinet menu type to its screen.
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class StorageCabinetClient {

    private StorageCabinetClient() {}

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        // Each opened cabinet menu gets its screen built from the menu, player inventory and
        // title.
        event.register(ModMenus.STORAGE_CABINET.get(), StorageCabinetScreen::new);
    }
}
