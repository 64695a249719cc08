/*
 * Registers every item of the "tcgpacks" namespace on one deferred register, giving each a factory
 * and its stack properties. The four binder sizes share BinderItem and differ only in the Size
 * passed in. Sleeves and toploaders share ProtectorItem and differ only in the Protection value.
 * Stack caps are 64 for cards, packs, coins, protectors and pages, 16 for booster boxes and sealed
 * product, and 1 for binders and graded cards.
 */
package com.obnerel.tcgpacks.registry;

import com.obnerel.tcgpacks.binder.BinderItem;
import com.obnerel.tcgpacks.binder.BinderPageItem;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.CoinItem;
import com.obnerel.tcgpacks.item.Protection;
import com.obnerel.tcgpacks.item.ProtectorItem;
import com.obnerel.tcgpacks.item.SealedProductItem;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Items for the card-pack mechanic.
 */
public final class ModItems {

    /**
     * Items land here during static initialisation, and the whole batch is registered when
     * register attaches this to the bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("tcgpacks");

    /**
     * Cards stack to 64, but only cards with identical components merge, so each distinct card
     * forms its own stacks.
     */
    public static final DeferredItem<CardItem> CARD = ITEMS.registerItem(
            "card", CardItem::new, new Item.Properties().stacksTo(64));

    public static final DeferredItem<BoosterPackItem> BOOSTER_PACK = ITEMS.registerItem(
            "booster_pack", BoosterPackItem::new, new Item.Properties().stacksTo(64));

    /**
     * Capped at 16 rather than 64, the same cap that sealed product uses.
     */
    public static final DeferredItem<BoosterBoxItem> BOOSTER_BOX = ITEMS.registerItem(
            "booster_box", BoosterBoxItem::new, new Item.Properties().stacksTo(16));

    /**
     * Binders carry their contents in a component, so each is kept unstackable. fireResistant
     * keeps a dropped binder from burning in fire or lava.
     */
    public static final DeferredItem<BinderItem> BINDER = ITEMS.registerItem(
            "binder", p -> new BinderItem(BinderItem.Size.SMALL, p),
            new Item.Properties().stacksTo(1).fireResistant());

    /**
     * Same item class as BINDER, and only the Size argument changes.
     */
    public static final DeferredItem<BinderItem> BINDER_LARGE = ITEMS.registerItem(
            "binder_large", p -> new BinderItem(BinderItem.Size.LARGE, p),
            new Item.Properties().stacksTo(1).fireResistant());

    /**
     * Album-sized binder; the Size value is the only difference from the other binders.
     */
    public static final DeferredItem<BinderItem> BINDER_ALBUM = ITEMS.registerItem(
            "binder_album", p -> new BinderItem(BinderItem.Size.ALBUM, p),
            new Item.Properties().stacksTo(1).fireResistant());

    /**
     * Portfolio-sized binder, built the same way as the other three.
     */
    public static final DeferredItem<BinderItem> BINDER_PORTFOLIO = ITEMS.registerItem(
            "binder_portfolio", p -> new BinderItem(BinderItem.Size.PORTFOLIO, p),
            new Item.Properties().stacksTo(1).fireResistant());

    /**
     * Sealed product shares the booster box's 16-stack cap.
     */
    public static final DeferredItem<SealedProductItem> SEALED_PRODUCT = ITEMS.registerItem(
            "sealed_product", SealedProductItem::new, new Item.Properties().stacksTo(16));

    /** A physical coin. */
    public static final DeferredItem<CoinItem> COIN = ITEMS.registerItem(
            "coin", CoinItem::new, new Item.Properties().stacksTo(64));

    /** A graded card; its raw twin is tcgpacks:card. */
    public static final DeferredItem<GradedCardItem> GRADED_CARD = ITEMS.registerItem(
            "graded_card", GradedCardItem::new, new Item.Properties().stacksTo(1));

    /**
     * Sleeves and toploaders are both ProtectorItem instances, so their behaviour differs only by
     * the Protection value passed in.
     */
    public static final DeferredItem<ProtectorItem> CARD_SLEEVE = ITEMS.registerItem(
            "card_sleeve", p -> new ProtectorItem(Protection.SLEEVE, p),
            new Item.Properties().stacksTo(64));

    /**
     * Uses Protection.TOPLOADER with the same 64-stack properties as the sleeve.
     */
    public static final DeferredItem<ProtectorItem> TOPLOADER = ITEMS.registerItem(
            "toploader", p -> new ProtectorItem(Protection.TOPLOADER, p),
            new Item.Properties().stacksTo(64));

    /** A binder page for albums. */
    public static final DeferredItem<BinderPageItem> BINDER_PAGE = ITEMS.registerItem(
            "binder_page", BinderPageItem::new, new Item.Properties().stacksTo(64));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModItems() {}

    /**
     * Call this once, with the mod event bus, before the item registry event. DeferredItem holders
     * fail to resolve until it has run.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
