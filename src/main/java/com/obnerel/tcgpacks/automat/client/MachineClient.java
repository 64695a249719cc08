package com.obnerel.tcgpacks.automat.client;

import com.obnerel.tcgpacks.automat.BoosterBuyerMenu;
import com.obnerel.tcgpacks.automat.PackOpenerMenu;
import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.world.inventory.MenuType;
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
    event.register((MenuType) ModMenus.PACK_OPENER.get(),
        (menu, inventory, title) -> new PackOpenerScreen((PackOpenerMenu) menu, inventory, title));
    event.register((MenuType) ModMenus.BOOSTER_BUYER.get(),
        (menu, inventory, title) -> new BoosterBuyerScreen((BoosterBuyerMenu) menu, inventory, title));
  }
}
