/*
 * Client-only entry point. It registers the config screen and the client config. During client
 * setup it binds item model properties that turn component data on card, graded card, booster pack
 * and box, sealed product and coin stacks into float keys. Card, print and set keys come from
 * ModelKeys, the motif key comes from BoosterPackItem, and the product and coin keys are index
 * mappings defined here. Item model overrides select textures by comparing against these property
 * values.
 */
package com.obnerel.tcgpacks;

import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.ModelKeys;
import com.obnerel.tcgpacks.client.OpenFxConfig;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = TCGPacks.MODID, dist = Dist.CLIENT)
public class TCGPacksClient {
    /**
     * Property ids namespaced under the mod id; the item model overrides refer to these.
     */
    public static final ResourceLocation CARD_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, "card");
    public static final ResourceLocation SET_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, "set");
    public static final ResourceLocation PRINT_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, "print");
    public static final ResourceLocation MOTIF_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, "motif");
    public static final ResourceLocation PRODUCT_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, "product");
    public static final ResourceLocation COIN_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, "coin");

    /** Model property value for a sealed product id: product index + 1 (0 means unset). */
    public static float productKey(String id) {
        // A null id gives 0. Otherwise the key is the product index plus 1, so an index of 2 gives
        // 3f.
        return id == null ? 0 : CardSets.productIndex(id) + 1f;
    }

    /** Same mapping for coin designs: index + 1 (0 means unset). */
    public static float coinKey(String design) {
        // indexOf returns -1 for a design not in the list, so an unknown design maps to 0, the
        // same as an unset one. The first design maps to 1f.
        return design == null ? 0 : CardSets.coinDesigns().indexOf(design) + 1f;
    }

    public TCGPacksClient(ModContainer container) {
        // Lets the mod list open NeoForge's generic configuration screen for this mod's configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        container.registerConfig(ModConfig.Type.CLIENT, OpenFxConfig.SPEC);
    }

    @EventBusSubscriber(modid = TCGPacks.MODID, value = Dist.CLIENT)
    public static class ClientModBusEvents {
        @SubscribeEvent
        static void onClientSetup(FMLClientSetupEvent event) {
            // Registration is deferred so it runs on the main thread after the parallel client
            // setup work.
            event.enqueueWork(() -> {
                ItemProperties.register(ModItems.CARD.get(), CARD_PROPERTY,
                        (stack, level, entity, seed) ->
                                ModelKeys.card(stack.get(ModComponents.CARD.get())));
                ItemProperties.register(ModItems.CARD.get(), PRINT_PROPERTY,
                        (stack, level, entity, seed) ->
                                ModelKeys.print(stack.get(ModComponents.CARD.get())));
                // Graded cards read their card from the SLAB component and reuse the same card and
                // print keys as plain cards, so both items can share key values. A stack without a
                // slab gives 0.
                ItemProperties.register(ModItems.GRADED_CARD.get(), CARD_PROPERTY,
                        (stack, level, entity, seed) -> {
                            Slab s = stack.get(ModComponents.SLAB.get());
                            return s == null ? 0 : ModelKeys.card(s.card());
                        });
                ItemProperties.register(ModItems.GRADED_CARD.get(), PRINT_PROPERTY,
                        (stack, level, entity, seed) -> {
                            Slab s = stack.get(ModComponents.SLAB.get());
                            return s == null ? 0 : ModelKeys.print(s.card());
                        });
                // Only booster packs get a motif property; boxes receive just set and print below.
                ItemProperties.register(ModItems.BOOSTER_PACK.get(), MOTIF_PROPERTY,
                        (stack, level, entity, seed) -> BoosterPackItem.motif(stack));
                ItemProperties.register(ModItems.SEALED_PRODUCT.get(), PRODUCT_PROPERTY,
                        (stack, level, entity, seed) ->
                                productKey(stack.get(ModComponents.PRODUCT.get())));
                ItemProperties.register(ModItems.COIN.get(), COIN_PROPERTY,
                        (stack, level, entity, seed) ->
                                coinKey(stack.get(ModComponents.COIN.get())));
                // Pack and box are looked up by registry id rather than through ModItems.
                // ifPresent silently skips any id with no registered item.
                for (String id : new String[] {"booster_pack", "booster_box"}) {
                    BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, id)).ifPresent(item -> {
                        // Set and print are read from the BOOSTER_SET and BOOSTER_VARIANT
                        // components, unlike cards, which read both from the CARD component.
                        ItemProperties.register(item, SET_PROPERTY,
                                (stack, level, entity, seed) ->
                                        ModelKeys.set(stack.get(ModComponents.BOOSTER_SET.get())));
                        ItemProperties.register(item, PRINT_PROPERTY,
                                (stack, level, entity, seed) ->
                                        ModelKeys.print(stack.get(ModComponents.BOOSTER_VARIANT.get())));
                    });
                }
            });
        }
    }

}
