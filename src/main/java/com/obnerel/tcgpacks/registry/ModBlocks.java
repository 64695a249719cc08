/*
 * Declares the mod's blocks in one deferred register under the tcgpacks namespace, most with an
 * item of the same name registered through ModItems; a few get no item here. Each block is built
 * lazily from a supplier, mostly through four property helpers that share no-occlusion and differ
 * in map colour, sound and strength. register first lets FixtureBlocks and DekoBlocks add their
 * entries. It then maps old ids onto current ones for blocks and items, and only after that
 * attaches the block register to the mod bus.
 */
package com.obnerel.tcgpacks.registry;

import com.obnerel.tcgpacks.auction.AuctionBlock;
import com.obnerel.tcgpacks.automat.BoosterBuyerBlockEntity;
import com.obnerel.tcgpacks.automat.MachineBlock;
import com.obnerel.tcgpacks.automat.PackOpenerBlockEntity;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlock;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlock;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlock;
import com.obnerel.tcgpacks.card.IdAliases;
import com.obnerel.tcgpacks.cardbox.CardBoxBlock;
import com.obnerel.tcgpacks.deko.DekoBlocks;
import com.obnerel.tcgpacks.display.BoosterDisplayBlock;
import com.obnerel.tcgpacks.grading.AnalyzerBlock;
import com.obnerel.tcgpacks.grading.GradingStationBlock;
import com.obnerel.tcgpacks.grading.SlabStandBlock;
import com.obnerel.tcgpacks.grading.SlabWallBlock;
import com.obnerel.tcgpacks.pallet.PalletBlock;
import com.obnerel.tcgpacks.pallet.PalletTopBlock;
import com.obnerel.tcgpacks.shop.ArcaneDistributorBlock;
import com.obnerel.tcgpacks.shop.CollectorShopBlock;
import com.obnerel.tcgpacks.shop.DuelDistributorBlock;
import com.obnerel.tcgpacks.shop.SportsDistributorBlock;
import com.obnerel.tcgpacks.shop.TcgShopBlock;
import com.obnerel.tcgpacks.store.CustomerSpawnBlock;
import com.obnerel.tcgpacks.store.FixtureBlocks;
import com.obnerel.tcgpacks.store.GlassCabinetBlock;
import com.obnerel.tcgpacks.store.RegisterBlock;
import com.obnerel.tcgpacks.store.SealedShelfBlock;
import com.obnerel.tcgpacks.store.ShelfBlock;
import com.obnerel.tcgpacks.store.ShopSignBlock;
import com.obnerel.tcgpacks.store.ShowcaseBlock;
import com.obnerel.tcgpacks.store.StoreManagerBlock;
import com.obnerel.tcgpacks.store.StoreRatingBlock;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's blocks and their items. The fixture, stock shelf and deko blocks
 * are added by {@link FixtureBlocks} and {@link DekoBlocks} when this registers.
 */
public final class ModBlocks {

    /**
     * Each BLOCKS.register call below only stores a supplier; the block objects are created when
     * the register fires on the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("tcgpacks");

    // ---- the store ----

    public static final DeferredBlock<ShelfBlock> SHELF = BLOCKS.register(
            "shelf", () -> new ShelfBlock(wood(2f)));
    /**
     * The item takes the block's name and default item properties.
     */
    public static final DeferredItem<BlockItem> SHELF_ITEM = blockWithItem("shelf", SHELF);

    /**
     * The glass helper gives a transparent map colour and glass sound.
     */
    public static final DeferredBlock<ShowcaseBlock> SHOWCASE = BLOCKS.register(
            "showcase", () -> new ShowcaseBlock(glass(1.5f)));
    public static final DeferredItem<BlockItem> SHOWCASE_ITEM = blockWithItem("showcase", SHOWCASE);

    /** The default sealed shelf; the other fixtures come from {@link FixtureBlocks}. */
    public static final DeferredBlock<SealedShelfBlock> SEALED_SHELF = BLOCKS.register(
            "sealed_shelf", () -> new SealedShelfBlock(wood(2f).pushReaction(PushReaction.BLOCK)));
    /**
     * PushReaction.BLOCK means pistons cannot push it.
     */
    public static final DeferredItem<BlockItem> SEALED_SHELF_ITEM = blockWithItem("sealed_shelf", SEALED_SHELF);

