/*
 * Registers, on the client side only, the factory that builds a CardBoxScreen for the card box
 * menu type, so opening that menu shows this screen.
 */
package com.obnerel.tcgpacks.cardbox.client;

import com.obnerel.tcgpacks.cardbox.CardBoxMenu;
import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only registrations: screens.
 */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class CardBoxClient {

    /**
     * Only the static event handler is used, so no instance is ever created.
     */
    private CardBoxClient() { }

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        // The menu, the player inventory and the title the game supplies are passed straight
        // through to the screen constructor.
        event.register(ModMenus.CARD_BOX.get(),
                (CardBoxMenu menu, Inventory inventory, Component title) ->
                        new CardBoxScreen(menu, inventory, title));
    }
}
