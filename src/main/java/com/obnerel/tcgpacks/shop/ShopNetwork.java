/*
 * Registers the shop's three network payloads under a versioned registrar and adds four shop items
 * to the mod's main creative tab. Buy and sell requests travel from client to server and reach
 * ShopTrade. Trade results and distributor stock travel from server to client and reach ShopClient
 * and DistributorStock. Every handler defers its work with enqueueWork instead of running it
 * directly.
 */
package com.obnerel.tcgpacks.shop;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.shop.client.ShopClient;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Shop packets + creative-tab registration. */
@EventBusSubscriber(modid = "tcgpacks")
public final class ShopNetwork {
    /**
     * Client and server must register the same version string for these payloads to match.
     */
    private static final String VERSION = "7";

    private ShopNetwork() {}

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // With the current value the registrar is named "shop_7".
        PayloadRegistrar reg = event.registrar("shop_" + VERSION);
        reg.playToServer(ShopRequestPayload.TYPE, ShopRequestPayload.STREAM_CODEC, ShopNetwork::handleRequest);
        // enqueueWork runs the handler on the game thread rather than the network thread, so
        // client state is only touched there.
        reg.playToClient(ShopResultPayload.TYPE, ShopResultPayload.STREAM_CODEC, (p, ctx) ->
            ctx.enqueueWork(() -> ShopClient.result(p)));
        reg.playToClient(ShopStockPayload.TYPE, ShopStockPayload.STREAM_CODEC, (p, ctx) ->
            ctx.enqueueWork(() -> DistributorStock.receive(p)));
    }

    private static void handleRequest(ShopRequestPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only requests that arrive with a ServerPlayer as sender reach ShopTrade, and any
            // others are dropped.
            if (ctx.player() instanceof ServerPlayer sp) ShopTrade.handle(sp, payload);
        });
    }

    // ---------- creative tab ----------

    @SubscribeEvent
    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab gets these four items, and they are added in this order.
        if (event.getTabKey() == TCGPacks.MAIN_TAB.getKey()) {
            event.accept(ModBlocks.TCG_SHOP_ITEM.get());
            event.accept(ModBlocks.SPORTS_DISTRIBUTOR_ITEM.get());
            event.accept(ModBlocks.DUEL_DISTRIBUTOR_ITEM.get());
            event.accept(ModBlocks.ARCANE_DISTRIBUTOR_ITEM.get());
        }
    }
}