    /**
     * Glass at strength 2, a little tougher than the showcase.
     */
    public static final DeferredBlock<GlassCabinetBlock> GLASS_CABINET = BLOCKS.register(
            "glass_cabinet", () -> new GlassCabinetBlock(glass(2f)));
    public static final DeferredItem<BlockItem> GLASS_CABINET_ITEM = blockWithItem("glass_cabinet", GLASS_CABINET);

    /**
     * This class registers no item for the display, and its properties are built inline: softer at
     * 0.5 and with wool sound.
     */
    public static final DeferredBlock<BoosterDisplayBlock> BOOSTER_DISPLAY = BLOCKS.register(
            "booster_display", () -> new BoosterDisplayBlock(BlockBehaviour.Properties.of().noOcclusion()
                    .mapColor(MapColor.WOOD).strength(0.5f).sound(SoundType.WOOL)));

    /**
     * Of the pallet and its top block, only the top gets no loot table and refuses pistons.
     */
    public static final DeferredBlock<PalletBlock> PALLET = BLOCKS.register(
            "pallet", () -> new PalletBlock(wood(2f)));
    public static final DeferredItem<BlockItem> PALLET_ITEM = blockWithItem("pallet", PALLET);

    /** The hitbox above a loaded pallet; it drops nothing of its own. */
    public static final DeferredBlock<PalletTopBlock> PALLET_TOP = BLOCKS.register(
            "pallet_top", () -> new PalletTopBlock(wood(2f).noLootTable().pushReaction(PushReaction.BLOCK)));

    /**
     * At strength 1, the weakest wood block here.
     */
    public static final DeferredBlock<ShopSignBlock> SHOP_SIGN = BLOCKS.register(
            "shop_sign", () -> new ShopSignBlock(wood(1f)));
    public static final DeferredItem<BlockItem> SHOP_SIGN_ITEM = blockWithItem("shop_sign", SHOP_SIGN);

    /**
     * The metal helper serves the register, the store manager and the rating terminal, all at
     * strength 2.
     */
    public static final DeferredBlock<RegisterBlock> REGISTER = BLOCKS.register(
            "register", () -> new RegisterBlock(metal(2f)));
    public static final DeferredItem<BlockItem> REGISTER_ITEM = blockWithItem("register", REGISTER);

    /**
     * Built inline for its yellow map colour, with wood sound.
     */
    public static final DeferredBlock<CustomerSpawnBlock> CUSTOMER_SPAWN = BLOCKS.register(
            "customer_spawn", () -> new CustomerSpawnBlock(BlockBehaviour.Properties.of().noOcclusion()
                    .mapColor(MapColor.COLOR_YELLOW).strength(1f).sound(SoundType.WOOD)));
    public static final DeferredItem<BlockItem> CUSTOMER_SPAWN_ITEM = blockWithItem("customer_spawn", CUSTOMER_SPAWN);

    public static final DeferredBlock<StoreManagerBlock> STORE_MANAGER = BLOCKS.register(
            "store_manager", () -> new StoreManagerBlock(metal(2f)));
    public static final DeferredItem<BlockItem> STORE_MANAGER_ITEM = blockWithItem("store_manager", STORE_MANAGER);

    public static final DeferredBlock<StoreRatingBlock> STORE_RATING_TERMINAL = BLOCKS.register(
            "store_rating_terminal", () -> new StoreRatingBlock(metal(2f)));
    public static final DeferredItem<BlockItem> STORE_RATING_TERMINAL_ITEM =
            blockWithItem("store_rating_terminal", STORE_RATING_TERMINAL);

    /**
     * The auction house and the counters below share wood at 2.5.
     */
    public static final DeferredBlock<AuctionBlock> AUCTION_HOUSE = BLOCKS.register(
            "auction_house", () -> new AuctionBlock(wood(2.5f)));
    public static final DeferredItem<BlockItem> AUCTION_HOUSE_ITEM = blockWithItem("auction_house", AUCTION_HOUSE);

    // ---- the counters ----

    public static final DeferredBlock<TcgShopBlock> TCG_SHOP = BLOCKS.register(
            "tcg_shop", () -> new TcgShopBlock(wood(2.5f)));
    /**
     * The four sale counters follow one pattern, each with an item of its own name.
     */
    public static final DeferredItem<BlockItem> TCG_SHOP_ITEM = blockWithItem("tcg_shop", TCG_SHOP);

