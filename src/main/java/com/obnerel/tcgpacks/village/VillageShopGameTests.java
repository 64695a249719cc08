/*
 * Game tests for village card shops. Each test runs in the empty HALL structure, places a shop
 * template into it, and then drives keeper spawning, stocking, buying, selling, protection and
 * saving through VillageShop, VillageStock, VillagePools and the money and citizen APIs. Most
 * tests start with open, which calls place, then spawnKeeper, then restock for today, so the
 * shelves are full and the keeper is there. The keeper test calls place alone so it can watch him
 * arrive. Positions are template-local offsets added to ORIGIN and turned into world positions
 * with absolutePos. Tests that spawned a keeper end with done, and the distributor counters that
 * one test changes are restored in a finally block.
 */
package com.obnerel.tcgpacks.village;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.RegisterBlock;
import com.obnerel.tcgpacks.store.RegisterBlockEntity;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;
import com.obnerel.tcgpacks.store.Stock;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the village card shops: the templates, their place in the
 * village pools, the goods, the shopkeeper, buying, selling, protection of the
 * goods and the saved village data.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class VillageShopGameTests {

    /**
     * The name of the empty structure that every test here runs in; with prefixing turned off by
     * the class annotation, it is used exactly as written.
     */
    private static final String HALL = "gametest_hall";

    /** Where the template is placed, the register's place and the keeper's place behind it. */
    private static final BlockPos ORIGIN = new BlockPos(2, 1, 3);
    /**
     * REGISTER and POST are measured from the template's own corner, so they are added to ORIGIN
     * before use in the world; the template test checks them against each style's blocks, so
     * changing a template means changing these too.
     */
    private static final BlockPos REGISTER = new BlockPos(6, 1, 4);
    private static final BlockPos POST = new BlockPos(7, 1, 4);

    /** In front of the counter, where a customer stands. */
    private static final BlockPos CUSTOMER = new BlockPos(4, 1, 4);

    /**
     * Holds only static test methods and is never instantiated.
     */
    private VillageShopGameTests() {
    }

    /**
     * Fails by throwing GameTestAssertException. Inside succeedWhen the same exception only means
     * "not yet", and the framework runs the block again on the next tick until the timeout.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * A missing template fails the test with the template's id in the message instead of throwing
     * a bare NoSuchElementException from the Optional.
     */
    private static StructureTemplate template(ServerLevel level, String style) {
        return level.getStructureManager().get(VillagePools.template(style))
                .orElseThrow(() -> new GameTestAssertException("no template " + VillagePools.template(style)));
    }

    /** Places the plains template and returns its register. */
    private static RegisterBlockEntity place(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(ORIGIN);
        StructureTemplate template = template(level, "plains");
        // Default place settings apply no rotation and no mirror, so a template-local position
        // maps onto the world by a plain offset from origin, which is passed as both position and
        // pivot. UPDATE_CLIENTS sends the blocks to clients without neighbour updates.
        template.placeInWorld(level, origin, origin, new StructurePlaceSettings(),
                level.getRandom(), Block.UPDATE_CLIENTS);
        // The register is read at ORIGIN plus REGISTER; the cast throws ClassCastException if any
        // other block entity stands there.
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(ORIGIN.offset(REGISTER));
        // A non-null village() shows the block entity loaded its Village data from the template's
        // NBT; a register a player places has none.
        check(register.village() != null, "the template's register is a village shop");
        return register;
    }

    /** Place it and let the shopkeeper be born and the goods come in. */
    private static RegisterBlockEntity open(GameTestHelper helper) {
        RegisterBlockEntity register = place(helper);
        ServerLevel level = helper.getLevel();
        // The keeper is spawned before the restock, so each test that uses open starts with the
        // keeper present and today's goods on the shelves.
        check(VillageShop.spawnKeeper(level, register) != null, "the shopkeeper is set down");
        VillageShop.restock(level, register, VillageShop.today(level));
        return register;
    }

    private static ServerPlayer customer(GameTestHelper helper, String name) {
        // Each call gets a random UUID, so the players made by separate calls are told apart by id
        // even when they share a name.
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), name));
        // Survival mode makes destroyBlock follow the survival rules that the protection test
        // relies on.
        player.setGameMode(GameType.SURVIVAL);
        BlockPos at = helper.absolutePos(ORIGIN.offset(CUSTOMER));
        // Stands the player at the centre of the CUSTOMER block (the +0.5 on X and Z), in front of
        // the counter.
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return player;
    }

    /** Empties the account and fills it with what is wanted. */
    private static void setBalance(ServerPlayer player, long cents) {
        // Any positive balance is charged off in full, then the wanted amount is paid. For
        // example, 500 cents with a target of 0 charges 500 and pays nothing. A balance of zero or
        // below is not charged.
        long now = MoneyAPI.balance(player);
        if (now > 0) {
            MoneyAPI.charge(player, now);
        }
        if (cents > 0) {
            MoneyAPI.pay(player, cents);
        }
    }

    /** How many pieces of an item the player holds. */
    private static int countOf(ServerPlayer player, Product product) {
        int n = 0;
        // Walks only the main inventory list, so armour and offhand slots are not counted.
        for (ItemStack stack : player.getInventory().items) {
            // Each stack is turned into a Product the same way as the one asked for, card products
            // through ofCard and other goods through ofGoods, so that equals compares like with
            // like; empty slots become null.
            Product p = stack.isEmpty() ? null
                    : product.isCard() ? Product.ofCard(stack) : Product.ofGoods(stack);
            if (product.equals(p)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    private static void done(GameTestHelper helper, RegisterBlockEntity register) {
        // The keeper is looked up afresh and discarded if found, so a keeper spawned by one test
        // does not stay in the level; if none is found nothing happens.
        CitizenEntity c = VillageShop.keeper(helper.getLevel(), register);
        if (c != null) {
            c.discard();
        }
    }

    // ------------------------------------------- the templates

    /**
     * Every style's template holds the entrance, a register with village data,
     * room for the keeper behind the counter, a bed and five owned stock blocks.
     */
    @GameTest(template = HALL)
    public static void templatesHoldCounterKeeperPlaceAndGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Every style in VillagePools.STYLES is checked from its stored template alone, without
        // placing it.
        for (String style : VillagePools.STYLES) {
            StructureTemplate t = template(level, style);
            StructurePlaceSettings none = new StructurePlaceSettings();
            // Each template must measure 12 blocks along X, 11 up and 9 along Z; the other tests
            // rely on this to put their own blocks outside the shop.
            check(t.getSize().getX() == 12 && t.getSize().getY() == 11
                            && t.getSize().getZ() == 9,
                    style + ": size " + t.getSize());

            // one entrance jigsaw on the street side, nothing else
            List<StructureTemplate.StructureBlockInfo> jigsaws = t.filterBlocks(BlockPos.ZERO, none, Blocks.JIGSAW);
            // Exactly one jigsaw, lying on the x = 0 face and named as a building entrance, so the
            // village generator can join the shop to a street only on that side.
            check(jigsaws.size() == 1 && jigsaws.get(0).pos().getX() == 0
                            && "minecraft:building_entrance".equals(jigsaws.get(0).nbt().getString("name")),
                    style + ": one entrance jigsaw on the street side");

            // the register in its place, with the village data
            List<StructureTemplate.StructureBlockInfo> registers = t.filterBlocks(BlockPos.ZERO, none,
                    ModBlocks.REGISTER.get());
            // The template's register must sit exactly at REGISTER, the same offset place uses to
            // find its block entity.
            check(registers.size() == 1 && registers.get(0).pos().equals(REGISTER),
                    style + ": the register at " + REGISTER);
            check(registers.get(0).nbt() != null && registers.get(0).nbt().contains("Village"),
                    style + ": the register carries Village");
            // The register must face west, toward the x = 0 side where the entrance jigsaw lies.
            Direction facing = registers.get(0).state().getValue(RegisterBlock.FACING);
            check(facing == Direction.WEST, style + ": the register faces the door");

            // his place behind the counter, with room to stand
            check(REGISTER.relative(facing.getOpposite()).equals(POST), style + ": his place is behind the register");
            // filterBlocks only returns blocks stored in the template, and structure void is not
            // stored, so finding air both at POST and above it means two blocks of standing room
            // are cleared when the template is placed.
            List<StructureTemplate.StructureBlockInfo> air = t.filterBlocks(BlockPos.ZERO, none, Blocks.AIR);
            check(air.stream().anyMatch(i -> i.pos().equals(POST))
                            && air.stream().anyMatch(i -> i.pos().equals(POST.above())),
                    style + ": room to stand behind the counter");

            // a bed in the back room
            boolean bed = false;
            // A red bed counts only by its head part; for the other listed colours any part found
            // is enough.
            for (StructureTemplate.StructureBlockInfo info
                    : t.filterBlocks(BlockPos.ZERO, none, Blocks.RED_BED)) {
                bed |= info.state().getValue(BedBlock.PART) == BedPart.HEAD;
            }
            for (Block b : List.of(Blocks.YELLOW_BED, Blocks.ORANGE_BED,
                    Blocks.GREEN_BED, Blocks.LIGHT_BLUE_BED)) {
                bed |= !t.filterBlocks(BlockPos.ZERO, none, b).isEmpty();
            }
            check(bed, style + ": a bed in the back room");

            // every stock block with data is owned by the village shop
            int owned = 0;
            // Only shelves, sealed shelves and showcases that carry NBT are counted; a stock block
            // without NBT is skipped rather than failed.
            for (Block b : List.of(ModBlocks.SHELF.get(), ModBlocks.SEALED_SHELF.get(), ModBlocks.SHOWCASE.get())) {
                for (StructureTemplate.StructureBlockInfo info : t.filterBlocks(BlockPos.ZERO, none, b)) {
                    CompoundTag nbt = info.nbt();
                    if (nbt != null) {
                        // Each counted block must hold an Owner UUID that VillageShop.owns
                        // accepts, which is what keeps players from managing it once placed.
                        check(nbt.hasUUID("Owner") && VillageShop.owns(nbt.getUUID("Owner")),
                                style + ": " + b + " at " + info.pos() + " belongs to the village shop");
                        owned++;
                    }
                }
            }
            // Across the three block kinds there must be exactly five owned blocks in each style,
            // the same five that the keeper test finds at runtime.
            check(owned == 5, style + ": 3 shelves, 1 sealed shelf, 1 showcase with an owner, " + owned);
        }
        helper.succeed();
    }

    // ------------------------------------------- the pools

    @GameTest(template = HALL)
    public static void villagePoolsHoldTheShop(GameTestHelper helper) {
        Registry<StructureTemplatePool> pools = helper.getLevel().registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        // A fixed seed makes the shuffle repeatable, although the count below does not depend on
        // the order.
        RandomSource random = RandomSource.create(1);
        for (String style : VillagePools.STYLES) {
            ResourceLocation id = VillagePools.pool("minecraft", style);
            // added gives back the element that VillagePools put into that pool, or null if
            // nothing was added.
            StructurePoolElement element = VillagePools.added(id);
            check(element != null, style + ": the shop was added to " + id);
            int weight = VillagePools.weight(id);
            check(weight >= 1 && weight <= 10, style + ": weight " + weight);

            // in the own pool exactly as often as its weight
            StructureTemplatePool pool = pools.get(id);
            // A template pool lists each element once per unit of weight, so counting identical
            // entries (==) in the shuffled list gives the shop's weight back; an element with
            // weight 3 appears three times.
            long in = pool.getShuffledTemplates(random).stream().filter(e -> e == element).count();
            check(in == weight, style + ": in the pool " + in + " times, weight " + weight);
            check(element.toString().contains(VillagePools.template(style).toString()),
                    style + ": its template, " + element);

            // never in abandoned villages
            StructureTemplatePool zombie = pools.get(ResourceLocation.withDefaultNamespace(
                    "village/" + style + "/zombie/houses"));
            check(zombie == null
                            || zombie.getShuffledTemplates(random).stream()
                            .noneMatch(VillagePools.elements()::contains),
                    style + ": no shop in abandoned villages");
        }
        // the weight follows from the share
        check(VillagePools.weightFor(87, 0.03) == 3 && VillagePools.weightFor(68, 0.03) == 2,
                "weights from the share");
        check(VillagePools.weightFor(87, 0.0) == 0 && VillagePools.weightFor(10, 0.01) == 1,
                "weights from the share");
        helper.succeed();
    }

    /**
     * 120 structure starts per style, always the same chunks: the share of
     * villages with a shop lies between a tenth and a half.
     */
    @GameTest(template = HALL, timeoutTicks = 1200)
    public static void villagesGetAShop(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Copied into a Set so that each piece's membership test is a quick lookup.
        Set<StructurePoolElement> shops = Set.copyOf(VillagePools.elements());

        int villagesAll = 0;
        int withShopAll = 0;
        List<String> report = new ArrayList<>();
        for (String style : VillagePools.STYLES) {
            Structure village = structures.get(ResourceLocation.withDefaultNamespace("village_" + style));
            int villages = 0;
            int withShop = 0;
            int twice = 0;
            int houses = 0;
            // 120 starts per style on chunks spaced along a fixed diagonal, X = 4000 + 37i and Z =
            // −4000 − 23i, with a fixed seed, so each run lays out the same villages.
            for (int i = 0; i < 120; i++) {
                // The biome predicate accepts every biome, so a start comes back invalid only for
                // other reasons; invalid starts are skipped and not counted as villages.
                StructureStart start = village.generate(level.registryAccess(), generator,
                        generator.getBiomeSource(), level.getChunkSource().randomState(),
                        level.getStructureManager(), 20_260_927L,
                        new ChunkPos(4000 + i * 37, -4000 - i * 23), 0, level, b -> true);
                if (!start.isValid()) {
                    continue;
                }
                villages++;
                int here = 0;
                for (StructurePiece piece : start.getPieces()) {
                    // Only jigsaw pieces are looked at. Shop pieces are counted per village, and
                    // any other piece whose element text contains /houses/ is counted as a house,
                    // for the logged report only.
                    if (piece instanceof PoolElementStructurePiece p) {
                        if (shops.contains(p.getElement())) {
                            here++;
                        } else if (p.getElement().toString().contains("/houses/")) {
                            houses++;
                        }
                    }
                }
                // withShop counts villages with at least one shop, and twice counts those with
                // more than one, so a village with two shops adds one to each.
                withShop += here > 0 ? 1 : 0;
                twice += here > 1 ? 1 : 0;
            }
            // Locale.ROOT keeps the decimal point fixed in the log, and Math.max(1, …) avoids
            // dividing by zero when a style produced no valid start.
            report.add(String.format(Locale.ROOT, "%s %d/%d (%.0f %%, %d with two, %.1f houses each)",
                    style, withShop, villages, 100.0 * withShop / Math.max(1, villages),
                    twice, (double) houses / Math.max(1, villages)));
            villagesAll += villages;
            withShopAll += withShop;
        }
        // The share is taken over all styles together; for example, 60 shops in 400 villages gives
        // 0.15, inside the accepted band.
        double share = (double) withShopAll / Math.max(1, villagesAll);
        TCGPacks.LOGGER.info("Village card shops: {} of {} villages ({} %): {}",
                withShopAll, villagesAll, Math.round(share * 100), report);
        // At least 400 valid villages are needed across the styles for the share to mean anything.
        check(villagesAll >= 4 * 100, "enough villages laid out, " + villagesAll);
        check(share >= 0.10 && share <= 0.50, "about every 3rd to 5th village, " + share + " " + report);
        helper.succeed();
    }

    // ------------------------------------------- the goods

    /**
     * The goods are released by the day and come from sets the village shop
     * sells: no import, no seller-only set, no Formula One, nothing before the
     * first release, and the same day and seed give the same goods.
     */
    @GameTest(template = HALL)
    public static void onlyReleasedGoodsInTheShops(GameTestHelper helper) {
        for (LocalDate day : List.of(LocalDate.of(1999, 1, 20), LocalDate.of(2000, 6, 1),
                LocalDate.of(2003, 3, 1), LocalDate.of(2009, 6, 1), LocalDate.of(2024, 3, 1))) {
            // The epoch day of each date doubles as the seed, so each checked day gets its own
            // repeatable plan.
            VillageStock.Plan plan = VillageStock.plan(day, day.toEpochDay(), 3, 1, 1);
            check(!plan.all().isEmpty(), day + ": something to sell");
            for (ItemStack stack : plan.all()) {
                // Booster pack set first, then booster box set; a stack that is neither yields
                // null here. Sealed products are checked before this set in the branches below.
                CardSet set = BoosterPackItem.setOf(stack) != null ? BoosterPackItem.setOf(stack)
                        : BoosterBoxItem.setOf(stack) != null ? BoosterBoxItem.setOf(stack) : null;
                SealedProduct product = SealedProductItem.productOf(stack);
                if (product != null) {
                    check(product.inStores(day) && VillageStock.sells(product.set()),
                            day + ": product in the shops " + product.id());
                } else if (set != null) {
                    Variant v = BoosterPackItem.variantOf(stack);
                    check(VillageStock.sells(set) && set.print(v).inStores(day),
                            day + ": sealed " + set.id() + " " + v.id());
                } else {
                    // Every other stack must be a card that resolves, comes from a set the village
                    // sells, was released by that day, is worth more than zero on it, and has a
                    // rarity rank of at least 4.
                    CardData card = CardItem.refOf(stack).resolve();
                    check(card != null && VillageStock.sells(card.set())
                                    && !day.isBefore(card.set().release())
                                    && CardValue.of(day, stack) > 0 && card.rarity().rank() >= 4,
                            day + ": a released rare card " + stack);
                }
            }
        }
        // not before the First Tide
        check(VillageStock.plan(LocalDate.of(1998, 12, 1), 1, 3, 1, 1).all().isEmpty(),
                "nothing before the First Tide");

        // no import, English sets sold
        for (String id : List.of("jp_gym1", "jp_gym2")) {
            // A set missing from the catalogue gives null and passes, so these checks hold whether
            // or not those sets are loaded.
            CardSet jp = CardSets.get(id);
            check(jp == null || !VillageStock.sells(jp), "no import: " + id);
        }
        for (String id : List.of("pl1", "bw1")) {
            CardSet en = CardSets.get(id);
            check(en == null || VillageStock.sells(en), "English set sold: " + id);
        }
        // sets not in shops are not sold in the village shop; Formula One neither
        CardSet f1 = CardSets.get("f1_1991pt");
        check(f1 == null || (!f1.inShops() && !VillageStock.sells(f1)), "no Formula One in the village shop");
        // Checked over every known set: a set that is not in shops must not be sold by the
        // village.
        for (String id : CardSets.ids()) {
            CardSet set = CardSets.get(id);
            check(set.inShops() || !VillageStock.sells(set), "seller-only set not sold: " + id);
        }
        // Formula One never in any plan
        if (f1 != null) {
            for (LocalDate d : List.of(LocalDate.of(1991, 11, 1), LocalDate.of(1992, 6, 1),
                    LocalDate.of(2001, 6, 1))) {
                for (int seed = 0; seed < 20; seed++) {
                    // Three days and seeds 0 to 19 give sixty plans. Each stack's set is found
                    // through whichever of the four item kinds it is, and a stack of none of them
                    // gives null and passes.
                    for (ItemStack s : VillageStock.plan(d, seed, 3, 1, 1).all()) {
                        CardSet of = BoosterPackItem.setOf(s) != null ? BoosterPackItem.setOf(s)
                                : BoosterBoxItem.setOf(s) != null ? BoosterBoxItem.setOf(s)
                                : CardItem.cardOf(s) != null ? CardItem.cardOf(s).set()
                                : SealedProductItem.productOf(s) != null
                                ? SealedProductItem.productOf(s).set() : null;
                        check(of == null || !of.id().equals("f1_1991pt"),
                                d + ": Formula One in the plan: " + s);
                    }
                }
            }
        }

        // the same seed, the same goods; another seed, other goods
        LocalDate day = LocalDate.of(2000, 6, 1);
        // same compares position by position, so this also requires the plan to list its goods in
        // the same order for the same seed.
        check(same(VillageStock.plan(day, 42, 3, 1, 1).all(), VillageStock.plan(day, 42, 3, 1, 1).all()),
                "same seed, same goods");
        check(!same(VillageStock.plan(day, 42, 3, 1, 1).all(), VillageStock.plan(day, 43, 3, 1, 1).all()),
                "new seed, new goods");
        helper.succeed();
    }

    private static boolean same(List<ItemStack> a, List<ItemStack> b) {
        // Lists of different lengths differ at once; otherwise each pair must match in item, count
        // and components, in order, so the same goods in another order count as different.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.matches(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------- the keeper

    /**
     * He comes at once, cannot be hurt, returns to his place when pushed off,
     * and when he is gone exactly one new keeper comes, not before 10 seconds.
     */
    @GameTest(template = HALL, timeoutTicks = 20 * 45)
    public static void shopkeeperComesStaysAndIsReplaced(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Only place, not open, so the keeper must arrive and the goods come in without help from
        // the test.
        RegisterBlockEntity register = place(helper);
        BlockPos post = helper.absolutePos(ORIGIN.offset(POST));
        // The start tick, used below to see how soon a replacement keeper appears.
        long start = helper.getTick();

        // A one-element array lets the lambda keep the first keeper's id across ticks, since a
        // captured local must be effectively final.
        UUID[] first = new UUID[1];
        // The block runs every tick and moves through phases by what it sees: on the first
        // sighting it checks and pushes him off; while the same keeper is away it waits; once he
        // is back it discards him; then it waits for a different keeper. Each wait throws so the
        // framework tries again, up to 20 × 45 = 900 ticks.
        helper.succeedWhen(() -> {
            CitizenEntity c = VillageShop.keeper(level, register);
            if (c == null) {
                throw new GameTestAssertException("waiting for the shopkeeper");
            }
            if (first[0] == null) {
                first[0] = c.getUUID();
                // hurt must return false for 5 points of generic damage, besides the invulnerable
                // flag being set.
                check(c.isInvulnerable() && !c.hurt(level.damageSources().generic(), 5.0F),
                        "he cannot be hurt");
                // A squared distance under 0.3 means within about 0.55 blocks of the centre of
                // POST.
                check(c.distanceToSqr(post.getX() + 0.5, post.getY(), post.getZ() + 0.5) < 0.3,
                        "behind the register");
                check(register.village().stockedDay() == VillageShop.today(level),
                        "the goods are in on the first tick");
                check(!VillageShop.stocks(level, register).isEmpty()
                                && VillageShop.stocks(level, register).size() == 5,
                        "five stock blocks found");
                check(CitizenAPI.home(c) != null, "he has the bed in the back room");
                // push him off: he has to come back to his place
                c.teleportTo(c.getX() - 2.0, c.getY(), c.getZ() + 2.0);
                throw new GameTestAssertException("pushed him off");
            }
            if (c.getUUID().equals(first[0])) {
                if (c.distanceToSqr(post.getX() + 0.5, post.getY(), post.getZ() + 0.5) > 0.3) {
                    throw new GameTestAssertException("waiting for him to be back");
                }
                // After the discard, keeper returns null until a new one is spawned, so the next
                // ticks wait at the first throw.
                c.discard(); // gone: a new one has to come
                throw new GameTestAssertException("waiting for a new shopkeeper");
            }
            // 200 ticks is 10 seconds at 20 ticks a second, counted from the test's start rather
            // than from the discard.
            check(helper.getTick() - start >= 200, "not before 10 s");
            // Exactly one citizen with the keeper role within 12 blocks of the post, so the
            // replacement did not come twice.
            check(CitizenAPI.find(level, new AABB(post).inflate(12), VillageShop.ROLE).size() == 1,
                    "exactly one");
            done(helper, register);
        });
    }

    /** A second shopkeeper for the same shop leaves. */
    @GameTest(template = HALL, timeoutTicks = 200)
    public static void aSecondShopkeeperLeaves(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegisterBlockEntity register = open(helper);
        BlockPos post = helper.absolutePos(ORIGIN.offset(POST));
        // A second citizen with the keeper role, spawned at the post after open has already set
        // down the real keeper.
        CitizenEntity extra = CitizenAPI.spawn(level, post, VillageShop.ROLE);
        // Storing the register's packed position under VillageShop in the extra citizen's tcgpacks
        // data ties it to this same shop.
        CitizenAPI.data(extra, "tcgpacks").putLong("VillageShop", register.getBlockPos().asLong());
        // Passes once the extra citizen is gone while this shop's keeper is still alive; the test
        // fails if that has not happened within 200 ticks.
        helper.succeedWhen(() -> {
            check(!extra.isAlive(), "the extra one left");
            check(VillageShop.keeper(level, register) != null && VillageShop.keeper(level, register).isAlive(),
                    "his stays");
            done(helper, register);
        });
    }

    // ------------------------------------------- buying

    /**
     * A purchase costs the market price times the markup, takes exactly that
     * money and gives exactly one piece from the shop's goods.
     */
    @GameTest(template = HALL)
    public static void buyingTakesThePriceAndOnePiece(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegisterBlockEntity register = open(helper);
        ServerPlayer player = customer(helper, "village_buyer");
        // A million dollars, turned into cents by MoneyAPI.dollars, so no purchase in this test
        // fails for lack of money.
        setBalance(player, MoneyAPI.dollars(1_000_000));

        List<VillageShop.Line> lines = VillageShop.lines(level, register);
        check(!lines.isEmpty(), "the shop has goods on " + Market.today(level));
        // At most the first four lines are bought, one piece each.
        for (VillageShop.Line line : lines.subList(0, Math.min(lines.size(), 4))) {
            Product p = line.product();
            long market = p.market(level);
            // The price must equal the market price times the markup, rounded, with a floor of one
            // cent: if the markup were 1.25, a market of 199 cents would give 248.75 and so 249,
            // and a market of 0 would give 1.
            check(line.price() == Math.max(1, Math.round(market * VillageShop.markup())),
                    p + ": price = market x markup");
            // The shelf count, balance and held count are taken just before the buy, so each check
            // below measures exactly one purchase.
            int before = VillageShop.count(level, register, p);
            long balance = MoneyAPI.balance(player);
            int had = countOf(player, p);

            check(VillageShop.buy(level, player, register, p) == VillageShop.Result.BOUGHT, p + ": bought");
            check(MoneyAPI.balance(player) == balance - line.price(), p + ": exactly the price was taken");
            check(countOf(player, p) == had + 1, p + ": exactly one piece given");
            check(VillageShop.count(level, register, p) == before - 1, p + ": one less on the shelf");
        }

        // sold out: nothing taken when the shelves are empty
        Product p = lines.get(0).product();
        // The first product is bought until its shelf count reaches zero, and each of those buys
        // must succeed.
        while (VillageShop.count(level, register, p) > 0) {
            check(VillageShop.buy(level, player, register, p) == VillageShop.Result.BOUGHT, "buying out " + p);
        }
        long balance = MoneyAPI.balance(player);
        check(VillageShop.buy(level, player, register, p) == VillageShop.Result.SOLD_OUT
                && MoneyAPI.balance(player) == balance, "sold out: nothing moves");

        // no money: nothing moves either
        ServerPlayer poor = customer(helper, "village_poor");
        setBalance(poor, 0);
        // The lines are read again, since the product bought out above may have changed the list.
        Product q = VillageShop.lines(level, register).get(0).product();
        int left = VillageShop.count(level, register, q);
        check(VillageShop.buy(level, poor, register, q) == VillageShop.Result.NO_MONEY
                && VillageShop.count(level, register, q) == left && countOf(poor, q) == 0,
                "no money, no goods");

        // asleep: closed, regardless of goods there
        CitizenEntity c = VillageShop.keeper(level, register);
        // Puts the keeper to sleep at a template-local spot in the shop; open must then report
        // closed.
        c.startSleeping(helper.absolutePos(ORIGIN.offset(new BlockPos(10, 1, 2))));
        check(!VillageShop.open(level, register), "asleep = closed");
        // The well-funded player asks for the same product the poor one could not afford, so money
        // is not the reason for the refusal: being closed is.
        check(VillageShop.buy(level, player, register, q) == VillageShop.Result.CLOSED
                && VillageShop.count(level, register, q) == left, "closed: nothing sold");
        done(helper, register);
        helper.succeed();
    }

    /**
     * Sealed goods bought in a village shop count against the distributor's
     * stock, and goods sold out at the distributor are not restocked.
     */
    @GameTest(template = HALL)
    public static void villageShopsShareTheDistributorsStock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegisterBlockEntity register = open(helper);
        ServerPlayer player = customer(helper, "village_stock");
        setBalance(player, MoneyAPI.dollars(1_000_000));

        Product p = null;
        // The first line whose perPiece map is not empty is a sealed good that counts against the
        // distributor's stock; the map gives, for each distributor key, the units one piece takes.
        for (VillageShop.Line line : VillageShop.lines(level, register)) {
            if (!DistributorStock.perPiece(line.product()).isEmpty()) {
                p = line.product();
                break;
            }
        }
        check(p != null, "sealed goods in the shop on " + Market.today(level));
        Map<String, Long> per = DistributorStock.perPiece(p);
        Map<String, Long> before = new HashMap<>();
        // The distributor's sold counters are kept per server and outlive this test, so their
        // values are saved here and put back in the finally block.
        per.keySet().forEach(k -> before.put(k, DistributorStock.sold(level.getServer(), k)));
        try {
            // a freshly stocked distributor: the purchase takes exactly the content
            per.keySet().forEach(k -> DistributorStock.setSold(level.getServer(), k, 0));
            check(VillageShop.buy(level, player, register, p) == VillageShop.Result.BOUGHT, "bought " + p);
            for (Map.Entry<String, Long> e : per.entrySet()) {
                check(DistributorStock.sold(level.getServer(), e.getKey()) == e.getValue(),
                        p + ": the purchase took " + e.getValue() + " of " + e.getKey());
            }

            // sold out at the distributor: the goods do not come back to this shop
            per.keySet().forEach(k -> DistributorStock.setSold(level.getServer(), k,
                    DistributorStock.total(k)));
            // Pieces already on the shelf can still be bought after the distributor sells out; if
            // none are left, the buy is skipped.
            if (VillageShop.count(level, register, p) > 0) {
                check(VillageShop.buy(level, player, register, p) == VillageShop.Result.BOUGHT,
                        "on the shelf: still sold");
            }
            // Restocking for tomorrow must then leave none of this product in the shop.
            VillageShop.restock(level, register, VillageShop.today(level) + 1);
            check(VillageShop.count(level, register, p) == 0,
                    "sold out at the distributor: not restocked, " + p);
        } finally {
            before.forEach((k, v) -> DistributorStock.setSold(level.getServer(), k, v));
        }
        done(helper, register);
        helper.succeed();
    }

    /**
     * Restocking the same day brings back exactly the same goods, the next day
     * brings other goods, and a forgotten stock is restocked by the tick.
     */
    @GameTest(template = HALL)
    public static void restockEveryMinecraftDay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegisterBlockEntity register = open(helper);
        ServerPlayer player = customer(helper, "village_restock");
        setBalance(player, MoneyAPI.dollars(1_000_000));

        long day = VillageShop.today(level);
        // A snapshot of today's shop contents, compared below after each restock.
        List<ItemStack> today = goods(level, register);
        Product p = VillageShop.lines(level, register).get(0).product();
        int full = VillageShop.count(level, register, p);
        check(VillageShop.buy(level, player, register, p) == VillageShop.Result.BOUGHT, "bought one");
        check(VillageShop.count(level, register, p) == full - 1, "one less");

        // the same day again: the same stock, with the bought piece back
        VillageShop.restock(level, register, day);
        check(same(goods(level, register), today),
                "the same day again: exactly the same goods, the bought one back");

        // the next day: other goods
        VillageShop.restock(level, register, day + 1);
        check(!same(goods(level, register), today), "the next day: new goods");
        // The restocked day is kept in the register's village data.
        check(register.village().stockedDay() == day + 1, "remembered");

        // with the stock day forgotten, the next tick brings back today's goods
        register.village().forgetStock();
        helper.succeedWhen(() -> {
            check(register.village().stockedDay() == VillageShop.today(level), "restocked by the tick");
            check(same(goods(level, register), today), "with today's goods");
            done(helper, register);
        });
    }

    private static List<ItemStack> goods(ServerLevel level, RegisterBlockEntity register) {
        // Copies every stock block's contents in stock-list order, then compartment order. Shelf
        // and sealed shelf compartments give lists, and each showcase compartment gives one stack,
        // possibly empty. The copies keep the snapshot from changing when the shelves do.
        List<ItemStack> out = new ArrayList<>();
        for (Stock s : VillageShop.stocks(level, register)) {
            if (s instanceof ShelfBlockEntity shelf) {
                for (int c = 0; c < ShelfBlockEntity.COMPARTMENTS; c++) {
                    shelf.items(c).forEach(i -> out.add(i.copy()));
                }
            } else if (s instanceof SealedShelfBlockEntity shelf) {
                for (int c = 0; c < SealedShelfBlockEntity.COMPARTMENTS; c++) {
                    shelf.items(c).forEach(i -> out.add(i.copy()));
                }
            } else if (s instanceof ShowcaseBlockEntity showcase) {
                for (int c = 0; c < ShowcaseBlockEntity.COMPARTMENTS; c++) {
                    out.add(showcase.item(c).copy());
                }
            }
        }
        return out;
    }

    // ------------------------------------------- selling

    /**
     * Selling a card to the shop takes it out of the inventory, pays the offer
     * and puts the card into the showcase; the budget is the ceiling, and once
     * it is used up nothing moves.
     */
    @GameTest(template = HALL)
    public static void buyingBackPaysTheOfferWithinTheBudget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegisterBlockEntity register = open(helper);
        ServerPlayer player = customer(helper, "village_seller");
        // Starting from zero makes the balance after each sale equal to what the shop has paid.
        setBalance(player, 0);

        // a single worth at least 200 cents
        LocalDate today = Market.today(level);
        CardData card = null;
        // The first unlimited single whose market price today is at least 200 cents, so its offer
        // is well above zero.
        for (VillageStock.Single s : VillageStock.singles(today, false)) {
            if (s.variant() == Variant.UNLIMITED && Market.cardPrice(today, s.card(), s.variant()) >= 200) {
                card = s.card();
                break;
            }
        }
        check(card != null, "a card worth selling on " + today);
        ItemStack cards = CardItem.stack(card, Variant.UNLIMITED);
        // Three copies in slot 0, to test selling one and then the rest.
        cards.setCount(3);
        player.getInventory().setItem(0, cards);

        // each piece at the market price times the buy factor
        long each = Math.round(Market.cardPrice(today, card, Variant.UNLIMITED)
                * VillageShop.buyFactor());
        // offer, given the same day, stack and factor, must give the per-piece amount that sell
        // pays.
        check(VillageShop.offer(today, cards, VillageShop.buyFactor()) == each,
                "the screen's offer is the server's");

        // empty showcases, so the sold card has room
        Product kind = Product.card(card, Variant.UNLIMITED);
        // Emptying the showcases gives the sold card room to go in.
        for (Stock s : VillageShop.stocks(level, register)) {
            if (s instanceof ShowcaseBlockEntity showcase) {
                showcase.clearAll();
            }
        }
        int inShowcase = VillageShop.count(level, register, kind);
        // The budget left before the sale; each sale must lower it by exactly what was paid.
        long budget = VillageShop.budgetLeft(level, register.village());

        // one piece sold: money in, one less in the inventory, card in the showcase
        check(VillageShop.sell(level, player, register, 0, false) == VillageShop.Result.SOLD,
                "sold one");
        check(MoneyAPI.balance(player) == each, "exactly the offer paid");
        check(player.getInventory().getItem(0).getCount() == 2, "one card left the inventory");
        check(VillageShop.count(level, register, kind) == inShowcase + 1, "it is in the showcase now");
        check(VillageShop.budgetLeft(level, register.village()) == budget - each, "the budget went down");

        // the rest at once
        check(VillageShop.sell(level, player, register, 0, true) == VillageShop.Result.SOLD
                && MoneyAPI.balance(player) == 3 * each
                && player.getInventory().getItem(0).isEmpty(), "the rest at once");

        // the budget used up today: nothing moves
        register.village().bought = VillageShop.budget();
        register.village().budgetDay = VillageShop.today(level);
        ItemStack more = CardItem.stack(card, Variant.UNLIMITED);
        player.getInventory().setItem(1, more);
        // A refused sale must leave the card in slot 1 and the balance at three payments.
        check(VillageShop.sell(level, player, register, 1, false) == VillageShop.Result.NO_BUDGET
                && player.getInventory().getItem(1).getCount() == 1
                && MoneyAPI.balance(player) == 3 * each, "no budget: nothing moves");

        // not a card: no prices for dirt
        player.getInventory().setItem(2, new ItemStack(Blocks.DIRT));
        check(VillageShop.sell(level, player, register, 2, false) == VillageShop.Result.NOT_A_CARD,
                "dirt is no card");

        // sports cards are not bought in the village
        CardSet sport = CardSets.all().stream().filter(CardSet::sport).findFirst().orElse(null);
        if (sport != null) {
            player.getInventory().setItem(3, CardItem.stack(sport.cards().get(0), Variant.UNLIMITED));
            check(VillageShop.offer(today, player.getInventory().getItem(3), 0.5) == 0
                            && VillageShop.sell(level, player, register, 3, false) == VillageShop.Result.NOT_A_CARD,
                    "no sports cards");
        }
        done(helper, register);
        helper.succeed();
    }

    // ------------------------------------------- protection

    /**
     * The shop's blocks cannot be managed or broken by players, an explosion
     * leaves them standing with their goods, and removed otherwise they drop no
     * boosters; a player's own shelf does drop its goods.
     */
    @GameTest(template = HALL)
    public static void goodsCannotBeTakenByPlayers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegisterBlockEntity register = open(helper);
        ServerPlayer player = customer(helper, "village_thief");

        List<Stock> stocks = VillageShop.stocks(level, register);
        // The first shop shelf that holds goods; the test fails if no shelf was stocked.
        ShelfBlockEntity shelf = stocks.stream()
                .filter(s -> s instanceof ShelfBlockEntity s2 && !s2.isEmpty())
                .findFirst().map(s -> (ShelfBlockEntity) s)
                .orElseThrow(() -> new GameTestAssertException("a stocked shelf"));
        BlockPos at = shelf.getBlockPos();
        int goods = shelf.count();
        check(!shelf.mayManage(player), "a player may not manage the shop's shelf");

        // none of the shop's blocks may be managed by a player
        for (Stock s : stocks) {
            // mayManage is called on each block's own type. Any stock that is neither a showcase
            // nor a sealed shelf is cast to ShelfBlockEntity, which throws if the shop ever holds
            // another kind.
            check(s instanceof ShowcaseBlockEntity sc ? !sc.mayManage(player)
                            : s instanceof SealedShelfBlockEntity ss ? !ss.mayManage(player)
                            : !((ShelfBlockEntity) s).mayManage(player),
                    "nor any of its blocks");
        }

        // survival: breaking by hand is denied, nothing falls
        check(!player.gameMode.destroyBlock(at), "breaking is refused");
        check(level.getBlockState(at).is(ModBlocks.SHELF.get()) && shelf.count() == goods,
                "the shelf and its goods stay");

        // the register cannot be broken either
        check(!player.gameMode.destroyBlock(register.getBlockPos()), "the register cannot be broken either");

        // nor the top of the sealed shelf
        BlockPos sealedPart = stocks.stream().filter(s -> s instanceof SealedShelfBlockEntity)
                .findFirst().map(Stock::getBlockPos).orElseThrow().above(2);
        check(!player.gameMode.destroyBlock(sealedPart), "nor the top of the sealed shelf");

        // explosion: the shelf stands with its goods
        level.explode(null, at.getX() + 0.5, at.getY() + 1.5, at.getZ() + 2.5, 3.0F,
                Level.ExplosionInteraction.TNT);
        check(level.getBlockState(at).is(ModBlocks.SHELF.get()) && shelf.count() == goods,
                "an explosion leaves it standing");

        // removed otherwise: no booster drops
        AABB around = new AABB(at).inflate(4);
        // Item entities nearby are cleared first, so the check below sees only what the removal
        // drops.
        level.getEntitiesOfClass(ItemEntity.class, around).forEach(Entity::discard);
        // setBlock to air removes the shelf without a player breaking it; afterwards no booster
        // pack may lie within 4 blocks.
        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        check(level.getEntitiesOfClass(ItemEntity.class, around,
                                e -> BoosterPackItem.setOf(e.getItem()) != null).isEmpty(),
                "removed otherwise: no booster drops");

        // a player's own shelf drops its goods
        BlockPos own = helper.absolutePos(new BlockPos(14, 1, 14));
        level.setBlock(own, ModBlocks.SHELF.get().defaultBlockState(), Block.UPDATE_ALL);
        ShelfBlockEntity mine = (ShelfBlockEntity) level.getBlockEntity(own);
        mine.setOwner(player.getUUID());
        // A base1 booster pack made with a fixed random source gives the player's own shelf
        // something to drop.
        mine.insert(BoosterPackItem.stack(CardSets.get("base1"), RandomSource.create(3)));
        check(mine.mayManage(player), "the player manages his own shelf");
        // Removed the same way as the shop's shelf, this shelf must drop item entities within 2
        // blocks.
        level.setBlock(own, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        check(!level.getEntitiesOfClass(ItemEntity.class, new AABB(own).inflate(2)).isEmpty(),
                "his own shelf drops its goods");
        done(helper, register);
        helper.succeed();
    }

    // ------------------------------------------- the save

    /**
     * The village data is saved with the register: the keeper, the stock day,
     * the stock blocks and the bed.
     */
    @GameTest(template = HALL)
    public static void villageDataIsSaved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegisterBlockEntity register = open(helper);
        // The register's NBT as it would be saved; Village is read back from it separately, the
        // way a load would read it.
        CompoundTag saved = register.saveWithoutMetadata(level.registryAccess());
        check(saved.contains("Village"), "saved as Village");
        VillageShop.Data d = VillageShop.Data.load(saved.getCompound("Village"));
        // The loaded data must give the same keeper, today's stocked day, five stock block
        // positions and a bed.
        check(d.keeper != null && d.keeper.equals(register.village().keeper())
                        && d.stockedDay == VillageShop.today(level)
                        && d.stock != null && d.stock.size() == 5 && d.bed != null,
                "keeper, day, stock blocks and bed come back");

        // a player's register has no village data
        BlockPos plain = helper.absolutePos(new BlockPos(14, 1, 1));
        // Placed with setBlock at X 14, outside the template, so this register never got Village
        // data.
        level.setBlock(plain, ModBlocks.REGISTER.get().defaultBlockState(), Block.UPDATE_ALL);
        RegisterBlockEntity mine = (RegisterBlockEntity) level.getBlockEntity(plain);
        check(mine.village() == null && !mine.saveWithoutMetadata(level.registryAccess()).contains("Village"),
                "a player's register has no Village");
        // OWNER must encode as the four-int array that UUIDs use in NBT, the form the templates'
        // Owner tags are checked for with hasUUID.
        check(NbtUtils.createUUID(VillageShop.OWNER).getAsIntArray().length == 4,
                "the owner is a UUID");
        done(helper, register);
        helper.succeed();
    }
}
