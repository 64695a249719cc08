/*
 * A client-only event subscriber that registers the store block entity renderers and menu screens.
 * It also offers static entry points that open store screens from state objects. The trade and
 * haggle entry points reuse an open screen for the same customer, so repeated state pushes update
 * it in place instead of building a new screen.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModMenus;
import com.obnerel.tcgpacks.store.Seller;
import com.obnerel.tcgpacks.store.StoreManager;
import com.obnerel.tcgpacks.store.StoreRating;
import com.obnerel.tcgpacks.store.Trader;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client registrations and the handoffs from the open payloads to their
 *  screens. */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class StoreClient {
    private StoreClient() {}

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each block entity type is paired with its renderer's constructor, which the game calls
        // with a renderer context.
        event.registerBlockEntityRenderer(ModBlockEntities.SHELF.get(), ShelfRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SHOWCASE.get(), ShowcaseRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SEALED_SHELF.get(), SealedShelfRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GLASS_CABINET.get(), GlassCabinetRenderer::new);
    }

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent event) {
        // Each menu type is bound to the screen factory the game uses when that menu opens.
        event.register(ModMenus.SHELF.get(),
                (menu, inv, title) -> new ShelfScreen(menu, inv, title));
        event.register(ModMenus.SHOWCASE.get(),
                (menu, inv, title) -> new ShowcaseScreen(menu, inv, title));
        event.register(ModMenus.SEALED_SHELF.get(),
                (menu, inv, title) -> new SealedShelfScreen(menu, inv, title));
        event.register(ModMenus.GLASS_CABINET.get(),
                (menu, inv, title) -> new GlassCabinetScreen(menu, inv, title));
        event.register(ModMenus.REGISTER.get(),
                (menu, inv, title) -> new RegisterScreen(menu, inv, title));
    }

    /** Owner opening of any store block: render what the packet says. */
    public static void openManager(StoreManager.Open p) {
        // Replaces whatever screen is currently open.
        Minecraft.getInstance().setScreen(new StoreManagerScreen(p));
    }

    /** Opens the store rating screen. */
    public static void openRating(StoreRating.Open p) {
        Minecraft.getInstance().setScreen(new StoreRatingScreen(p));
    }

    /** The counter: adopt the first state for our customer, then let the
     *  screen apply every push as it arrives. */
    public static void trade(Trader.State state) {
        Minecraft mc = Minecraft.getInstance();
        // A state for the customer the open TradeScreen already shows is applied to that screen
        // without building a new one.
        if (mc.screen instanceof TradeScreen open && open.customer().equals(state.customer())) {
            open.update(state);
        } else if (!state.done()) {
            mc.setScreen(new TradeScreen(state));
        }
    }

    /** Same hand-off for haggling. */
    public static void haggle(Seller.State state) {
        Minecraft mc = Minecraft.getInstance();
        // Follows the same rule as trade: an open HaggleScreen for this customer is updated, and
        // otherwise a screen opens only while the state is not done.
        if (mc.screen instanceof HaggleScreen open && open.customer().equals(state.customer())) {
            open.update(state);
        } else if (!state.done()) {
            mc.setScreen(new HaggleScreen(state));
        }
    }
}