    public static final DeferredBlock<SportsDistributorBlock> SPORTS_DISTRIBUTOR = BLOCKS.register(
            "sports_distributor", () -> new SportsDistributorBlock(wood(2.5f)));
    public static final DeferredItem<BlockItem> SPORTS_DISTRIBUTOR_ITEM =
            blockWithItem("sports_distributor", SPORTS_DISTRIBUTOR);

    public static final DeferredBlock<DuelDistributorBlock> DUEL_DISTRIBUTOR = BLOCKS.register(
            "duel_distributor", () -> new DuelDistributorBlock(wood(2.5f)));
    public static final DeferredItem<BlockItem> DUEL_DISTRIBUTOR_ITEM =
            blockWithItem("duel_distributor", DUEL_DISTRIBUTOR);

    public static final DeferredBlock<ArcaneDistributorBlock> ARCANE_DISTRIBUTOR = BLOCKS.register(
            "arcane_distributor", () -> new ArcaneDistributorBlock(wood(2.5f)));
    public static final DeferredItem<BlockItem> ARCANE_DISTRIBUTOR_ITEM =
            blockWithItem("arcane_distributor", ARCANE_DISTRIBUTOR);

    /** The unlimited counter; it has no item, operators set it. */
    public static final DeferredBlock<CollectorShopBlock> COLLECTOR_SHOP = BLOCKS.register(
            "collector_shop", () -> new CollectorShopBlock(wood(2.5f)));

    // ---- grading ----

    public static final DeferredBlock<AnalyzerBlock> CARD_ANALYZER = BLOCKS.register(
            "card_analyzer", () -> new AnalyzerBlock(metal(2f)));
    /**
     * The analyzer uses metal and the grading station wood, and both get items.
     */
    public static final DeferredItem<BlockItem> CARD_ANALYZER_ITEM = blockWithItem("card_analyzer", CARD_ANALYZER);

    public static final DeferredBlock<GradingStationBlock> GRADING_STATION = BLOCKS.register(
            "grading_station", () -> new GradingStationBlock(wood(2.5f)));
    public static final DeferredItem<BlockItem> GRADING_STATION_ITEM =
            blockWithItem("grading_station", GRADING_STATION);

    /** A slab's stand; placed by using a slab, so it has no item of its own. */
    public static final DeferredBlock<SlabStandBlock> SLAB_STAND = BLOCKS.register(
            "slab_stand", () -> new SlabStandBlock(BlockBehaviour.Properties.of().noOcclusion()
                    .mapColor(MapColor.NONE).strength(0.5f).sound(SoundType.GLASS)));

    /**
     * Wood at 1.5, the same as the card box.
     */
    public static final DeferredBlock<SlabWallBlock> SLAB_WALL = BLOCKS.register(
            "slab_wall", () -> new SlabWallBlock(wood(1.5f)));
    public static final DeferredItem<BlockItem> SLAB_WALL_ITEM = blockWithItem("slab_wall", SLAB_WALL);

    // ---- storage ----

    public static final DeferredBlock<CardBoxBlock> CARD_BOX = BLOCKS.register(
            "card_box", () -> new CardBoxBlock(wood(1.5f)));
    /** The box keeps its cards as an item, so the item does not burn. */
    public static final DeferredItem<BlockItem> CARD_BOX_ITEM = blockWithItem("card_box", CARD_BOX,
            new Item.Properties().stacksTo(1).fireResistant());

    /**
     * Metal at 2.5, with an unstackable, fireproof item like the card box.
     */
    public static final DeferredBlock<StorageCabinetBlock> STORAGE_CABINET = BLOCKS.register(
            "storage_cabinet", () -> new StorageCabinetBlock(metal(2.5f)));
    /** The cabinet keeps its goods as an item, so the item does not burn. */
    public static final DeferredItem<BlockItem> STORAGE_CABINET_ITEM = blockWithItem("storage_cabinet",
            STORAGE_CABINET, new Item.Properties().stacksTo(1).fireResistant());

    /**
     * Both bulk boxes use the cardboard helper.
     */
    public static final DeferredBlock<BulkBoxBlock> BULK_BOX = BLOCKS.register(
            "bulk_box", () -> new BulkBoxBlock(cardboard()));
    /** A new box carries the empty container, so an emptied box stacks with it. */
    public static final DeferredItem<BlockItem> BULK_BOX_ITEM = blockWithItem("bulk_box", BULK_BOX,
            new Item.Properties().component(DataComponents.CONTAINER, ItemContainerContents.EMPTY));

