/*
 * Common mod entry point. The constructor attaches every deferred register and listener to the mod
 * event bus, registers the common config, and hooks up auction lots and the retail store bridge.
 * It also declares one creative tab. That tab's icon and contents are built from CardSets when the
 * tab is populated. Entries come in this order: packs and boxes per set, then sealed products,
 * then coins, then every card print and misprint.
 */
package com.obnerel.tcgpacks;

import com.mojang.logging.LogUtils;
import com.obnerel.tcgpacks.antique.TcgAuctionLots;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.compat.RetailStoreBridge;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.CoinItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.network.TCGNetwork;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.registry.ModMenus;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(TCGPacks.MODID)
public class TCGPacks {
    public static final String MODID = "tcgpacks";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB =
            CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.tcgpacks"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> {
                        // With no sets loaded, the icon falls back to a plain booster pack.
                        // Otherwise it uses the first set with a fixed seed of 0, so the icon
                        // comes out the same on every build.
                        CardSet first = CardSets.all().stream().findFirst().orElse(null);
                        return first == null ? ModItems.BOOSTER_PACK.get().getDefaultInstance()
                                : BoosterPackItem.stack(first, RandomSource.create(0));
                    })
                    .displayItems((params, output) -> {
                        for (CardSet set : CardSets.all()) {
                            // Sets without boosters iterate an empty list, so they add no pack or
                            // box entries. Sets with boosters get one pack per print variant.
                            for (Variant print : set.hasBoosters() ? set.variants() : List.<Variant>of()) {
                                // Each listed stack gets a fresh unseeded random source, unlike
                                // the fixed-seed icon.
                                output.accept(BoosterPackItem.stack(set, print, RandomSource.create()));
                                // A box is listed only when the set has a box and the entry
                                // returned for this print also has one.
                                if (set.box() != null && set.print(print).box() != null)
                                    output.accept(BoosterBoxItem.stack(set, print,
                                            RandomSource.create()));
                            }
                        }
                        for (SealedProduct product : CardSets.products())
                            output.accept(SealedProductItem.stack(product, RandomSource.create()));
                        // Each coin design is listed as a stack of one.
                        for (String coin : CardSets.coinDesigns())
                            output.accept(CoinItem.stack(coin, 1));
                        for (CardSet set : CardSets.all())
                            for (CardData card : set.cards()) {
                                // For each card, regular prints are listed first and misprints
                                // after them.
                                for (Variant print : card.variants())
                                    output.accept(CardItem.stack(card, print));
                                for (Variant errorPrint : card.misprints())
                                    output.accept(CardItem.stack(card, errorPrint));
                            }
                    })
                    .build());

    /**
     * Deferred registers only create their entries once the bus fires registration events, so
     * MAIN_TAB and the items it lists resolve after this constructor returns.
     */
    public TCGPacks(IEventBus modEventBus, ModContainer modContainer) {
        ModComponents.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        // The event type for TCGNetwork::register is inferred from that method's parameter.
        modEventBus.addListener(TCGNetwork::register);

        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // Auction lots and the retail bridge are registered at construction. Fixture registration
        // waits for common setup, where enqueueWork runs it on the main thread after the parallel
        // setup work.
        TcgAuctionLots.register();
        RetailStoreBridge.register();
        modEventBus.addListener((FMLCommonSetupEvent e) ->
                e.enqueueWork(RetailStoreBridge::registerFixtures));
        LOGGER.info("{} loaded", MODID);
    }
}
