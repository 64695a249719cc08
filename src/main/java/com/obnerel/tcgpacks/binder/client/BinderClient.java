/*
 * Client-side registration for binders: it pairs the binder menu with its screen and gives the
 * four binder items a model property for their mode icons. The property is read each time a model
 * is resolved, and it reads the binder data component from that stack. Registering the property is
 * deferred with enqueueWork, so it runs on the main thread and not during parallel mod setup.
 */
package com.obnerel.tcgpacks.binder.client;

import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Binder screen registration and the mode icons. */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class BinderClient {

    /** 0 without binder data, otherwise the mode's ordinal plus one. */
    public static final ResourceLocation MODE_PROPERTY =
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "binder_mode");

    private BinderClient() {
    }

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        // Every binder menu opened on the client is shown with a BinderScreen built from the menu,
        // inventory and title.
        event.register(ModMenus.BINDER.get(),
                (menu, inventory, title) -> new BinderScreen(menu, inventory, title));
    }

    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            for (Item binder : new Item[] {ModItems.BINDER.get(), ModItems.BINDER_LARGE.get(),
                    ModItems.BINDER_ALBUM.get(), ModItems.BINDER_PORTFOLIO.get()}) {
                ItemProperties.register(binder, MODE_PROPERTY,
                        (stack, level, entity, seed) -> {
                            BinderData data = stack.get(ModComponents.BINDER.get());
                            // The first mode, ordinal 0, gives 1f, so 0f stays reserved for
                            // binders with no data. Reordering the mode enum shifts which icon
                            // each mode shows.
                            return data == null ? 0f : data.modeEnum().ordinal() + 1f;
                        });
            }
        });
    }
}