    /**
     * The sale box item keeps default properties, unlike the bulk box item.
     */
    public static final DeferredBlock<BulkSaleBoxBlock> BULK_SALE_BOX = BLOCKS.register(
            "bulk_sale_box", () -> new BulkSaleBoxBlock(cardboard()));
    public static final DeferredItem<BlockItem> BULK_SALE_BOX_ITEM = blockWithItem("bulk_sale_box", BULK_SALE_BOX);

    // ---- machines ----

    public static final DeferredBlock<MachineBlock> BOOSTER_BUYER = BLOCKS.register(
            "booster_buyer", () -> new MachineBlock(metal(3f), BoosterBuyerBlockEntity::new));
    /**
     * One MachineBlock class serves both machines; the block entity factory passed in is what sets
     * them apart.
     */
    public static final DeferredItem<BlockItem> BOOSTER_BUYER_ITEM = blockWithItem("booster_buyer", BOOSTER_BUYER);

    public static final DeferredBlock<MachineBlock> PACK_OPENER = BLOCKS.register(
            "pack_opener", () -> new MachineBlock(metal(3f), PackOpenerBlockEntity::new));
    public static final DeferredItem<BlockItem> PACK_OPENER_ITEM = blockWithItem("pack_opener", PACK_OPENER);

    /**
     * Only static members, so the class is never instantiated.
     */
    private ModBlocks() {}

    /** Registers the item of a block under the block's name. */
    public static DeferredItem<BlockItem> blockWithItem(String name, DeferredBlock<? extends Block> block) {
        // Public, with default item properties; it hands the name and block straight to ModItems.
        return ModItems.ITEMS.registerSimpleBlockItem(name, block);
    }

    /**
     * Private overload for items that need their own properties, such as the stack limit of one.
     */
    private static DeferredItem<BlockItem> blockWithItem(String name, DeferredBlock<? extends Block> block,
                                                         Item.Properties properties) {
        return ModItems.ITEMS.registerSimpleBlockItem(name, block, properties);
    }

    private static BlockBehaviour.Properties wood(float strength) {
        // Each helper starts from noOcclusion, so these blocks do not hide their neighbours'
        // faces, and strength sets both hardness and blast resistance.
        return BlockBehaviour.Properties.of().noOcclusion()
                .mapColor(MapColor.WOOD).strength(strength).sound(SoundType.WOOD);
    }

    private static BlockBehaviour.Properties metal(float strength) {
        // Metal map colour and metal sound.
        return BlockBehaviour.Properties.of().noOcclusion()
                .mapColor(MapColor.METAL).strength(strength).sound(SoundType.METAL);
    }

    private static BlockBehaviour.Properties glass(float strength) {
        // MapColor.NONE and glass sound.
        return BlockBehaviour.Properties.of().noOcclusion()
                .mapColor(MapColor.NONE).strength(strength).sound(SoundType.GLASS);
    }

    private static BlockBehaviour.Properties cardboard() {
        // Cardboard takes no strength argument: always 0.8, with wool sound.
        return BlockBehaviour.Properties.of().noOcclusion()
                .mapColor(MapColor.WOOD).strength(0.8f).sound(SoundType.WOOL);
    }

    /**
     * Adds the fixture and deko blocks, maps the renamed ids onto the current
     * blocks and items, then hands both registers to the mod bus.
     */
    public static void register(IEventBus modEventBus) {
        // The bootstraps run first, so their entries are in place before BLOCKS is attached at the
        // end.
        FixtureBlocks.bootstrap();
        DekoBlocks.bootstrap();
        // Each alias maps an old path to its new one in the tcgpacks namespace, for the block and
        // the item alike, so ids saved under the old names resolve to the current entries.
        for (Map.Entry<String, String> e : IdAliases.registry().entrySet()) {
            ResourceLocation from = ResourceLocation.fromNamespaceAndPath("tcgpacks", e.getKey());
            ResourceLocation to = ResourceLocation.fromNamespaceAndPath("tcgpacks", e.getValue());
            BLOCKS.addAlias(from, to);
            ModItems.ITEMS.addAlias(from, to);
        }
        // Attaching the register last means every entry and alias above is known to it before the
        // registry event.
        BLOCKS.register(modEventBus);
    }
}
