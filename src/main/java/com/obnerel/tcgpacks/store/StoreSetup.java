/*
 * Registers the store's four network channels and fills the mod's main creative tab. Each channel
 * gets a registrar whose name carries its own version. Client-bound payloads are handed to the
 * client code inside enqueueWork, so they run on the main thread. The rating channel carries only
 * a client-bound payload.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.client.StoreClient;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The store's registration glue: its network payloads, and the store's blocks
 * and items in the creative tab.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class StoreSetup {
    /**
     * Each version goes into its registrar's name, and NeoForge requires client and server to
     * agree on it. Bump it when a payload's format changes.
     */
    private static final String VERSION = "10";
    private static final String RATING_VERSION = "2";
    private static final String SELLER_VERSION = "3";
    private static final String TRADE_VERSION = "1";

    private StoreSetup() {
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("store_" + VERSION);
        // handlePrices is passed directly because it queues its own work and checks the sender
        // there.
        registrar.playToServer(StoreManager.Prices.TYPE, StoreManager.Prices.STREAM_CODEC,
                StoreManager::handlePrices);
        registrar.playToClient(StoreManager.Open.TYPE, StoreManager.Open.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> StoreClient.openManager(payload)));

        PayloadRegistrar seller = event.registrar("seller_" + SELLER_VERSION);
        seller.playToServer(Seller.Act.TYPE, Seller.Act.STREAM_CODEC, Seller::handleAct);
        seller.playToClient(Seller.State.TYPE, Seller.State.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> StoreClient.haggle(payload)));

        PayloadRegistrar trade = event.registrar("trade_" + TRADE_VERSION);
        trade.playToServer(Trader.Act.TYPE, Trader.Act.STREAM_CODEC, Trader::handleAct);
        trade.playToClient(Trader.State.TYPE, Trader.State.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> StoreClient.trade(payload)));

        PayloadRegistrar rating = event.registrar("rating_" + RATING_VERSION);
        rating.playToClient(StoreRating.Open.TYPE, StoreRating.Open.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> StoreClient.openRating(payload)));
    }

    @SubscribeEvent
    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Any other tab is left untouched.
        if (event.getTabKey() != TCGPacks.MAIN_TAB.getKey()) {
            return;
        }
        event.accept(ModBlocks.SHOP_SIGN_ITEM.get());
        event.accept(ModBlocks.SHELF_ITEM.get());
        event.accept(ModBlocks.SHOWCASE_ITEM.get());
        event.accept(ModBlocks.SEALED_SHELF_ITEM.get());
        // The order of accept calls is the order in the tab, so the fixture items sit between the
        // sealed shelf and the register.
        FixtureBlocks.items().values().forEach(item -> event.accept(item.get()));
        event.accept(ModBlocks.REGISTER_ITEM.get());
        event.accept(ModBlocks.CUSTOMER_SPAWN_ITEM.get());
        event.accept(ModBlocks.STORE_MANAGER_ITEM.get());
        event.accept(ModBlocks.STORE_RATING_TERMINAL_ITEM.get());
        event.accept(ModBlocks.AUCTION_HOUSE_ITEM.get());
        event.accept(ModBlocks.CARD_ANALYZER_ITEM.get());
        event.accept(ModBlocks.GRADING_STATION_ITEM.get());
    }
}
