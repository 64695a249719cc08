/*
 * Game tests for the store's ownership rules, each run on the "gametest_platform" template with
 * fake players. A test builds the store through StoreGameTests or places blocks from ModBlocks,
 * sets owners on the sign, shelves, cabinets, bus stops or furniture, and then checks one of four
 * things: the sign's scan result, the shop a stop picks, the sign's scan counter, or
 * OwnerProtection's break answer. Each failure is reported through StoreGameTests.check. The
 * scan-cap test lowers the global Config.SCAN_BLOCKS and puts the old value back in a finally
 * block, so a failed check cannot leave other tests with the lowered cap.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class OwnerGameTests {
    /**
     * These are relative positions. The stranger's sign at x=4 is meant to sit nearer the stop
     * than the store's own sign, and busStopServesOnlyItsOwner checks this with distSqr instead of
     * assuming it.
     */
    private static final BlockPos STOP = new BlockPos(6, 2, 1);
    private static final BlockPos STRANGER_SIGN = new BlockPos(4, 2, 1);

    private OwnerGameTests() {}

    private static void check(boolean condition, String message) {
        StoreGameTests.check(condition, message);
    }

    /** A fake player with a fresh random UUID. */
    private static ServerPlayer player(GameTestHelper helper, String name) {
        // Each call makes a new random UUID, so two players are never the same owner even if they
        // share a name, and every owner comparison in these tests rests on the UUID alone.
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    /** The store is the owner's — a shelf that isn't one's own is not the store. */
    @GameTest(template = "gametest_platform")
    public static void scanTakesOnlyTheOwnersGoods(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerPlayer owner = player(helper, "store_owner");
        ServerPlayer stranger = player(helper, "stranger");
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        BlockPos shelfPos = helper.absolutePos(StoreGameTests.SHELF);
        shelf.setOwner(stranger.getUUID());
        // Each check calls scanNow after the owner change just made, so the shelf's new owner is
        // what the scan sees.
        check(!sign.scanNow().shelves().contains(shelfPos), "a stranger's shelf is not part of the store");
        // ShopScan.foreign is also asked directly, with the sign owner's UUID against a shelf
        // owned by the stranger.
        check(ShopScan.foreign(owner.getUUID(), shelf), "foreign: another owner");
        shelf.setOwner(owner.getUUID());
        check(sign.scanNow().shelves().contains(shelfPos), "the owner's shelf is");
        // An ownerless shelf must keep working — "no owner" is not "foreign".
        shelf.setOwner(null);
        check(sign.scanNow().shelves().contains(shelfPos), "an ownerless shelf (older ones) still is");

        // The cabinet goes at (9, 2, 11) inside the built store, and the check looks in
        // fixtures().cabinets() using the absolute position.
        BlockPos cabinet = new BlockPos(9, 2, 11);
        helper.setBlock(cabinet, ModBlocks.STORAGE_CABINET.get().defaultBlockState());
        var box = (StorageCabinetBlockEntity) helper.getBlockEntity(cabinet);
        box.setOwner(stranger.getUUID());
        check(!sign.scanNow().fixtures().cabinets().contains(helper.absolutePos(cabinet)),
                "a stranger's cabinet is not the store's");
        box.setOwner(owner.getUUID());
        check(sign.scanNow().fixtures().cabinets().contains(helper.absolutePos(cabinet)), "the owner's cabinet is");
        helper.succeed();
    }

    /**
     * The Bus Stop serves its owner's store only — a stranger's stop never serves
     * this store.
     */
    @GameTest(template = "gametest_platform")
    public static void busStopServesOnlyItsOwner(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        var level = helper.getLevel();
        ServerPlayer owner = player(helper, "stop_owner");
        ServerPlayer stranger = player(helper, "stop_stranger");
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        BlockPos mine = helper.absolutePos(StoreGameTests.SIGN);
        BlockPos busStop = STOP;
        helper.setBlock(busStop, ModBlocks.CUSTOMER_SPAWN.get().defaultBlockState());
        var stop = (CustomerSpawnBlockEntity) helper.getBlockEntity(busStop);
        stop.setOwner(owner.getUUID());

        // His stop serves his store — even with a stranger's sign nearer.
        check(mine.equals(stop.findShop(level)), "the stop serves its owner's store");
        BlockPos strangerSign = STRANGER_SIGN;
        helper.setBlock(strangerSign, ModBlocks.SHOP_SIGN.get().defaultBlockState());
        ((ShopSignBlockEntity) helper.getBlockEntity(strangerSign)).setOwner(stranger);
        // The test needs the stranger's sign to be strictly nearer the stop, or the next check
        // would prove nothing about ownership beating distance.
        check(helper.absolutePos(strangerSign).distSqr(helper.absolutePos(busStop))
                < mine.distSqr(helper.absolutePos(busStop)), "the stranger's sign is nearer");
        check(mine.equals(stop.findShop(level)), "a stranger's nearer sign does not take the stop over");
        // The rating's entrance check must see the stop for the owner's sign only, not for the
        // nearer stranger's sign.
        check(StoreRating.hasEntrance(level, mine) && !StoreRating.hasEntrance(level, helper.absolutePos(strangerSign)),
                "the rating counts the stop for the owner's store only");

        // A stranger's stop serves only his own sign.
        stop.setOwner(stranger.getUUID());
        check(helper.absolutePos(strangerSign).equals(stop.findShop(level)), "a stranger's stop serves his own sign");
        // With the stranger's sign removed, the owner's sign is still standing, yet findShop must
        // return null for a stop the stranger owns.
        helper.setBlock(strangerSign, Blocks.AIR.defaultBlockState());
        check(stop.findShop(level) == null, "and never somebody else's store");

        // A stop nobody owns (older worlds) adopts its store's owner — and stays with it
        // when another sign is nearer.
        stop.setOwner(null);
        // stop.owner() is read after findShop, so the lookup itself has to write the adopted owner
        // onto the ownerless stop.
        check(mine.equals(stop.findShop(level)) && owner.getUUID().equals(stop.owner()), "an old stop adopts its store's owner");
        // The stranger's sign comes back, nearer than before, but the stop now has an owner and
        // must stay with that owner's store.
        helper.setBlock(strangerSign, ModBlocks.SHOP_SIGN.get().defaultBlockState());
        ((ShopSignBlockEntity) helper.getBlockEntity(strangerSign)).setOwner(stranger);
        check(mine.equals(stop.findShop(level)), "and stays with it");

        // Whoever places a stop owns it.
        BlockPos placed = new BlockPos(8, 2, 1);
        // setBlock alone gives no owner; setPlacedBy is called with the stranger as placer and an
        // empty stack, as if the stranger had placed the block.
        helper.setBlock(placed, ModBlocks.CUSTOMER_SPAWN.get().defaultBlockState());
        ModBlocks.CUSTOMER_SPAWN.get()
                .setPlacedBy(level, helper.absolutePos(placed), level.getBlockState(helper.absolutePos(placed)), stranger, ItemStack.EMPTY);
        check(stranger.getUUID().equals(((CustomerSpawnBlockEntity) helper.getBlockEntity(placed)).owner()),
                "whoever places a stop owns it");
        helper.succeed();
    }

    /**
     * A store that fails its scan (too big for the block cap) is not scanned again
     * on every ask.
     */
    @GameTest(template = "gametest_platform")
    public static void brokenStoreIsNotScannedOnEveryAsk(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // The old cap is kept so the finally block can restore it. A cap of 50 blocks is too small
        // for the store buildStore makes, so the scan fails.
        int cap = Config.SCAN_BLOCKS.get();
        Config.SCAN_BLOCKS.set(50);
        try {
            ShopScan first = sign.scanNow();
            // A failed scan comes back as the shared ShopScan.NONE value, and its status goes into
            // the message.
            check(first == ShopScan.NONE, "the room is too big for the cap: " + first.status());
            int scans = sign.scanCount();
            // Twenty rounds of scan() plus trading() make 40 asks, and the scan counter must not
            // move for any of them.
            for (int i = 0; i < 20; i++) { sign.scan(); sign.trading(); }
            check(sign.scanCount() == scans, "asked 40 times, scanned " + (sign.scanCount() - scans) + " more times");
        } finally {
            Config.SCAN_BLOCKS.set(cap);
        }
        helper.succeed();
    }

    /**
     * A burst of right-clicks on the terminal and the sign in one tick scans the
     * store at most once.
     */
    @GameTest(template = "gametest_platform")
    public static void clicksScanAtMostOnceASecond(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerPlayer owner = player(helper, "clicker");
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        // The terminal sits at (9, 3, 11) facing west, and the hit below targets its west face at
        // the block's center, given in absolute coordinates.
        BlockPos terminal = new BlockPos(9, 3, 11);
        helper.setBlock(terminal, ModBlocks.STORE_RATING_TERMINAL.get().defaultBlockState()
                .setValue(StoreRatingBlock.FACING, Direction.WEST));
        // This scanNow sets the baseline count, so only scans caused by the clicks are counted.
        sign.scanNow();
        int scans = sign.scanCount();

        BlockHitResult hit = new BlockHitResult(helper.absoluteVec(Vec3.atCenterOf(terminal)),
                Direction.WEST, helper.absolutePos(terminal), false);
        // Ten rounds, each with a terminal use and a sign toggle, make 20 clicks in one tick, and
        // together they may scan at most once.
        for (int i = 0; i < 10; i++) {
            helper.getLevel().getBlockState(helper.absolutePos(terminal))
                    .useWithoutItem(helper.getLevel(), owner, hit);
            sign.toggle(owner); // the sign beside it — the same tick, the same question.
        }
        int now = sign.scanCount() - scans;
        check(now <= 1, "20 clicks in one tick scanned " + now + " times");

        // … but a second later a click scans again.
        helper.runAfterDelay(21, () -> {
            int before = sign.scanCount();
            sign.scanForClick();
            check(sign.scanCount() == before + 1,
                    "a second later a click scans again (time " + helper.getLevel().getGameTime()
                            + ", last click scan " + sign.lastClickScan() + ")");
            helper.succeed();
        });
    }

    /**
     * An owned shelf, showcase or sealed shelf may be broken by its owner, not by a
     * stranger in survival mode.
     */
    @GameTest(template = "gametest_platform")
    public static void strangersCannotBreakFurniture(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer owner = player(helper, "furniture_owner");
        ServerPlayer stranger = player(helper, "furniture_stranger");

        BlockPos shelfAt = new BlockPos(1, 2, 3);
        helper.setBlock(shelfAt, ModBlocks.SHELF.get());
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(shelfAt);
        BlockPos showcaseAt = new BlockPos(3, 2, 3);
        helper.setBlock(showcaseAt, ModBlocks.SHOWCASE.get());
        var showcase = (ShowcaseBlockEntity) helper.getBlockEntity(showcaseAt);
        BlockPos rootAt = new BlockPos(5, 2, 3);
        // SealedShelfGameTests.place returns the block entity at the root, which is the one that
        // gets the owner below.
        var sealed = SealedShelfGameTests.place(helper, rootAt, Direction.NORTH);

        // Nobody owns them yet (older worlds): anybody may.
        check(OwnerProtection.mayBreak(level, helper.absolutePos(shelfAt), stranger), "without owner: anybody");

        shelf.setOwner(owner.getUUID());
        showcase.setOwner(owner.getUUID());
        sealed.setOwner(owner.getUUID());

        // The sealed shelf's top part answers for its root.
        BlockPos top = helper.absolutePos(rootAt).above(2);
        check(level.getBlockState(top).getBlock() instanceof SealedShelfBlock, "the sealed shelf's top part");
        var subjects = new BlockPos[]{helper.absolutePos(shelfAt), helper.absolutePos(showcaseAt), top};
        for (BlockPos at : subjects) {
            check(!OwnerProtection.mayBreak(level, at, stranger),
                    "a stranger may not break " + level.getBlockState(at));
            check(OwnerProtection.mayBreak(level, at, owner),
                    "the owner may break " + level.getBlockState(at));
            // …and through the event, not only the asking: a break by a stranger is cancelled.
            var event = new BlockEvent.BreakEvent(
                    level, at, level.getBlockState(at), stranger);
            NeoForge.EVENT_BUS.post(event);
            check(event.isCanceled(), "the break event is cancelled for the stranger at " + at);
        }
        // Creative mode skips the owner check entirely. The stranger is set back to survival
        // afterwards.
        stranger.setGameMode(GameType.CREATIVE);
        check(OwnerProtection.mayBreak(level, helper.absolutePos(shelfAt), stranger), "creative mode may");
        stranger.setGameMode(GameType.SURVIVAL);
        helper.succeed();
    }

}
