/*
 * Registers a screen factory for each of the two machine menu types when the client raises
 * RegisterMenuScreensEvent, so opening either menu on the client builds its matching screen. The
 * Dist.CLIENT subscription keeps these screen classes out of a dedicated server.
 */
package com.obnerel.tcgpacks.automat.client;

import com.obnerel.tcgpacks.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Ties the machine menus to their screens, on the client only. */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class MachineClient {
  private MachineClient() {}

  @SubscribeEvent
  static void registerScreens(RegisterMenuScreensEvent event) {
    event.register(ModMenus.PACK_OPENER.get(),
        (menu, inventory, title) -> new PackOpenerScreen(menu, inventory, title));
    event.register(ModMenus.BOOSTER_BUYER.get(),
        (menu, inventory, title) -> new BoosterBuyerScreen(menu, inventory, title));
  }
}
