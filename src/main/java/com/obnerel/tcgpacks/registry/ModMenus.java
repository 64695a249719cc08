/*
 * Registers the mod's menu types under the "tcgpacks" namespace. They are built two ways.
 * IMenuTypeExtension.create takes a factory that also receives a registry-aware buffer, which the
 * server fills when it opens the menu. The plain MenuType constructor takes an (id, inventory)
 * factory and default feature flags, so a client-side menu of that type is built with no extra
 * data. BULK_BOX and BULK_SALE_BOX share the BulkBoxMenu class and differ only in the factory
 * passed: the constructor or BulkBoxMenu::sale.
 */
package com.obnerel.tcgpacks.registry;

import com.obnerel.tcgpacks.automat.BoosterBuyerMenu;
import com.obnerel.tcgpacks.automat.PackOpenerMenu;
import com.obnerel.tcgpacks.binder.BinderMenu;
import com.obnerel.tcgpacks.bulkbox.BulkBoxMenu;
import com.obnerel.tcgpacks.cabinet.StorageCabinetMenu;
import com.obnerel.tcgpacks.cardbox.CardBoxMenu;
import com.obnerel.tcgpacks.shop.ShopMenu;
import com.obnerel.tcgpacks.store.GlassCabinetMenu;
import com.obnerel.tcgpacks.store.RegisterMenu;
import com.obnerel.tcgpacks.store.SealedShelfMenu;
import com.obnerel.tcgpacks.store.ShelfMenu;
import com.obnerel.tcgpacks.store.ShowcaseMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Server-declared menu types. */
public final class ModMenus {

    /**
     * Menu types are queued here as static fields initialise, and all are registered when register
     * attaches this to the bus.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "tcgpacks");

    /**
     * The registry id is "tcg_shop", not "shop". Saved or networked references use that id,
     * whatever the field is named.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ShopMenu>> SHOP =
            MENUS.register("tcg_shop", () -> IMenuTypeExtension.create(ShopMenu::new));

    /**
     * Opened with extra buffer data, so the client factory needs whatever the server writes when
     * it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ShelfMenu>> SHELF =
            MENUS.register("shelf", () -> IMenuTypeExtension.create(ShelfMenu::new));

    /**
     * Built the same buffer-aware way as SHELF.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ShowcaseMenu>> SHOWCASE =
            MENUS.register("showcase", () -> IMenuTypeExtension.create(ShowcaseMenu::new));

    /**
     * The sealed shelf uses a buffer-aware factory too.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SealedShelfMenu>> SEALED_SHELF =
            MENUS.register("sealed_shelf", () -> IMenuTypeExtension.create(SealedShelfMenu::new));

    /**
     * Buffer-aware, so the server's open call must write the data that the BinderMenu constructor
     * reads.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BinderMenu>> BINDER =
            MENUS.register("binder", () -> IMenuTypeExtension.create(BinderMenu::new));

    /**
     * Same buffer-aware pattern as the binder menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CardBoxMenu>> CARD_BOX =
            MENUS.register("card_box", () -> IMenuTypeExtension.create(CardBoxMenu::new));

    /**
     * Buffer-aware like the other storage menus, unlike the plain MenuType entries that follow.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StorageCabinetMenu>> STORAGE_CABINET =
            MENUS.register("storage_cabinet", () -> IMenuTypeExtension.create(StorageCabinetMenu::new));

    /** The bulk box's menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<BulkBoxMenu>> BULK_BOX =
            MENUS.register("bulk_box", () -> new MenuType<>(
                    BulkBoxMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /** The bulk sale box's menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<BulkBoxMenu>> BULK_SALE_BOX =
            MENUS.register("bulk_sale_box", () -> new MenuType<>(
                    BulkBoxMenu::sale, FeatureFlags.DEFAULT_FLAGS));

    /** The glass cabinet's menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<GlassCabinetMenu>> GLASS_CABINET =
            MENUS.register("glass_cabinet", () -> new MenuType<>(
                    GlassCabinetMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /** The booster buyer's machine menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<BoosterBuyerMenu>> BOOSTER_BUYER =
            MENUS.register("booster_buyer", () -> new MenuType<>(
                    BoosterBuyerMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /** The pack opener machine's menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<PackOpenerMenu>> PACK_OPENER =
            MENUS.register("pack_opener", () -> new MenuType<>(
                    PackOpenerMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * REGISTER goes back to the buffer-aware form after the run of plain MenuType entries, so its
     * client factory also takes the opening buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RegisterMenu>> REGISTER =
            MENUS.register("register", () -> IMenuTypeExtension.create(RegisterMenu::new));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModMenus() {}

    /**
     * Call this once, with the mod event bus. Menu holders stay unbound until the menu registry
     * event has run.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
