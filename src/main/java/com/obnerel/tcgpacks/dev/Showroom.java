/*
 * Builds a fixed demo shop around a chosen origin and fills it with stock from the loaded card
 * sets. An operator-level command hands the origin, the caller's UUID and a seed to build. build
 * rebuilds the walled room first, then calls each section builder in a fixed order, each placing
 * blocks at offsets from the origin and filling their block entities. One RandomSource created
 * from the seed is shared by every section, so the same seed and card data give the same stock
 * only while the call order and the number of random draws per section stay unchanged. Each
 * section returns how many blocks it counted, and build sums these.
 */
package com.obnerel.tcgpacks.dev;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlockEntity;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlockEntity;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.deko.DekoBlock;
import com.obnerel.tcgpacks.deko.DekoBlocks;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.grading.AnalyzerBlock;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.grading.SlabStandBlock;
import com.obnerel.tcgpacks.grading.SlabStandBlockEntity;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.pallet.PalletBlock;
import com.obnerel.tcgpacks.pallet.PalletBlockEntity;
import com.obnerel.tcgpacks.pallet.StackLayout;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.SealedShelfBlock;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShopSignBlock;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;
import com.obnerel.tcgpacks.store.StoreRatingBlock;
import com.obnerel.tcgpacks.village.VillagePools;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Kuratierter Schau-Shop zum Durchklicken: {@code /tcgshowroom [pos] [seed]}.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class Showroom {

    /**
     * Interior size in blocks along x, z and y; the room's walls sit at -1 and at WIDTH or DEPTH,
     * and the ceiling sits at HEIGHT.
     */
    public static final int WIDTH = 16;
    public static final int DEPTH = 12;
    public static final int HEIGHT = 5;

    /**
     * Only static members, so instances are not needed.
     */
    private Showroom() {}

    @SubscribeEvent
    static void registerCommands(RegisterCommandsEvent event) {
        // Three forms: with no argument the origin is the sender's block position and the seed is
        // 0; with a position the seed is 0; otherwise both are given. getLoadedBlockPos fails the
        // command if the position is not loaded.
        event.getDispatcher().register(Commands.literal("tcgshowroom")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> run(ctx.getSource(), BlockPos.containing(ctx.getSource().getPosition()), 0))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> run(ctx.getSource(),
                                BlockPosArgument.getLoadedBlockPos(ctx, "pos"), 0))
                        .then(Commands.argument("seed", IntegerArgumentType.integer())
                                .executes(ctx -> run(ctx.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(ctx, "pos"),
                                        IntegerArgumentType.getInteger(ctx, "seed"))))));
    }

    /**
     * A source without an entity, such as the server console, gives a null owner. The placed block
     * count is sent as feedback and also returned as the command result.
     */
    private static int run(CommandSourceStack source, BlockPos origin, int seed) {
        // owner is null when the source has no entity, so the stock is built without an owner.
        UUID owner = source.getEntity() == null ? null : source.getEntity().getUUID();
        int blocks = build(source.getLevel(), origin, owner, seed);
        source.sendSuccess(() -> Component.literal(
                "Showroom: " + blocks + " Bloecke bei " + origin.toShortString()), false);
        return blocks;
    }

    /** Gibt die Anzahl der gesetzten Bloecke zurueck (ersetzt vorhandene). */
    public static int build(ServerLevel level, BlockPos origin, @Nullable UUID owner, int seed) {
        // The sections draw from this generator one after another, so adding or reordering draws
        // in one section shifts the random values every later section receives.
        RandomSource rng = RandomSource.create(seed);
        int n = 0;

        // room returns nothing, so its roughly 1,764 block writes are not included in the returned
        // total.
        room(level, origin);
        n += sealedShelves(level, origin, owner, rng);
        n += boosterShelves(level, origin, owner, rng);
        n += showcase(level, origin, owner);
        n += counter(level, origin);
        n += displays(level, origin, owner, rng);
        n += workshop(level, origin);
        n += decoration(level, origin);
        n += sportsCorner(level, origin, owner, rng);
        n += duelCorner(level, origin, owner, rng);
        n += pallets(level, origin, owner, rng);
        // FixtureHall and the village shop lie outside the room, which is why the item sweep below
        // reaches x + 39.
        n += FixtureHall.build(level, origin, owner, rng);

        // The village shop counts as one block when placeShop reports success.
        if (VillagePools.placeShop(level,
                origin.offset(2, 0, 16), "plains")) n++;

        // Herumliegende Items im gesamten Bereich entfernen
        for (var item : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(origin.offset(-2, -2, -2).getCenter(),
                        origin.offset(39, 7, 14).getCenter()))) {
            // getCenter adds 0.5 on each axis, so the box runs from origin - 1.5 to origin +
            // (39.5, 7.5, 14.5).
            item.discard();
        }
        return n;
    }

    // === Raum =================================================================

    /** Leerer Raum mit Boden, Waenden und Lichtdecke. */
    private static void room(ServerLevel level, BlockPos o) {
        // The loops cover x from -1 to 16, z from -1 to 12 and y from -1 to 5, which is 18 × 14 ×
        // 7 = 1,764 positions. Each position is set, so anything already in the volume is
        // overwritten.
        for (int x = -1; x <= WIDTH; x++)
            for (int z = -1; z <= DEPTH; z++)
                for (int y = -1; y <= HEIGHT; y++) {
                    // Only the outer ring at -1 and WIDTH or DEPTH counts as wall; every other
                    // position inside is cleared to air.
                    boolean wall = x < 0 || x >= WIDTH || z < 0 || z >= DEPTH;
                    // Layers are chosen in order: the floor at y = -1, then the ceiling at y =
                    // HEIGHT, then the walls, then air. The ceiling alternates sea lantern and
                    // concrete by (x + z) parity. Java's % can return -1 for negative sums, for
                    // example x = -1, z = 0, and that case falls to concrete.
                    BlockState state = y < 0 ? Blocks.SMOOTH_QUARTZ.defaultBlockState()
                            : y >= HEIGHT ? ((x + z) % 2 == 0
                                    ? Blocks.SEA_LANTERN.defaultBlockState()
                                    : Blocks.WHITE_CONCRETE.defaultBlockState())
                            : wall ? (z < 0 ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                                    : Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState())
                            : Blocks.AIR.defaultBlockState();
                    level.setBlock(o.offset(x, y, z), state, Block.UPDATE_ALL);
                }
        // Lichtleiste knapp unter der Decke in der hinteren Wand
        for (int x = 0; x < WIDTH; x += 2)
            level.setBlock(o.offset(x, HEIGHT - 1, DEPTH), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_ALL);
    }

    // === Helfer ===============================================================

    private static BlockState facing(Block block, Direction facing) {
        // Blocks without a horizontal FACING property keep their default state, so setValue is
        // never called with a missing property, which would throw.
        BlockState state = block.defaultBlockState();
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.setValue(HorizontalDirectionalBlock.FACING, facing) : state;
    }

    /**
     * Always returns 1, so callers can sum placed blocks without checking the result of setBlock.
     */
    private static int place(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return 1;
    }

    private static List<CardSet> setsWithBox() {
        List<CardSet> out = new ArrayList<>();
        // A set qualifies only if it has both a box and boosters, so the callers' indexes into
        // this list point at sets that can produce box stacks.
        for (CardSet set : CardSets.all()) if (set.box() != null && set.hasBoosters()) out.add(set);
        return out;
    }

    private static List<SealedProduct> productsOfKind(String... kinds) {
        List<SealedProduct> out = new ArrayList<>();
        // The result follows the order of CardSets.products(), not the order of kinds, so fixed
        // indexes in the callers depend on the product registry order.
        for (SealedProduct p : CardSets.products())
            for (String kind : kinds) if (p.kind().equals(kind)) out.add(p);
        return out;
    }

    /** Booster-Box des Sets in seiner ersten Variante. */
    private static ItemStack display(CardSet set, RandomSource rng) {
        // The box is built from the set's first variant, and each call draws from rng.
        return BoosterBoxItem.stack(set, set.variants().get(0), rng);
    }

    private static ItemStack boosters(CardSet set, int count, RandomSource rng) {
        // The stack comes from a single call and only its count is raised, so all packs in it are
        // copies of one item. Callers that want distinct packs call this with count 1 in a loop.
        ItemStack stack = BoosterPackItem.stack(set, set.variants().get(0), rng);
        stack.setCount(count);
        return stack;
    }

    private static ItemStack product(SealedProduct product, int count, RandomSource rng) {
        ItemStack stack = SealedProductItem.stack(product, rng);
        stack.setCount(count);
        return stack;
    }

    // === Versiegelte Ware =====================================================

    private static int sealedShelves(ServerLevel level, BlockPos o, @Nullable UUID owner, RandomSource rng) {
        // With no set that has a box, no shelf is placed at all and 0 is returned.
        List<CardSet> sets = setsWithBox();
        if (sets.isEmpty()) return 0;
        // Each shelf adds 6 to the count whatever placeParts actually sets. A shelf whose block
        // entity is missing adds nothing, and its compartments stay empty.
        int n = 0;
        // Any of these lists can be empty, and fillProduct then leaves that compartment empty.
        // booster_bundle appears in both flat and bundles.
        List<SealedProduct> etbs = productsOfKind("etb", "premium_collection", "collection",
                "gift_box", "starter");
        List<SealedProduct> decks = productsOfKind("theme_deck");
        List<SealedProduct> tins = productsOfKind("tin", "tin_large");
        List<SealedProduct> flat = productsOfKind("blister", "tech_sticker_collection", "booster_bundle");
        List<SealedProduct> bundles = productsOfKind("booster_bundle");

        // Erstes Regal: Boxen, Sammelprodukte, Decks, Tins und lose Booster, gut gefuellt
        SealedShelfBlockEntity a = sealedShelf(level, o.offset(0, 0, 0), owner);
        if (a != null) {
            n += 6;
            // Compartment 0 holds four boxes of the first set, the first stack followed by three
            // freshly drawn ones.
            fill(a, 0, display(sets.get(0), rng), 4, rng, sets.get(0));
            // Math.min(1, size - 1) picks the second set, or the first again when only one set
            // qualifies.
            fill(a, 1, display(sets.get(Math.min(1, sets.size() - 1)), rng), 4, rng,
                    sets.get(Math.min(1, sets.size() - 1)));
            fillProduct(a, 2, etbs, 0, 8, rng);
            fillProduct(a, 3, decks, 0, 16, rng);
            fillProduct(a, 4, tins, 0, 16, rng);
            a.insert(5, boosters(sets.get(0), 32, rng), 32);
        }

        // Zweites Regal: weitere Sammelprodukte, flache Ware, Decks und Booster
        SealedShelfBlockEntity b = sealedShelf(level, o.offset(2, 0, 0), owner);
        if (b != null) {
            n += 6;
            fillProduct(b, 0, etbs, 1, 8, rng);
            fillProduct(b, 1, etbs, 2, 8, rng);
            fillProduct(b, 2, flat, 0, 16, rng);
            // Bundles, falls vorhanden, sonst ein anderes flaches Produkt
            fillProduct(b, 3, bundles.isEmpty() ? flat : bundles, bundles.isEmpty() ? 1 : 0, 16, rng);
            fillProduct(b, 4, decks, 1, 16, rng);
            // Uses the last qualifying set, for example index 4 of five sets.
            b.insert(5, boosters(sets.get(sets.size() - 1), 32, rng), 32);
        }

        // Drittes Regal: spaerlich bestueckt
        SealedShelfBlockEntity c = sealedShelf(level, o.offset(4, 0, 0), owner);
        if (c != null) {
            n += 6;
            // sets.size() / 2 rounds down, so with five sets this is index 2, and with one set it
            // is index 0.
            fill(c, 0, display(sets.get(sets.size() / 2), rng), 1, rng, sets.get(sets.size() / 2));
            fillProduct(c, 1, etbs, 3, 3, rng);
            fillProduct(c, 2, decks, 2, 5, rng);
            fillProduct(c, 3, tins, 1, 2, rng);
            c.insert(4, boosters(sets.get(sets.size() / 2), 8, rng), 8);
            fillProduct(c, 5, flat, 2, 1, rng);
        }

        // Viertes Regal: in jedem Fach Booster-Boxen eines anderen Sets
        SealedShelfBlockEntity d = sealedShelf(level, o.offset(6, 0, 0), owner);
        if (d != null) {
            n += 6;
            for (int i = 0; i < 6; i++) {
                // The stride of 3 spreads the sets. With four sets, i = 0 to 5 gives indexes 2, 1,
                // 0, 3, 2, 1, and counts alternate 3, 4, 3, 4, 3, 4 through 3 + i % 2.
                CardSet set = sets.get((i * 3 + 2) % sets.size());
                fill(d, i, display(set, rng), 3 + i % 2, rng, set);
            }
        }
        return n;
    }

    /** Setzt ein versiegeltes Regal samt Teilen nach Sueden und traegt den Besitzer ein. */
    private static @Nullable SealedShelfBlockEntity sealedShelf(ServerLevel level, BlockPos root,
            @Nullable UUID owner) {
        SealedShelfBlock block = ModBlocks.SEALED_SHELF.get();
        // FACING is set directly, so the shelf block must have that property.
        BlockState state = block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
        level.setBlock(root, state, Block.UPDATE_ALL);
        // The extra parts are placed only after the root block exists, and the owner is then set
        // on the root's block entity.
        block.placeParts(level, root, Direction.SOUTH);
        // If the root's block entity is not a SealedShelfBlockEntity, null is returned and the
        // caller skips both filling and counting.
        if (level.getBlockEntity(root) instanceof SealedShelfBlockEntity shelf) {
            shelf.setOwner(owner);
            return shelf;
        }
        return null;
    }

    private static void fill(SealedShelfBlockEntity shelf, int compartment, ItemStack first, int count,
            RandomSource rng, CardSet set) {
        // first is always inserted, even when count is 0 or 1. The loop then adds count - 1 new
        // boxes of set, each built with its own draw from rng.
        shelf.insert(compartment, first, 1);
        for (int i = 1; i < count; i++) shelf.insert(compartment, display(set, rng), 1);
    }

    private static void fillProduct(SealedShelfBlockEntity shelf, int compartment, List<SealedProduct> products,
            int index, int count, RandomSource rng) {
        if (products.isEmpty()) return;
        // index wraps modulo the list size, so index 3 over two products selects product 1.
        SealedProduct p = products.get(index % products.size());
        // Each unit is a separate stack built with its own rng draw, rather than one stack with a
        // larger count.
        for (int i = 0; i < count; i++) shelf.insert(compartment, product(p, 1, rng), 1);
    }

    // === Booster-Regale =======================================================

    private static int boosterShelves(ServerLevel level, BlockPos o, @Nullable UUID owner, RandomSource rng) {
        List<CardSet> sets = new ArrayList<>();
        // Unlike setsWithBox, only boosters are required here.
        for (CardSet set : CardSets.all()) if (set.hasBoosters()) sets.add(set);
        if (sets.isEmpty()) return 0;
        int n = 0;
        // Fuellmengen je Regal und Fach, damit verschiedene Fuellstaende zu sehen sind
        int[][] amounts = {
                {32, 32, 32, 32},
                {4, 12, 20, 1},
                {32, 32, 32, 32},
                {32, 0, 16, 32},
                {32, 32, 32, 32},
                {1, 1, 1, 1},
        };
        // step counts shelves in the order x 9 to 11, and y 0 to 1 within each x. That makes six
        // shelves, stacked two high, matching the six rows of amounts.
        int step = 0;
        for (int x = 9; x <= 11; x++)
            for (int y = 0; y <= 1; y++) {
                BlockPos pos = o.offset(x, y, 0);
                n += place(level, pos, facing(ModBlocks.SHELF.get(), Direction.SOUTH));
                // step still advances when the entity is missing, so later shelves keep their own
                // row of amounts and their set offsets.
                if (!(level.getBlockEntity(pos) instanceof ShelfBlockEntity shelf)) {
                    step++;
                    continue;
                }
                shelf.setOwner(owner);
                for (int comp = 0; comp < 4; comp++) {
                    // Row 3 gives compartment 1 an amount of 0, which leaves it empty. Row 5 puts
                    // a single pack in each compartment.
                    int amount = amounts[(step % amounts.length)][comp];
                    // Sets advance by four per shelf. For example, step 1, compartment 2 with five
                    // sets gives (4 + 2) % 5 = set 1.
                    CardSet set = sets.get((step * 4 + comp) % sets.size());
                    for (int i = 0; i < amount; i++) shelf.insert(comp, boosters(set, 1, rng), 1);
                }
                step++;
            }
        return n;
    }

    // === Schaufenster =========================================================

    private static int showcase(ServerLevel level, BlockPos o, @Nullable UUID owner) {
        int n = 0;
        // i is shared by both showcases and rises once per holo card in either pass, so the left
        // case's every-second pattern also shifts with the set and card order.
        int i = 0;
        for (int x = 13; x <= 14; x++) {
            BlockPos pos = o.offset(x, 0, 0);
            n += place(level, pos, facing(ModBlocks.SHOWCASE.get(), Direction.SOUTH));
            if (!(level.getBlockEntity(pos) instanceof ShowcaseBlockEntity show)) continue;
            show.setOwner(owner);
            // Holo-Karten aller Sets; im linken Kasten nur jede zweite
            for (CardSet set : CardSets.all()) {
                for (CardData card : set.cards()) {
                    // For a non-holo card the || short-circuits and i is not incremented. For a
                    // holo card i++ always runs, but only the left case at x = 13 skips the odd
                    // counts.
                    if (!card.holo() || (i++ % 2 == 1 && x == 13)) continue;
                    ItemStack stack = CardItem.stack(card,
                            card.variants().get(0));
                    // % binds tighter than +, so counts are 1 + (number % 3) * 10, that is 1, 11
                    // or 21. Card number 7, for example, gives 11.
                    stack.setCount(1 + card.number() % 3 * 10);
                    // A return of 0 from insert ends only the current set's inner loop; the next
                    // set is still tried.
                    if (show.insert(stack) == 0) break;
                }
            }
        }
        return n;
    }

    // === Theke ================================================================

    private static int counter(ServerLevel level, BlockPos o) {
        int n = 0;
        // Shop blocks run along z = 4 from x = 0 to 7, with x = 2 left empty.
        n += place(level, o.offset(0, 0, 4), facing(ModBlocks.TCG_SHOP.get(), Direction.SOUTH));
        n += place(level, o.offset(1, 0, 4), facing(ModBlocks.COLLECTOR_SHOP.get(), Direction.SOUTH));
        n += place(level, o.offset(3, 0, 4), facing(ModBlocks.REGISTER.get(), Direction.SOUTH));
        n += place(level, o.offset(4, 0, 4), facing(ModBlocks.STORE_MANAGER.get(), Direction.SOUTH));
        // Ein offenes und ein geschlossenes Schild nebeneinander
        n += place(level, o.offset(5, 0, 4), facing(ModBlocks.SHOP_SIGN.get(), Direction.SOUTH)
                .setValue(ShopSignBlock.OPEN, true));
        // The default sign state is used here, so this sign is the closed one, unlike the OPEN
        // state set just above.
        n += place(level, o.offset(6, 0, 4), facing(ModBlocks.SHOP_SIGN.get(), Direction.SOUTH));
        // Kunden-Spawnpunkt
        n += place(level, o.offset(7, 0, 4),
                ModBlocks.CUSTOMER_SPAWN.get().defaultBlockState());
        // Bewertungsterminal mit vier Sternen
        n += place(level, o.offset(14, 2, 0),
                facing(ModBlocks.STORE_RATING_TERMINAL.get(), Direction.SOUTH)
                        .setValue(StoreRatingBlock.STARS, 4));
        return n;
    }

    // === Booster-Displays =====================================================

    private static int displays(ServerLevel level, BlockPos o, @Nullable UUID owner, RandomSource rng) {
        List<CardSet> sets = setsWithBox();
        if (sets.isEmpty()) return 0;
        int n = 0;
        // Anzahl der Packs je Display fuer die Packliste; -1 uebergibt keine Liste
        int[] open = {-1, 36, 20, 5, -1, 1};
        for (int i = 0; i < 6; i++) {
            // Every second set, wrapping. With four sets, i = 3 gives index 6 % 4 = 2, and the
            // variant index i % variants.size() cycles through that set's variants.
            CardSet set = sets.get((i * 2) % sets.size());
            Variant variant = set.variants().get(i % set.variants().size());
            BlockPos pos = o.offset(9 + i, 0, 4);
            n += place(level, pos, facing(ModBlocks.BOOSTER_DISPLAY.get(), Direction.SOUTH));
            if (level.getBlockEntity(pos) instanceof BoosterDisplayBlockEntity table) {
                // The seed is drawn before the pack list is built, and the same seed is passed to
                // fill, so the display's packs match the listed ones.
                long seed = rng.nextLong();
                List<Long> packs = null;
                if (open[i] >= 0) {
                    List<Long> all = set.boxPacks(seed);
                    // subList is a view of the full list; copying it into a new ArrayList detaches
                    // the kept prefix from that list.
                    packs = new ArrayList<>(all.subList(0, Math.min(open[i], all.size())));
                }
                // A null pack list is passed for entries of -1.
                table.fill(set.id(), variant, seed, packs, owner);
            }
        }
        return n;
    }

    // === Werkstatt ============================================================

    private static int workshop(ServerLevel level, BlockPos o) {
        int n = 0;
        // Workshop blocks run along z = 8 from x = 0 to 6. The two bulk boxes take x = 2, with the
        // sale box one row further at z = 9.
        n += place(level, o.offset(0, 0, 8), facing(ModBlocks.CARD_BOX.get(), Direction.SOUTH));
        n += place(level, o.offset(1, 0, 8), facing(ModBlocks.STORAGE_CABINET.get(), Direction.SOUTH));
        // Bulk-Kiste und Verkaufskiste
        n += bulkBoxes(level, o);
        n += place(level, o.offset(3, 0, 8), facing(ModBlocks.CARD_ANALYZER.get(), Direction.SOUTH));
        // Zweiter Analyzer im Arbeitszustand
        n += place(level, o.offset(4, 0, 8), facing(ModBlocks.CARD_ANALYZER.get(), Direction.SOUTH)
                .setValue(AnalyzerBlock.WORKING, true));
        n += place(level, o.offset(5, 0, 8), facing(ModBlocks.GRADING_STATION.get(), Direction.SOUTH));
        // Slab-Staender mit einer gegradeten Karte
        BlockPos stand = o.offset(6, 0, 8);
        n += place(level, stand, facing(ModBlocks.SLAB_STAND.get(), Direction.SOUTH)
                .setValue(SlabStandBlock.WALL, false));
        // The set and card number are looked up by id and position. If either is missing the stand
        // stays empty, though it is still counted.
        CardData charizard = CardSets.get("base1") == null
                ? null : CardSets.get("base1").card(4);
        if (charizard != null && level.getBlockEntity(stand) instanceof SlabStandBlockEntity pult) {
            Slab slab = new Slab(
                    CardRef.of(charizard, Variant.FIRST_EDITION),
                    19, 20, 19, 18, 19, false,
                    87654321L, "pgs", LocalDate.of(2003, 5, 17).toEpochDay());
            // The slab's fixed values come from the literal arguments above, so the graded item is
            // identical on every build and does not use rng.
            pult.fill(GradedCardItem.stack(slab), null);
        }
        return n;
    }

    /**
     * Offsets relative to the origin, not world positions. They are combined with origin.offset
     * here, and can be used the same way with at.
     */
    public static final BlockPos BULK_BOX = new BlockPos(2, 0, 8);
    public static final BlockPos BULK_SALE_BOX = new BlockPos(2, 0, 9);

    private static int bulkBoxes(ServerLevel level, BlockPos o) {
        // Both boxes are placed and counted even if set base1 is absent.
        int n = place(level, o.offset(BULK_BOX), facing(ModBlocks.BULK_BOX.get(), Direction.SOUTH));
        n += place(level, o.offset(BULK_SALE_BOX), facing(ModBlocks.BULK_SALE_BOX.get(), Direction.SOUTH));
        CardSet base = CardSets.get("base1");
        if (base == null) return n;
        // Bulk-Kiste mit Unlimited-Karten aus base1 in wechselnden Mengen
        if (level.getBlockEntity(o.offset(BULK_BOX)) instanceof BulkBoxBlockEntity box) {
            // Fills slots 0 to 119 with setItem, replacing their contents. The card is 1 + (i * 7)
            // % size; with 102 cards, i = 20 gives 1 + 140 % 102 = card 39. The count 1 + (i * 13)
            // % 64 runs from 1 to 64; i = 5 gives 2.
            for (int i = 0; i < 120; i++) {
                CardData card = base.card(1 + (i * 7) % base.cards().size());
                // When card returns null, that slot is left unchanged.
                if (card != null) box.setItem(i, CardItem
                        .stack(card, Variant.UNLIMITED).copyWithCount(1 + (i * 13) % 64));
            }
        }
        if (level.getBlockEntity(o.offset(BULK_SALE_BOX))
                instanceof BulkSaleBoxBlockEntity sale) {
            for (int i = 0; i < 40; i++) {
                // For i below 40, i % 40 equals i, so this asks for card numbers 60 to 99 and
                // skips any the set does not have.
                CardData card = base.card(60 + (i % 40));
                if (card != null) sale.insert(CardItem
                        .stack(card, Variant.UNLIMITED));
            }
            // The price is set after the inserts.
            sale.setPrice(15L);
        }
        return n;
    }

    // === Paletten =============================================================

    public static final BlockPos PALLET_TOWER = new BlockPos(12, 0, 10);
    public static final BlockPos PALLET_MIXED = new BlockPos(14, 0, 10);

    private static int pallets(ServerLevel level, BlockPos o, @Nullable UUID owner, RandomSource rng) {
        int n = 0;
        // Sets are kept only if they have critters and can be looked up again by id; at most 12
        // are kept.
        List<CardSet> sets = CardSets.all().stream()
                .filter(s -> s.critters() && CardSets.get(s.id()) != null).limit(12).toList();

        // Turm aus sieben Booster-Boxen, leicht versetzt und gedreht
        BlockPos towerPos = o.offset(PALLET_TOWER);
        n += place(level, towerPos, facing(ModBlocks.PALLET.get(), Direction.SOUTH));
        // Both pallets are placed and counted even with no matching sets, and are then left empty.
        if (level.getBlockEntity(towerPos) instanceof PalletBlockEntity tower && !sets.isEmpty()) {
            tower.setOwner(owner);
            for (int i = 0; i < 7; i++) {
                // Each box draws a seed before its three jitter draws, so rng is consumed in the
                // order seed, x, z, rotation.
                ItemStack box = BoosterBoxItem.stack(sets.get(i % sets.size()).id(),
                        Variant.UNLIMITED, rng.nextLong(), null);
                // The position is 0.5 ± 0.04 on each axis. The rotation is i × 90 ± 6 degrees, so
                // the seven boxes turn a quarter turn each.
                stack(tower, box, 0.5f + (rng.nextFloat() - 0.5f) * 0.08f,
                        0.5f + (rng.nextFloat() - 0.5f) * 0.08f,
                        i * 90f + (rng.nextFloat() * 2f - 1f) * 6f, false);
            }
            // fitTops runs only after all stacking is done.
            PalletBlock.fitTops(level, towerPos, tower);
        }

        // Gemischte Palette
        BlockPos mixedPos = o.offset(PALLET_MIXED);
        n += place(level, mixedPos, facing(ModBlocks.PALLET.get(), Direction.SOUTH));
        if (level.getBlockEntity(mixedPos) instanceof PalletBlockEntity mixed && !sets.isEmpty()) {
            mixed.setOwner(owner);
            // Eine Booster-Box mittig als Basis
            stack(mixed, BoosterBoxItem.stack(sets.get(0).id(), Variant.UNLIMITED, 11L, null),
                    0.5f, 0.5f, 4f, false);
            // Bis zu drei kleine versiegelte Produkte darauf, nach gemessener Groesse ausgewaehlt
            List<ItemStack> boxes = new ArrayList<>();
            for (SealedProduct p : CardSets.products()) {
                // A candidate stack is built, drawing from rng, for every product, including after
                // three have been chosen. That keeps the number of draws the same regardless of
                // how many items fit.
                ItemStack candidate = SealedProductItem.stack(p, rng);
                float[] size = PalletBlockEntity.size(candidate);
                // Only items below 0.6, 0.9 and 0.45 in the three size entries are taken, the
                // first three in product order; a null size rules a product out.
                if (size != null && size[0] < 0.6f && size[1] < 0.9f && size[2] < 0.45f
                        && boxes.size() < 3) boxes.add(candidate);
            }
            if (!boxes.isEmpty()) stack(mixed, boxes.get(0), 0.5f, 0.5f, 93f, true);
            for (int i = 1; i < boxes.size(); i++) {
                // The second and third items sit at x 0.38 and 0.64, standing, rotated -5 and 20
                // degrees (i × 25 - 30).
                stack(mixed, boxes.get(i), i == 1 ? 0.38f : 0.64f, 0.5f, i * 25f - 30f, false);
            }
            // Neun Booster zufaellig verteilt und gedreht
            for (int i = 0; i < 9; i++) {
                // Each pack's set is drawn from rng before its position and rotation are drawn.
                ItemStack pack = BoosterPackItem
                        .stack(sets.get(rng.nextInt(sets.size())), rng);
                // Packs land between 0.2 and 0.8 on each axis, lying down, at a random rotation.
                // Any placement that does not fit is dropped, so fewer than nine may appear.
                stack(mixed, pack, 0.2f + rng.nextFloat() * 0.6f, 0.2f + rng.nextFloat() * 0.6f,
                        rng.nextFloat() * 360f, true);
            }
            PalletBlock.fitTops(level, mixedPos, mixed);
        }
        return n;
    }

    private static void stack(PalletBlockEntity pallet, ItemStack stack, float x, float z,
            float rot, boolean lying) {
        // Nur ablegen, wenn der Stapel an dieser Stelle passt
        StackLayout.Placed p = pallet.tryPlace(stack, x, z, rot, lying);
        // A null result or any fit other than OK drops the item silently. The pallet receives a
        // copy, not the caller's stack.
        if (p != null && p.fit() == StackLayout.Fit.OK) pallet.put(stack.copy(), p, lying);
    }

    // === Sport-Ecke ==========================================================

    private static int sportsCorner(ServerLevel level, BlockPos o, @Nullable UUID owner, RandomSource rng) {
        // Only the first sport set is used. The distributor is placed and counted even when no
        // such set exists.
        CardSet sport = CardSets.all().stream().filter(CardSet::sport).findFirst().orElse(null);
        int n = place(level, o.offset(0, 0, 11), facing(ModBlocks.SPORTS_DISTRIBUTOR.get(), Direction.NORTH));
        if (sport == null) return n;
        // Zwei Schaufenster: links wechselnde Refractor- und Retro-Varianten,
        // rechts Rookies und Inserts
        for (int x = 1; x <= 2; x++) {
            BlockPos pos = o.offset(x, 0, 11);
            n += place(level, pos, facing(ModBlocks.SHOWCASE.get(), Direction.NORTH));
            if (!(level.getBlockEntity(pos) instanceof ShowcaseBlockEntity show)) continue;
            show.setOwner(owner);
            // i is reset for each showcase and rises only for cards actually shown, so on the left
            // it picks the variant for the next shown card in the cycle retro refractor,
            // refractor, retro.
            int[] i = {0};
            for (CardData card : sport.cards()) {
                boolean insert = card.rarity() == Rarity.SPORT_INSERT;
                boolean rookie = card.sport() != null && card.sport().rookie();
                Variant v = x == 1
                        ? (i[0] % 3 == 0 ? Variant.RETRO_REFRACTOR
                                : i[0] % 3 == 1 ? Variant.REFRACTOR : Variant.RETRO)
                        : Variant.UNLIMITED;
                // The left case shows cards whose number is divisible by 11 and that have the
                // chosen variant. The right case shows rookies or inserts whose number is
                // divisible by 5, in the unlimited variant.
                boolean show_ = x == 1 ? card.number() % 11 == 0 && card.has(v)
                        : (rookie || insert) && card.number() % 5 == 0;
                if (!show_) continue;
                i[0]++;
                if (show.insert(CardItem.stack(card, v)) == 0) break;
            }
        }
        // Booster-Regal
        BlockPos shelfPos = o.offset(3, 0, 11);
        n += place(level, shelfPos, facing(ModBlocks.SHELF.get(), Direction.NORTH));
        if (level.getBlockEntity(shelfPos) instanceof ShelfBlockEntity shelf) {
            shelf.setOwner(owner);
            // Compartments get 32, 20, 8 and 1 packs, each pack built separately.
            int[] amounts = {32, 20, 8, 1};
            for (int comp = 0; comp < 4; comp++)
                for (int i = 0; i < amounts[comp % amounts.length]; i++)
                    shelf.insert(comp, boosters(sport, 1, rng), 1);
        }
        // Drei Booster-Displays
        int[] open = {-1, 16, 5};
        for (int i = 0; i < open.length; i++) {
            BlockPos pos = o.offset(5 + i, 0, 11);
            n += place(level, pos, facing(ModBlocks.BOOSTER_DISPLAY.get(), Direction.NORTH));
            // Without a box the displays stay empty, and no seed is drawn from rng, which changes
            // the values later sections receive.
            if (sport.box() != null && level.getBlockEntity(pos)
                    instanceof BoosterDisplayBlockEntity display) {
                long seed = rng.nextLong();
                List<Long> packs = null;
                if (open[i] >= 0) {
                    List<Long> all = sport.boxPacks(seed);
                    packs = new ArrayList<>(all.subList(0, Math.min(open[i], all.size())));
                }
                display.fill(sport.id(), Variant.UNLIMITED, seed, packs, owner);
            }
        }
        return n;
    }

    // === Duell-Ecke ==========================================================

    private static int duelCorner(ServerLevel level, BlockPos o, @Nullable UUID owner, RandomSource rng) {
        // Uses the first set that is a duel set and has boosters; the distributor is placed and
        // counted either way.
        CardSet duel = CardSets.all().stream().filter(s -> s.duel() && s.hasBoosters()).findFirst().orElse(null);
        int n = place(level, o.offset(8, 0, 11), facing(ModBlocks.DUEL_DISTRIBUTOR.get(), Direction.NORTH));
        if (duel == null) return n;
        // Schaufenster mit Foil-Karten in First Edition
        BlockPos case_ = o.offset(9, 0, 11);
        n += place(level, case_, facing(ModBlocks.SHOWCASE.get(), Direction.NORTH));
        if (level.getBlockEntity(case_) instanceof ShowcaseBlockEntity show) {
            show.setOwner(owner);
            for (CardData card : duel.cards()) {
                // insert is tried only for foil cards that have the First Edition variant, and the
                // loop stops at the first insert that returns 0.
                if (card.rarity().foil() && card.has(Variant.FIRST_EDITION)
                        && show.insert(CardItem.stack(card, Variant.FIRST_EDITION)) == 0)
                    break;
            }
        }
        // Zwei Displays: First Edition und Unlimited
        int[] open = {-1, 12};
        for (int i = 0; i < open.length; i++) {
            BlockPos pos = o.offset(10 + i, 0, 11);
            n += place(level, pos, facing(ModBlocks.BOOSTER_DISPLAY.get(), Direction.NORTH));
            if (duel.box() != null && level.getBlockEntity(pos)
                    instanceof BoosterDisplayBlockEntity display) {
                long seed = rng.nextLong();
                List<Long> packs = null;
                if (open[i] >= 0) {
                    List<Long> all = duel.boxPacks(seed);
                    packs = new ArrayList<>(all.subList(0, Math.min(open[i], all.size())));
                }
                display.fill(duel.id(), i == 0 ? Variant.FIRST_EDITION : Variant.UNLIMITED,
                        seed, packs, owner);
            }
        }
        return n;
    }

    // === Deko ================================================================

    /** Jeder Deko-Block einmal: stehende am Boden, Wandformen an der Rueckwand. */
    private static int decoration(ServerLevel level, BlockPos o) {
        int n = 0;
        int floorX = 7;
        int wallX = 12;
        for (DeferredBlock<DekoBlock> holder : DekoBlocks.blocks()) {
            Block block = holder.get();
            // FACING and WALL are set without checks, so every registered deko block must have
            // both properties.
            BlockState state = block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
                    Direction.SOUTH);
            // The default state's WALL value decides the spot. Floor pieces fill z = 8 from x = 7
            // upward, after the slab stand. Wall pieces go at y = 2 on the front row from x = 12
            // downward, above the booster shelves at x 9 to 11.
            if (!state.getValue(DekoBlock.WALL)) {
                n += place(level, o.offset(floorX++, 0, 8), state.setValue(DekoBlock.WALL, false));
            } else {
                n += place(level, o.offset(wallX--, 2, 0), state.setValue(DekoBlock.WALL, true));
            }
        }
        return n;
    }

    @Nullable
    public static BlockEntity at(ServerLevel level, BlockPos origin, int x, int y, int z) {
        // Resolves a position relative to the origin, so offsets such as BULK_BOX can be passed as
        // x, y, z. Returns null when no block entity is there.
        return level.getBlockEntity(origin.offset(x, y, z));
    }
}
