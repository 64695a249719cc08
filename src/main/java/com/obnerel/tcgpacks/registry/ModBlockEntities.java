/*
 * Declares every block entity type of the "tcgpacks" namespace in one deferred register. Each
 * holder's supplier builds a type that joins a block entity constructor to the blocks allowed to
 * host it. The suppliers run only when the register fires, so the ModBlocks holders they read are
 * resolved then and not at class load. register(IEventBus) must be called with the mod event bus
 * during mod construction for any holder here to bind. Calling get() on a holder is only valid
 * after that registration has run.
 */
package com.obnerel.tcgpacks.registry;

import com.obnerel.tcgpacks.automat.BoosterBuyerBlockEntity;
import com.obnerel.tcgpacks.automat.PackOpenerBlockEntity;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlockEntity;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.grading.AnalyzerBlockEntity;
import com.obnerel.tcgpacks.grading.GradingStationBlockEntity;
import com.obnerel.tcgpacks.grading.SlabStandBlockEntity;
import com.obnerel.tcgpacks.grading.SlabWallBlockEntity;
import com.obnerel.tcgpacks.pallet.PalletBlockEntity;
import com.obnerel.tcgpacks.store.CustomerSpawnBlockEntity;
import com.obnerel.tcgpacks.store.FixtureBlocks;
import com.obnerel.tcgpacks.store.GlassCabinetBlockEntity;
import com.obnerel.tcgpacks.store.RegisterBlockEntity;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShopSignBlockEntity;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;

import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state and is never instantiated.
 */
public final class ModBlockEntities {

    /**
     * Holds the suppliers below until the mod bus fires the block entity type registration. The
     * namespace must match the mod id used by the other registers.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "tcgpacks");

    /**
     * Shelf entities may sit on the base shelf block and on each block returned by
     * FixtureBlocks.shelves(). The two are concatenated into one array because the builder takes a
     * vararg of valid blocks. A block missing from this array cannot host the entity type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShelfBlockEntity>> SHELF =
            BLOCK_ENTITIES.register("shelf", () -> BlockEntityType.Builder
                    .of(ShelfBlockEntity::new, Stream.concat(Stream.of(ModBlocks.SHELF.get()),
                            FixtureBlocks.shelves().stream().map(b -> b.get())).toArray(Block[]::new))
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShopSignBlockEntity>> SHOP_SIGN =
            BLOCK_ENTITIES.register("shop_sign", () -> BlockEntityType.Builder
                    .of(ShopSignBlockEntity::new, ModBlocks.SHOP_SIGN.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CustomerSpawnBlockEntity>> CUSTOMER_SPAWN =
            BLOCK_ENTITIES.register("customer_spawn", () -> BlockEntityType.Builder
                    .of(CustomerSpawnBlockEntity::new, ModBlocks.CUSTOMER_SPAWN.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RegisterBlockEntity>> REGISTER =
            BLOCK_ENTITIES.register("register", () -> BlockEntityType.Builder
                    .of(RegisterBlockEntity::new, ModBlocks.REGISTER.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoosterDisplayBlockEntity>> BOOSTER_DISPLAY =
            BLOCK_ENTITIES.register("booster_display", () -> BlockEntityType.Builder
                    .of(BoosterDisplayBlockEntity::new, ModBlocks.BOOSTER_DISPLAY.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SlabStandBlockEntity>> SLAB_STAND =
            BLOCK_ENTITIES.register("slab_stand", () -> BlockEntityType.Builder
                    .of(SlabStandBlockEntity::new, ModBlocks.SLAB_STAND.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShowcaseBlockEntity>> SHOWCASE =
            BLOCK_ENTITIES.register("showcase", () -> BlockEntityType.Builder
                    .of(ShowcaseBlockEntity::new, ModBlocks.SHOWCASE.get())
                    .build(null));

    /**
     * Like the shelf, this type is valid on its own block plus every block from
     * FixtureBlocks.fixtures(). Those holders are read lazily inside the supplier, so they must
     * already be registered when block entity types register.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SealedShelfBlockEntity>> SEALED_SHELF =
            BLOCK_ENTITIES.register("sealed_shelf", () -> BlockEntityType.Builder
                    .of(SealedShelfBlockEntity::new, Stream.concat(Stream.of(ModBlocks.SEALED_SHELF.get()),
                            FixtureBlocks.fixtures().stream().map(b -> b.get())).toArray(Block[]::new))
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CardBoxBlockEntity>> CARD_BOX =
            BLOCK_ENTITIES.register("card_box", () -> BlockEntityType.Builder
                    .of(CardBoxBlockEntity::new, ModBlocks.CARD_BOX.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BulkBoxBlockEntity>> BULK_BOX =
            BLOCK_ENTITIES.register("bulk_box", () -> BlockEntityType.Builder
                    .of(BulkBoxBlockEntity::new, ModBlocks.BULK_BOX.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BulkSaleBoxBlockEntity>> BULK_SALE_BOX =
            BLOCK_ENTITIES.register("bulk_sale_box", () -> BlockEntityType.Builder
                    .of(BulkSaleBoxBlockEntity::new, ModBlocks.BULK_SALE_BOX.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SlabWallBlockEntity>> SLAB_WALL =
            BLOCK_ENTITIES.register("slab_wall", () -> BlockEntityType.Builder
                    .of(SlabWallBlockEntity::new, ModBlocks.SLAB_WALL.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GlassCabinetBlockEntity>> GLASS_CABINET =
            BLOCK_ENTITIES.register("glass_cabinet", () -> BlockEntityType.Builder
                    .of(GlassCabinetBlockEntity::new, ModBlocks.GLASS_CABINET.get())
                    .build(null));

    /**
     * PalletRenderer registers its renderer against this holder, and the renderer draws
     * PalletBlockEntity stock.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PalletBlockEntity>> PALLET =
            BLOCK_ENTITIES.register("pallet", () -> BlockEntityType.Builder
                    .of(PalletBlockEntity::new, ModBlocks.PALLET.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageCabinetBlockEntity>> STORAGE_CABINET =
            BLOCK_ENTITIES.register("storage_cabinet", () -> BlockEntityType.Builder
                    .of(StorageCabinetBlockEntity::new, ModBlocks.STORAGE_CABINET.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnalyzerBlockEntity>> CARD_ANALYZER =
            BLOCK_ENTITIES.register("card_analyzer", () -> BlockEntityType.Builder
                    .of(AnalyzerBlockEntity::new, ModBlocks.CARD_ANALYZER.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GradingStationBlockEntity>> GRADING_STATION =
            BLOCK_ENTITIES.register("grading_station", () -> BlockEntityType.Builder
                    .of(GradingStationBlockEntity::new, ModBlocks.GRADING_STATION.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoosterBuyerBlockEntity>> BOOSTER_BUYER =
            BLOCK_ENTITIES.register("booster_buyer", () -> BlockEntityType.Builder
                    .of(BoosterBuyerBlockEntity::new, ModBlocks.BOOSTER_BUYER.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PackOpenerBlockEntity>> PACK_OPENER =
            BLOCK_ENTITIES.register("pack_opener", () -> BlockEntityType.Builder
                    .of(PackOpenerBlockEntity::new, ModBlocks.PACK_OPENER.get())
                    .build(null));

    /**
     * Blocks instantiation.
     */
    private ModBlockEntities() {
    }

    /**
     * Must run once, during mod construction, before the registry events fire. Skipping it leaves
     * every holder above unbound.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
