/*
 * Client-side hooks for the shop. They register ShopScreen as the screen built for the SHOP menu
 * type, and route each ShopResultPayload either into an open ShopScreen or onto the action bar.
 */
package com.obnerel.tcgpacks.shop.client;

import com.obnerel.tcgpacks.registry.ModMenus;
import com.obnerel.tcgpacks.shop.ShopMenu;
import com.obnerel.tcgpacks.shop.ShopResultPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class ShopClient {

    private ShopClient() {}

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        // Whenever a SHOP menu is opened on the client, a ShopScreen is built around it.
        event.register(ModMenus.SHOP.get(),
                (ShopMenu menu, Inventory inventory, Component title) -> new ShopScreen(menu, inventory, title));
    }

    /** Show a server verdict: in the shop screen if it's open, otherwise as an action-bar note. */
    public static void result(ShopResultPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Only a ShopScreen can show the verdict inline together with its ok flag.
        if (mc.screen instanceof ShopScreen screen) {
            screen.showResult(payload.message(), payload.ok());
        } else if (mc.player != null) {
            // With no player, for example before joining a world, the message is dropped. The true
            // flag sends it to the action bar instead of chat.
            mc.player.displayClientMessage(payload.message(), true);
        }
    }
}
