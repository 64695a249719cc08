package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.BoosterDisplayBlock;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for the store: shelves, the room scan, signs, prices, traffic and customers. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class StoreGameTests {

    /** Template for the one-room store tests. */
    static final String TEMPLATE = "gametest_platform";
    private static final String HALL = "gametest_hall";

    private static final BlockPos DOOR = new BlockPos(6, 2, 4);
    public static final BlockPos SIGN = new BlockPos(4, 2, 10);
    static final BlockPos SHELF = new BlockPos(8, 2, 6);
    static final BlockPos REGISTER = new BlockPos(4, 2, 8);
    static final BlockPos MANAGER = new BlockPos(8, 2, 10);
    static final BlockPos OUTSIDE = new BlockPos(6, 2, 2);
    private static final BlockPos HALL_DOOR = new BlockPos(7, 2, 2);
    private static final BlockPos HALL_REGISTER = new BlockPos(4, 2, 6);
    private static final BlockPos UPSTAIRS_SHELF = new BlockPos(10, 7, 6);
    private static final BlockPos HALL_OUTSIDE = new BlockPos(7, 2, 0);

    private StoreGameTests() {}

    /** Fails the test with a readable message instead of a bare assert error. */
    static void check(boolean condition, String message) {
        // A failed check throws. Inside succeedWhen that only means "not yet": the lambda is
        // retried every tick until the timeout.
        if (!condition) throw new net.minecraft.gametest.framework.GameTestAssertException(message);
    }

    /** A set to test with: the first one loaded (needs at least one card set). */
    static CardSet set() {
        // orElse(null) feeds check, so a missing set fails with a message rather than
        // NoSuchElementException.
        CardSet set = CardSets.all().stream().findFirst().orElse(null);
        check(set != null, "no card set loaded");
        return set;
    }

    /** The set's unlimited print. */
    private static Product product() {
        return new Product(set().id(), Variant.UNLIMITED);
    }

    /** {@code count} unlimited booster packs. */
    private static ItemStack packs(long seed, int count) {
        ItemStack stack = BoosterPackItem.stack(set(), RandomSource.create(seed));
        stack.setCount(count);
        return stack;
    }

    /** Build a vanilla door (lower half at {@code bottom}, upper half one block above, both facing south). */
    private static void door(GameTestHelper helper, BlockPos bottom) {
        helper.setBlock(bottom, Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        helper.setBlock(bottom.above(), Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /** Build a walled room with a door, the shop sign, a shelf and a register. */
    public static void buildStore(GameTestHelper helper) {
        for (int x = 2; x <= 10; x++) {
            for (int z = 4; z <= 12; z++) {
                for (int y = 2; y <= 6; y++) {
                    // No floor is placed, so the room stands on the template's y 1 layer. The
                    // interior is x 3 to 9, z 5 to 11, y 2 to 5.
                    boolean wall = x == 2 || x == 10 || z == 4 || z == 12 || y == 6;
                    helper.setBlock(x, y, z, wall ? Blocks.STONE_BRICKS.defaultBlockState()
                            : Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Placed after the walls, so it replaces two bricks of the north wall at z 4. OUTSIDE at z
        // 2 lies beyond it.
        door(helper, DOOR);
        helper.setBlock(SIGN, com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get().defaultBlockState());
        helper.setBlock(SHELF, com.obnerel.tcgpacks.registry.ModBlocks.SHELF.get().defaultBlockState()
                .setValue(ShelfBlock.FACING, Direction.WEST));
        helper.setBlock(REGISTER, com.obnerel.tcgpacks.registry.ModBlocks.REGISTER.get().defaultBlockState()
                .setValue(RegisterBlock.FACING, Direction.EAST));
    }

    /**
     * Two-storey store for the hall template (template local coordinates): a big downstairs room
     * (x 2-12, z 2-12, y 2-6), ceiling y 6, upper floor y 7-9, ceiling y 10. Doorway of the store
     * in the north wall, register on the ground floor, a shelf on the upper floor.
     */
    private static void buildTwoFloors(GameTestHelper helper, boolean ladder) {
        for (int x = 2; x <= 12; x++) {
            for (int z = 2; z <= 12; z++) {
                for (int y = 2; y <= 10; y++) {
                    // The interior is x 3 to 11 and z 3 to 11. y 6 is both the ground-floor
                    // ceiling and the upper floor, and y 7 to 9 is the upper room.
                    boolean wall = x == 2 || x == 12 || z == 2 || z == 12 || y == 6 || y == 10;
                    helper.setBlock(x, y, z, wall ? Blocks.STONE_BRICKS.defaultBlockState()
                            : Blocks.AIR.defaultBlockState());
                }
            }
        }
        if (ladder) {
            // Ladder in the access hole (x 11, z 11), climbing up into the upper floor.
            for (int y = 2; y <= 6; y++) {
                // Facing north, the ladder rests on the south wall at z 12. Its y 6 piece replaces
                // the ceiling brick and so forms the access hole.
                helper.setBlock(11, y, 11, Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.NORTH));
            }
        } else {
            // Stairs along the south wall, leading up into the upper floor.
            BlockState stair = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
            for (int i = 0; i < 5; i++) {
                // Five steps rise east from (6, 2, 11) to (10, 6, 11). The top one sits in the
                // ceiling layer itself.
                helper.setBlock(6 + i, 2 + i, 11, stair);
            }
            // Opening in the ceiling above the steps.
            for (int x = 6; x <= 9; x++) {
                // The steps below the ceiling need headroom. x 10 keeps its stair as the top step.
                helper.setBlock(x, 6, 11, Blocks.AIR.defaultBlockState());
            }
        }
        // HALL_DOOR sits in the north wall at z 2, and HALL_OUTSIDE is two blocks north of it.
        door(helper, HALL_DOOR);
        helper.setBlock(SIGN, com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get().defaultBlockState());
        helper.setBlock(HALL_REGISTER, com.obnerel.tcgpacks.registry.ModBlocks.REGISTER.get().defaultBlockState()
                .setValue(RegisterBlock.FACING, Direction.EAST));
        // Stands at y 7, on the y 6 ceiling that serves as the upper floor.
        helper.setBlock(UPSTAIRS_SHELF, com.obnerel.tcgpacks.registry.ModBlocks.SHELF.get().defaultBlockState()
                .setValue(ShelfBlock.FACING, Direction.WEST));
    }

    private static ShelfBlockEntity shelf(GameTestHelper helper, BlockPos at) {
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(at);
        check(shelf != null, "no shelf block entity");
        return shelf;
    }

    @GameTest(template = TEMPLATE)
    public static void shelfCompartmentsHoldOneKindEach(GameTestHelper helper) {
        // No room is built here, because the shelf tests need only the block entity, in its
        // default facing.
        helper.setBlock(SHELF, com.obnerel.tcgpacks.registry.ModBlocks.SHELF.get().defaultBlockState());
        ShelfBlockEntity shelf = shelf(helper, SHELF);

        // Three packs go in, and their kind takes the first compartment.
        ItemStack three = packs(1, 3);
        check(shelf.insert(three) == 3 && three.isEmpty(), "three packs should go on");
        check(shelf.count(0) == 3 && shelf.count() == 3, "all three in the first compartment");
        check(!shelf.accepts(new ItemStack(Blocks.STONE)), "stone is no booster");

        // Another kind of the same set takes the second compartment.
        ItemStack first = BoosterPackItem.stack(set(), Variant.FIRST_EDITION, RandomSource.create(9));
        // Not every set has a first-edition print. Without one the stack is built but never
        // inserted, and the second compartment stays free for the big stack below.
        if (set().print(Variant.FIRST_EDITION) != null) {
            check(shelf.insert(first) == 1 && shelf.product(1) != null
                    && shelf.product(1).variant() == Variant.FIRST_EDITION, "another kind takes the next compartment");
        }

        // Taking one leaves the compartment (and with it the kind) intact.
        check(!shelf.takeOne(0).isEmpty() && shelf.count(0) == 2, "taking one leaves two");

        // A big stack fills the compartment to its 32 and spreads the rest over free ones — but only
        // over free ones: the shelf never grows past three compartments.
        ItemStack many = packs(2, 64);
        shelf.insert(many);
        check(shelf.count(0) == 32, "first compartment full");
        // The unlimited kind now totals 2 left from before plus the 64 offered, so 66 less what
        // stayed in the hand. With a first-edition compartment only one compartment is free, so 32
        // + 32 = 64 fit and 2 stay in the hand. Without one, all 66 fit (32 + 32 + 2).
        check(shelf.count(product()) == 66 - many.getCount(), "the rest went into free compartments");
        // Three compartments of 32 packs each cap one kind at 96.
        check(shelf.count(product()) <= 96, "never more than three compartments");
        ItemStack more = packs(3, 64);
        shelf.insert(more);
        check(!more.isEmpty(), "a full shelf leaves the rest in the hand");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void oldShelfDataIsTakenOver(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShelfBlockEntity shelf = shelf(helper, SHELF);

        // Saved data from before the compartment update: an owner, three packs, one price.
        CompoundTag old = new CompoundTag();
        old.putUUID("Owner", java.util.UUID.randomUUID());
        old.putLong("Price", 777L);
        ListTag items = new ListTag();
        for (int i = 0; i < 3; i++) {
            items.add(BoosterPackItem.stack(set(), RandomSource.create(10 + i)).save(level.registryAccess()));
        }
        old.put("Items", items);
        // The old format has "Owner", "Price" and an "Items" list, and no "Compartments".
        shelf.loadCustomOnly(old, level.registryAccess());
        check(shelf.count(0) == 3 && shelf.count() == 3, "old packs in the first compartment, was " + shelf.count(0));
        check(product().equals(shelf.oldProduct()) && shelf.oldPrice() == 777L, "old price kept for the list");

        // Saved again, it is in the new format and loads the same.
        CompoundTag saved = shelf.saveCustomOnly(level.registryAccess());
        check(saved.contains("Compartments", Tag.TAG_LIST) && !saved.contains("Items"), "saved in the new format");
        shelf.loadCustomOnly(saved, level.registryAccess());
        check(shelf.count(0) == 3 && shelf.oldPrice() == 777L, "new format loads the same");

        // The first scan takes the old price over into the list.
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        // The scan moves the shelf's old price into the sign's list. After it the shelf no longer
        // reports one.
        check(sign.scanNow().ok(), "store scan " + sign.scan().status());
        check(sign.prices().get(product()) == 777L, "price list took the old price");
        check(shelf.oldProduct() == null, "the shelf gave it up");
        check(sign.price(product()) == 777L, "customers pay the list price");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void shelfMenuMovesPacks(GameTestHelper helper) {
        helper.setBlock(SHELF, com.obnerel.tcgpacks.registry.ModBlocks.SHELF.get().defaultBlockState());
        ShelfBlockEntity shelf = shelf(helper, SHELF);
        net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ShelfMenu menu = new ShelfMenu(1, player.getInventory(), shelf);

        // The whole cursor stack goes into the clicked compartment.
        menu.setCarried(packs(4, 5));
        // Button 0 with PICKUP on slot 1 drops the whole carried stack into it.
        menu.clicked(1, 0, ClickType.PICKUP, player);
        check(shelf.count(1) == 5 && menu.getCarried().isEmpty(), "the stack went into compartment 2");

        // One pack back onto the cursor; right-click puts it back again.
        menu.clicked(1, 0, ClickType.PICKUP, player);
        check(shelf.count(1) == 4 && menu.getCarried().getCount() == 1, "one pack onto the cursor");
        menu.clicked(1, 1, ClickType.PICKUP, player);
        check(shelf.count(1) == 5 && menu.getCarried().isEmpty(), "right-click puts one back");

        // Shift-click takes the whole compartment into the inventory.
        menu.clicked(1, 0, ClickType.QUICK_MOVE, player);
        check(shelf.count(1) == 0, "shift-click empties the compartment");
        // Every booster pack has the same item, so the stack built with seed 0 only supplies the
        // item to count by.
        int inInventory = player.getInventory().countItem(BoosterPackItem.stack(set(), 0L).getItem());
        check(inInventory == 5, "five packs in the inventory, were " + inInventory);

        // Shift-click in the inventory stocks the shelf.
        int slot = -1;
        // Searching from slot 4 skips the low slots. Slot 1 is shown above to be compartment 2.
        for (int i = 4; i < menu.slots.size(); i++) {
            if (Product.of(menu.slots.get(i).getItem()) != null) {
                slot = i;
                break;
            }
        }
        check(slot >= 0, "a booster slot in the inventory");
        menu.quickMoveStack(player, slot);
        check(shelf.count() > 0, "shift-click in the inventory stocks the shelf");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void scanFindsClosedStore(GameTestHelper helper) {
        buildStore(helper);
        helper.setBlock(MANAGER, com.obnerel.tcgpacks.registry.ModBlocks.STORE_MANAGER.get().defaultBlockState());
        ServerLevel level = helper.getLevel();
        // The third argument is the block limit: bigStoreScansQuickly shows a room over it
        // counting as open.
        var scan = com.obnerel.tcgpacks.store.ShopScan.scan(level, helper.absolutePos(SIGN), 3000, 48);

        check(scan.ok(), "status " + scan.status());
        check(scan.shelves().contains(helper.absolutePos(SHELF)), "shelf found");
        check(scan.registers().contains(helper.absolutePos(REGISTER)), "register found");
        check(scan.managers().contains(helper.absolutePos(MANAGER)), "store manager found");
        check(scan.doors().contains(helper.absolutePos(DOOR)), "door found");
        // 192 is the 7×7×4 = 196 interior cells (x 3 to 9, z 5 to 11, y 2 to 5) less the four
        // blocks standing in them: sign, shelf, register and manager.
        check(scan.size() == 12 * 16, "room of 192 blocks, was " + scan.size());
        check(scan.queueSpots(level, helper.absolutePos(REGISTER)).size() == 5, "five places in the queue");
        // OUTSIDE is two blocks north of the door, in front of the north wall.
        check(scan.entrance(level, helper.absolutePos(OUTSIDE)) != null, "a way in behind the door");

        // Remove the door (both halves), and the room is open.
        helper.setBlock(DOOR, Blocks.AIR.defaultBlockState());
        helper.setBlock(DOOR.above(), Blocks.AIR.defaultBlockState());
        // Uses a smaller block limit, 400. With the doorway open the room counts as open.
        check(com.obnerel.tcgpacks.store.ShopScan.scan(level, helper.absolutePos(SIGN), 400, 48).status()
                == com.obnerel.tcgpacks.store.ShopScan.Status.OPEN_ROOM, "without the door the room is open");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void stairRoofAndPaneKeepTheRoomClosed(GameTestHelper helper) {
        buildStore(helper);
        // Stair roof: stairs over the whole room (y 6).
        for (int x = 2; x <= 10; x++) {
            for (int z = 4; z <= 12; z++) {
                helper.setBlock(x, 6, z, Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
            }
        }
        // And one glass pane in the wall.
        helper.setBlock(2, 3, 8, Blocks.GLASS_PANE.defaultBlockState());
        var scan = com.obnerel.tcgpacks.store.ShopScan.scan(helper.getLevel(), helper.absolutePos(SIGN), 3000, 48);
        check(scan.ok(), "status " + scan.status());
        // The 196 interior cells less sign, shelf and register (no manager here) leave 193. The 49
        // stairs over the 7×7 interior bring it to 242. The pane sits in the x 2 wall and adds no
        // cell.
        check(scan.size() == 242, "air plus the 49 roof stairs over it, was " + scan.size());
        helper.succeed();
    }

    @GameTest(template = HALL)
    public static void upperFloorBelongsToTheStore(GameTestHelper helper) {
        buildTwoFloors(helper, false);
        ServerLevel level = helper.getLevel();
        var scan = com.obnerel.tcgpacks.store.ShopScan.scan(level, helper.absolutePos(SIGN), 30000, 96);

        check(scan.ok(), "status " + scan.status());
        // The shelf on the upstairs floor is reachable from below.
        check(scan.shelves().contains(helper.absolutePos(UPSTAIRS_SHELF)), "shelf upstairs found");
        check(scan.shelfSpot(level, helper.absolutePos(UPSTAIRS_SHELF)) != null, "a place to stand at it");
        // The stairs are part of the store.
        check(scan.contains(helper.absolutePos(new BlockPos(7, 3, 11))), "the steps belong to the store");

        // A ladder instead of stairs works too.
        buildTwoFloors(helper, true);
        scan = com.obnerel.tcgpacks.store.ShopScan.scan(level, helper.absolutePos(SIGN), 30000, 96);
        check(scan.ok() && scan.shelves().contains(helper.absolutePos(UPSTAIRS_SHELF)), "ladder joins the floors");

        // A closed ceiling separates the floors: upstairs is another room.
        helper.setBlock(11, 6, 11, Blocks.STONE_BRICKS.defaultBlockState());
        scan = com.obnerel.tcgpacks.store.ShopScan.scan(level, helper.absolutePos(SIGN), 30000, 96);
        check(!scan.shelves().contains(helper.absolutePos(UPSTAIRS_SHELF)),
                "ceiling closed: upstairs is another room");
        helper.succeed();
    }

    // ---------- wall signs ----------

    /** A block of the west wall (x 2..10, z 4..12, y 2..6 as in {@link #buildStore}). */
    private static final BlockPos SIGN_WALL = new BlockPos(2, 3, 10);
    /** Inside the room, next to the wall. */
    private static final BlockPos WALL_SIGN = new BlockPos(3, 3, 10);

    /** Place a sign item at {@code clicked} against {@code face}. */
    private static void placeSign(GameTestHelper helper, net.minecraft.world.entity.player.Player player,
                                  BlockPos clicked, Direction face) {
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN_ITEM.get()));
        // The hit point is the centre of the clicked face: block centre plus half the face normal.
        // For example, EAST gives x + 1.0 at mid height.
        BlockPos abs = helper.absolutePos(clicked);
        net.minecraft.world.phys.Vec3 hit = net.minecraft.world.phys.Vec3.atCenterOf(abs)
                .add(net.minecraft.world.phys.Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
        player.getMainHandItem().useOn(new net.minecraft.world.item.context.UseOnContext(player,
                net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(hit, face, abs, false)));
    }

    @GameTest(template = TEMPLATE)
    public static void wallSignRunsTheStore(GameTestHelper helper) {
        buildStore(helper);
        // Clearing the floor sign leaves the wall sign as the only one.
        helper.setBlock(SIGN, Blocks.AIR.defaultBlockState()); // The store opens from a wall sign.
        helper.setBlock(MANAGER, com.obnerel.tcgpacks.registry.ModBlocks.STORE_MANAGER.get().defaultBlockState());
        helper.setBlock(OUTSIDE.north(), com.obnerel.tcgpacks.registry.ModBlocks.CUSTOMER_SPAWN.get().defaultBlockState());

        // Clicking the west wall's east face puts the sign against it.
        ServerLevel level = helper.getLevel();
        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // The east face of the west-wall block (2, 3, 10) puts the sign into the cell east of it,
        // WALL_SIGN.
        placeSign(helper, owner, SIGN_WALL, Direction.EAST);

        BlockState state = helper.getBlockState(WALL_SIGN);
        check(state.is(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get()),
                "the sign went up next to the wall, found " + state);
        check((Boolean) state.getValue(ShopSignBlock.WALL) && state.getValue(ShopSignBlock.FACING) == Direction.EAST,
                "on the wall, facing away from it: " + state);
        // The shape lies flat against the wall, not a post.
        check(state.getShape(level, helper.absolutePos(WALL_SIGN)).bounds().minX == 0.0, "flat against the wall");

        // Opens and closes like the floor sign.
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(WALL_SIGN);
        check(sign.mayManage(owner) && sign.ownerName() != null, "the setter owns it");
        sign.toggle(owner);
        check(sign.isOpen(), "the store opened, scan " + sign.scan().status());
        var scan = sign.scan();
        // This is the same 192 as with the floor sign. The floor sign was cleared to air, and the
        // wall sign takes its place among the four blocks counted out.
        check(scan.size() == 12 * 16, "room of 192 blocks, was " + scan.size());
        check(!scan.contains(helper.absolutePos(SIGN_WALL)), "the flood did not go into the wall");
        check(scan.shelves().contains(helper.absolutePos(SHELF))
                && scan.registers().contains(helper.absolutePos(REGISTER)), "shelf and register found");
        check(StoreManagerBlock.findStore(level, helper.absolutePos(MANAGER)) == sign,
                "the manager finds it");
        var stop = (CustomerSpawnBlockEntity) helper.getBlockEntity(OUTSIDE.north());
        check(stop.status() != null, "the customer stop finds it");

        sign.toggle(owner);
        check(!sign.isOpen() && helper.getBlockState(WALL_SIGN).getValue(ShopSignBlock.WALL),
                "closed, still on the wall");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void wallSignFallsOffWithTheWall(GameTestHelper helper) {
        buildStore(helper);
        // A wall sign with a price in the list.
        helper.setBlock(WALL_SIGN, com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get().defaultBlockState()
                .setValue(ShopSignBlock.WALL, true).setValue(ShopSignBlock.FACING, Direction.EAST));
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(WALL_SIGN);
        sign.setPrice(product(), 123);

        // A hole ABOVE does not matter: the sign hangs on the wall, not on what is above it.
        helper.setBlock(SIGN_WALL.above(), Blocks.AIR.defaultBlockState());
        check(helper.getBlockState(WALL_SIGN).is(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get()),
                "a hole above does not matter");

        // The wall itself goes: the sign is now attached to AIR and has to fall off like a torch.
        helper.setBlock(SIGN_WALL, Blocks.AIR.defaultBlockState());
        check(helper.getBlockState(WALL_SIGN).isAir(), "without its wall the sign fell off");
        // Looks for the dropped sign item within 2.0 blocks of the sign's cell.
        helper.assertItemEntityPresent(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN_ITEM.get(), WALL_SIGN, 2.0);

        // A floor sign stays, even without the blocks beside and below it.
        helper.setBlock(SIGN.west(), Blocks.AIR.defaultBlockState());
        helper.setBlock(SIGN.below(), Blocks.AIR.defaultBlockState());
        BlockState floor = helper.getBlockState(SIGN);
        check(floor.is(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get()) && !floor.getValue(ShopSignBlock.WALL),
                "the floor sign stays");

        // On a glass pane no wall sign goes up; the sign stands instead.
        helper.setBlock(new BlockPos(9, 2, 9), Blocks.GLASS_PANE.defaultBlockState());
        net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        placeSign(helper, player, new BlockPos(9, 2, 9), Direction.WEST);
        BlockState next = helper.getBlockState(new BlockPos(8, 2, 9));
        check(next.is(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get()) && !next.getValue(ShopSignBlock.WALL),
                "no wall sign on a pane, it stands: " + next);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void oldSignsStayOnTheFloor(GameTestHelper helper) {
        // A sign from before the update: no "wall" property yet. It must load as a floor sign.
        CompoundTag old = new CompoundTag();
        old.putString("Name", "tcgpacks:shop_sign");
        CompoundTag props = new CompoundTag();
        props.putString("facing", "west");
        props.putString("open", "true");
        old.put("Properties", props);
        // readBlockState starts from the block's default state and sets only the listed
        // properties, so the missing "wall" keeps its default.
        BlockState state = net.minecraft.nbt.NbtUtils.readBlockState(
                helper.getLevel().holderLookup(net.minecraft.core.registries.Registries.BLOCK), old);
        check(state.is(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get()) && !state.getValue(ShopSignBlock.WALL)
                && state.getValue(ShopSignBlock.FACING) == Direction.WEST && state.getValue(ShopSignBlock.OPEN),
                "old sign loads unchanged: " + state);

        check(!com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get().defaultBlockState()
                .getValue(ShopSignBlock.WALL), "default: floor");

        // Clicking the top of the floor places a floor sign.
        net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The top face of the floor block at (5, 1, 5) places the sign in (5, 2, 5).
        placeSign(helper, player, new BlockPos(5, 1, 5), Direction.UP);
        BlockState placed = helper.getBlockState(new BlockPos(5, 2, 5));
        check(placed.is(com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get()) && !placed.getValue(ShopSignBlock.WALL),
                "stands on the floor: " + placed);
        helper.succeed();
    }

    /**
     * A big store with its sign in the middle. The spread scan has a budget and spreads over
     * several ticks; the test shows that the finding is the same as in one go.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void bigStoreScansQuickly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The big building stands 70 blocks above the test origin and is placed through
        // level.setBlock with absolute positions.
        BlockPos base = helper.absolutePos(new BlockPos(0, 70, 0));
        int n = 42; // 42x42 footprint, 20 high.
        int h = 20;
        net.minecraft.world.level.block.state.BlockState wall = Blocks.STONE_BRICKS.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState air = Blocks.AIR.defaultBlockState();
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE; // A test building needs no neighbor updates.
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = 0; x < n; x++) {
            for (int z = 0; z < n; z++) {
                for (int y = 0; y < h; y++) {
                    boolean shell = x == 0 || z == 0 || y == 0 || x == n - 1 || z == n - 1 || y == h - 1;
                    level.setBlock(p.setWithOffset(base, x, y, z), shell ? wall : air, flags);
                }
            }
        }
        // n / 2 = 21, so the sign stands in the middle, on the first air layer above the floor
        // shell at y 0.
        BlockPos sign = base.offset(n / 2, 1, n / 2);
        level.setBlock(sign, com.obnerel.tcgpacks.registry.ModBlocks.SHOP_SIGN.get().defaultBlockState(), flags);
        // The door fills the z 0 wall at x 21, lower half at y 1 and upper half at y 2, so the
        // shell stays closed.
        level.setBlock(base.offset(n / 2, 1, 0), Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), flags);
        level.setBlock(base.offset(n / 2, 2, 0), Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), flags);

        try {
            // 40×40×18 = 28,800 inner cells less the sign gives 28,799. This fits the 30,000 limit
            // but not the 20,000 used below for the open-room check.
            int expected = (n - 2) * (n - 2) * (h - 2) - 1; // Everything that is air, save the sign.

            // JIT warmup so the first measurement is no warmup run.
            com.obnerel.tcgpacks.store.ShopScan.scan(level, sign, 30_000, 96);

            // One go: how long does it take at all?
            long t0 = System.nanoTime();
            var once = com.obnerel.tcgpacks.store.ShopScan.scan(level, sign, 30_000, 96);
            long oneGo = System.nanoTime() - t0;

            // Spread scan: step by step with a budget, noting the worst step.
            var scanner = new com.obnerel.tcgpacks.store.ShopScan.Scanner(level, sign, 30_000, 96);
            // Starts at 1 so the final step, the one returning true, is counted too.
            int steps = 1;
            long worst = 0L;
            while (true) {
                long s = System.nanoTime();
                // At 4096 blocks a step, 28,799 blocks need at least eight steps, which is what
                // makes steps > 1 hold.
                boolean done = scanner.step(4096);
                worst = Math.max(worst, System.nanoTime() - s);
                if (done) break;
                steps++;
            }
            var spread = scanner.result();
            TCGPacks.LOGGER.info("Store test: scan of {} blocks at once {} ms; spread {} ticks, worst tick {} ms",
                    once.size(), oneGo / 1e6, steps, worst / 1e6);

            // The spread scan finds what the scan at once finds.
            check(once.size() == expected, "room of " + expected + " blocks, was " + once.size());
            check(spread.size() == once.size() && spread.status() == once.status(), "spread scan finds the same room");
            // The room is closed but has no register, so the full scan reports this status, not
            // ok.
            check(once.status() == com.obnerel.tcgpacks.store.ShopScan.Status.NO_REGISTER,
                    "closed room without register, was " + once.status());
            // The budget must actually spread the work.
            check(steps > 1, "the spread scan takes several ticks");
            check(oneGo < 1_000_000_000L, "scan at once under a second, was " + oneGo / 1_000_000 + " ms");

            // A room over the block limit counts as open.
            check(com.obnerel.tcgpacks.store.ShopScan.scan(level, sign, 20_000, 96)
                    .status() == com.obnerel.tcgpacks.store.ShopScan.Status.OPEN_ROOM,
                "over the limit counts as open");
        } finally {
            // Runs even when a check throws, so the 42×42×20 shell is not left standing in the
            // level.
            for (int x = 0; x < n; x++)
                for (int z = 0; z < n; z++)
                    for (int y = 0; y < h; y++)
                        level.setBlock(p.setWithOffset(base, x, y, z), air, flags);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void buyingIsCurvedByPrice(GameTestHelper helper) {
        // Below the market price everybody buys; at it, most do.
        check(com.obnerel.tcgpacks.store.Customer.buyChance(0.4) == 1.0, "a bargain always sells");
        check(com.obnerel.tcgpacks.store.Customer.buyChance(1.0) > 0.5, "at market price most buy");
        // Up to 20 % over the market price the chance stays full.
        check(com.obnerel.tcgpacks.store.Customer.buyChance(1.0)
                == com.obnerel.tcgpacks.store.Customer.buyChance(1.2), "full chance up to 20 % over market");
        check(com.obnerel.tcgpacks.store.Customer.buyChance(1.35) < com.obnerel.tcgpacks.store.Customer.buyChance(1.2)
                && com.obnerel.tcgpacks.store.Customer.buyChance(1.35) > 0, "between 20 % and 50 % over market it falls");
        // +50 % over the market price: nobody buys.
        check(com.obnerel.tcgpacks.store.Customer.buyChance(1.5) == 0.0, "+50 % nobody buys");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void priceListIsTheStoresPrice(GameTestHelper helper) {
        buildStore(helper);
        helper.setBlock(MANAGER, com.obnerel.tcgpacks.registry.ModBlocks.STORE_MANAGER.get().defaultBlockState());
        ServerLevel level = helper.getLevel();
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        shelf(helper, SHELF).insert(packs(20, 5));

        long market = Market.boosterPrice(level, set());
        check(market > 0, "base set has a price on the calendar's day");
        check(sign.price(product()) == market, "without an entry the market price");

        sign.setPrice(product(), 123);
        check(sign.price(product()) == 123, "the entry wins");

        // Saved, and survives a round trip.
        CompoundTag saved = sign.saveCustomOnly(level.registryAccess());
        sign.setPrice(product(), 0);
        // Setting 0 removes the entry rather than storing a zero price.
        check(sign.price(product()) == market && !sign.prices().has(product()), "0 = market price again");
        sign.loadCustomOnly(saved, level.registryAccess());
        check(sign.prices().get(product()) == 123, "saved with the sign");

        // The manager finds the store and lists price and stock.
        check(StoreManagerBlock.findStore(level, helper.absolutePos(MANAGER)) == sign,
                "the manager finds its store");
        var open = com.obnerel.tcgpacks.store.StoreManager.open(level, helper.absolutePos(MANAGER), sign);
        var row = open.rows().stream().filter(r -> r.product().equals(product())).findFirst().orElse(null);
        check(row != null && row.price() == 123 && row.stock() == 5, "the manager lists price and stock: " + row);

        // And it shows what draws the customers: one kind, 5 packs, some floor.
        var traffic = open.traffic();
        check(traffic.kinds() == 1 && traffic.stock() == 5 && traffic.floor() > 0,
            "the manager shows what draws the customers: " + traffic);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void managerRemembersTheMarkupPercent(GameTestHelper helper) {
        buildStore(helper);
        helper.setBlock(MANAGER, com.obnerel.tcgpacks.registry.ModBlocks.STORE_MANAGER.get().defaultBlockState());
        ServerLevel level = helper.getLevel();
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);

        // Default: 10 %.
        check(sign.markupPercent() == 10, "10 % before anyone set it");
        var opened = com.obnerel.tcgpacks.store.StoreManager.open(level, helper.absolutePos(MANAGER), sign);
        check(opened.markupPercent() == 10, "manager_open carries the default");

        // Remembered and saved with the sign.
        sign.setMarkupPercent(35);
        check(sign.markupPercent() == 35, "the entry wins");
        CompoundTag saved = sign.saveCustomOnly(level.registryAccess());
        sign.setMarkupPercent(10);
        sign.loadCustomOnly(saved, level.registryAccess());
        check(sign.markupPercent() == 35, "saved with the sign");

        // The next manager open carries the remembered percentage.
        var reopened = com.obnerel.tcgpacks.store.StoreManager.open(level, helper.absolutePos(MANAGER), sign);
        check(reopened.markupPercent() == 35, "manager_open carries what was remembered");

        // Values out of range are clamped.
        sign.setMarkupPercent(1500);
        // The percentage is clamped to the range -90 to 1000.
        check(sign.markupPercent() == 1000, "clamped to the manager screen's own range, +1000 % at most");
        sign.setMarkupPercent(-95);
        check(sign.markupPercent() == -90, "clamped at -90 % too");
        helper.succeed();
    }

    /**
     * Far over the market price nobody buys: the customer reads the price in the list and
     * goes away without a sale, grumbling.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void tooDearInTheListNobodyBuys(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShelfBlockEntity shelf = shelf(helper, SHELF);
        shelf.insert(packs(5, 5));

        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        // A ratio of 3.0 lies far past 1.5, where buyChance is already 0.
        sign.setPrice(product(), Market.boosterPrice(level, set()) * 3); // Triple the market price.
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        CitizenEntity customer = com.obnerel.tcgpacks.store.Customer.spawn(
                level, helper.absolutePos(OUTSIDE), helper.absolutePos(SIGN));
        check(customer != null, "customer role missing");

        helper.succeedWhen(() -> {
            check("leave".equals(com.obnerel.tcgpacks.store.Customer.state(customer)),
                    "waiting for her to leave, state " + com.obnerel.tcgpacks.store.Customer.state(customer));
            check(com.obnerel.tcgpacks.store.Customer.data(customer).getBoolean("Grumbled"),
                    "she found it too dear");
            check(shelf.count() == 5 && com.obnerel.tcgpacks.store.Customer.cart(level, customer).isEmpty(),
                    "she bought nothing");
            check(sign.reputation().value() < 1.0, "too dear costs reputation");
            customer.discard();
        });
    }

    /**
     * The traffic follows the variety: each further kind draws more customers, each a little
     * less than the one before.
     */
    @GameTest(template = TEMPLATE)
    public static void moreKindsDrawMoreCustomers(GameTestHelper helper) {
        buildStore(helper);
        // A second shelf in the room — stock counts once per kind, no matter how many shelves hold it.
        BlockPos second = new BlockPos(8, 2, 8);
        helper.setBlock(second, com.obnerel.tcgpacks.registry.ModBlocks.SHELF.get().defaultBlockState()
                .setValue(ShelfBlock.FACING, Direction.WEST));
        ServerLevel level = helper.getLevel();
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        // Scanned after both shelves stand, so the second shelf is part of the store.
        check(sign.scanNow().ok(), "store scan " + sign.scan().status());

        com.obnerel.tcgpacks.store.StoreTraffic empty = com.obnerel.tcgpacks.store.StoreTraffic.of(level, sign);
        check(empty.kinds() == 0 && empty.perMinute() == 0.0 && empty.chancePerSecond() == 0.0,
            "an empty store draws nobody: " + empty);

        shelf(helper, SHELF).insert(packs(30, 20));
        com.obnerel.tcgpacks.store.StoreTraffic one = com.obnerel.tcgpacks.store.StoreTraffic.of(level, sign);
        check(one.kinds() == 1 && one.stock() == 20, "one kind, twenty packs: " + one);
        double base = com.obnerel.tcgpacks.Config.CUSTOMERS_PER_MINUTE.get();
        // One kind at full stock and a new store's reputation of 1.0 give exactly the configured
        // store.customersPerMinute.
        check(Math.abs(one.perMinute() - base) < 1e-9, "one kind, full stock: store.customersPerMinute, was " + one);

        // The same kind on a second shelf: still one kind.
        shelf(helper, second).insert(packs(31, 5));
        com.obnerel.tcgpacks.store.StoreTraffic twoShelves = com.obnerel.tcgpacks.store.StoreTraffic.of(level, sign);
        check(twoShelves.kinds() == 1 && twoShelves.stock() == 25,
            "the same kind on two shelves counts once: " + twoShelves);

        // A second kind — a sealed theme deck — on another shelf.
        com.obnerel.tcgpacks.card.SealedProduct deck =
            com.obnerel.tcgpacks.card.CardSets.product("base1_theme_brushfire");
        check(deck != null && Market.productPrice(level, deck) > 0, "Brushfire on sale on the calendar's day");
        net.minecraft.world.item.ItemStack decks =
            com.obnerel.tcgpacks.item.SealedProductItem.stack(deck, RandomSource.create(2));
        decks.setCount(3);
        // (8, 2, 10) is free in this test, since no manager stands there.
        SealedShelfBlockEntity sealed = SealedShelfGameTests.place(
            helper, new BlockPos(8, 2, 10), Direction.WEST);
        check(sealed.insert(decks) == 3, "three decks in the sealed shelf");
        // The sealed shelf was placed after the first scan, so the store has to scan again to find
        // it.
        check(sign.scanNow().ok(), "store scan with the sealed shelf " + sign.scan().status());

        com.obnerel.tcgpacks.store.StoreTraffic two = com.obnerel.tcgpacks.store.StoreTraffic.of(level, sign);
        check(two.kinds() == 2 && two.perMinute() > one.perMinute(), "a second kind brings more: " + two);

        // Each further kind adds less, but still adds.
        double k1 = com.obnerel.tcgpacks.store.StoreTraffic.perMinute(1, 100, 1.0);
        double k2 = com.obnerel.tcgpacks.store.StoreTraffic.perMinute(2, 100, 1.0);
        double k10 = com.obnerel.tcgpacks.store.StoreTraffic.perMinute(10, 100, 1.0);
        double k11 = com.obnerel.tcgpacks.store.StoreTraffic.perMinute(11, 100, 1.0);
        check(k2 - k1 > k11 - k10 && k11 > k10, "each further kind adds less, but still adds");
        // Ten kinds draw at least five times what one kind draws.
        check(k10 >= 5 * k1, "ten kinds: more than five times one kind, was " + k10 + "/min");

        // Stock damps: the same kind with only one pack in stock brings less than a full stock.
        double low = com.obnerel.tcgpacks.store.StoreTraffic.perMinute(1, 1, 1.0);
        check(low < k1 && low >= k1 * com.obnerel.tcgpacks.store.StoreTraffic.lowStockFactor(), "one pack in the store damps, at most by half");

        // Reputation multiplies the rate.
        check(Math.abs(com.obnerel.tcgpacks.store.StoreTraffic.perMinute(3, 50, 2.0)
                - 2 * com.obnerel.tcgpacks.store.StoreTraffic.perMinute(3, 50, 1.0)) < 1e-9,
            "reputation multiplies the rate");

        // But never when there is nothing to buy — good reputation or not.
        check(com.obnerel.tcgpacks.store.StoreTraffic.perMinute(0, 0, 2.0) == 0.0, "no stock, no customers, whatever the reputation");
        helper.succeed();
    }

    /** The number of customers at once follows the store's floor area. */
    @GameTest(template = TEMPLATE)
    public static void floorDecidesRoomForCustomers(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        var scan = com.obnerel.tcgpacks.store.ShopScan.scan(level, helper.absolutePos(SIGN), 3000, 48);
        // The test store has a floor of 7x7 blocks.
        check(scan.ok() && scan.floor() == 49, "floor of 49 blocks, was " + scan.floor());
        // Capacity grows with the floor, between a minimum and a cap.
        check(com.obnerel.tcgpacks.store.StoreTraffic.capacity(scan.floor()) == 2, "a small store: two at once (the minimum)");
        // The data points: 0 and 49 give the minimum 2, 200 gives 10, and 10,000 gives the cap 16.
        check(com.obnerel.tcgpacks.store.StoreTraffic.capacity(0) == 2, "never fewer than the minimum");
        check(com.obnerel.tcgpacks.store.StoreTraffic.capacity(200) == 10, "200 blocks of floor: ten at once");
        check(com.obnerel.tcgpacks.store.StoreTraffic.capacity(10_000) == 16, "never more than the cap");
        check(com.obnerel.tcgpacks.store.ShopScan.NONE.floor() == 0, "no room, no floor");
        helper.succeed();
    }

    /** Like the {@link #floorDecidesRoomForCustomers} test above, but with a second storey added. */
    @GameTest(template = HALL)
    public static void secondStoreyAddsFloor(GameTestHelper helper) {
        buildTwoFloors(helper, false);
        var scan = com.obnerel.tcgpacks.store.ShopScan.scan(helper.getLevel(), helper.absolutePos(SIGN), 30_000, 96);
        check(scan.ok() && scan.floor() == 157, "floor of both storeys 157, was " + scan.floor());
        // A floor of 157 gives 7, between the 49 → 2 and 200 → 10 points.
        check(com.obnerel.tcgpacks.store.StoreTraffic.capacity(scan.floor()) == 7, "room for seven");
        helper.succeed();
    }

    /**
     * Reputation starts at 1.0, rises with sales, falls with complaints, stays within its bounds
     * and is saved with the sign.
     */
    @GameTest(template = TEMPLATE)
    public static void reputationIsSavedAndBounded(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);

        check(sign.reputation().value() == 1.0, "a new store starts at 1.0");
        sign.sale();
        double up = sign.reputation().value();
        check(up > 1.0, "a sale raises it");
        sign.complaint();
        check(sign.reputation().value() < up, "a complaint lowers it");

        // An arbitrary value survives a save and load.
        sign.reputation().set(1.37);
        CompoundTag saved = sign.saveCustomOnly(level.registryAccess());
        // The key name is part of the saved format.
        check(saved.getDouble("Reputation") == 1.37, "saved as Reputation");
        sign.reputation().set(1.0);
        sign.loadCustomOnly(saved, level.registryAccess());
        check(sign.reputation().value() == 1.37, "loaded again, was " + sign.reputation().value());

        // Older sign data without a reputation starts at 1.0, not 0.0.
        CompoundTag old = saved.copy();
        old.remove("Reputation");
        sign.loadCustomOnly(old, level.registryAccess());
        // Without a "Reputation" key the load falls back to 1.0, the same as a new store.
        check(sign.reputation().value() == 1.0, "a sign from before starts at 1.0");

        // Floor and ceiling: every sale/complaint clamps it.
        for (int i = 0; i < 1000; i++) sign.sale();
        // 1000 sales are more than enough to reach the ceiling. Exact equality needs the clamp to
        // land on maxValue itself.
        check(sign.reputation().value() == ShopReputation.maxValue(), "never above 2.0");

        // The traffic follows the reputation: 0.5 brings a quarter of 2.0.
        shelf(helper, SHELF).insert(packs(40, 20));
        check(sign.scanNow().ok(), "store scan " + sign.scan().status());
        double highRate = com.obnerel.tcgpacks.store.StoreTraffic.of(level, sign).perMinute(); // At 2.0
        for (int i = 0; i < 1000; i++) sign.complaint();
        check(sign.reputation().value() == ShopReputation.minValue(), "never below 0.5");
        double lowRate = com.obnerel.tcgpacks.store.StoreTraffic.of(level, sign).perMinute(); // At 0.5
        // The rate is linear in reputation (checked in moreKindsDrawMoreCustomers), so the clamped
        // ends 2.0 and 0.5 give a ratio of 4.
        check(Math.abs(highRate - 4 * lowRate) < 1e-9, "2.0 draws four times as many as 0.5");
        helper.succeed();
    }

    // ---------- customer ----------

    /** The story: the customer walks in, follows the queue, is served and goes away. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void customerBuysAndPays(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShelfBlockEntity shelf = shelf(helper, SHELF);
        shelf.insert(packs(3, 5));

        long market = Market.boosterPrice(level, set());
        check(market > 0, "base set has a price on the calendar's day");

        // Open the store (mock player as the owner), price well under market so she buys quickly.
        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        sign.setOwner(owner);
        // Integer division gives 0 for a market price under 4. A price of 0 clears the entry (see
        // priceListIsTheStoresPrice), so the floor of 1 keeps an entry in the list.
        sign.setPrice(product(), Math.max(1, market / 4)); // 75 % off: buys

        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        visit(helper, sign, shelf, REGISTER, OUTSIDE, DistributorStock.printKey(set(), Variant.UNLIMITED));
    }

    /** Same story as above, but the goods are a sealed theme deck instead of a booster pack. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void customerBuysProduct(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        SealedShelfBlockEntity shelf = SealedShelfGameTests.place(helper, SHELF, Direction.WEST);
        com.obnerel.tcgpacks.card.SealedProduct deck =
            com.obnerel.tcgpacks.card.CardSets.product("base1_theme_brushfire");
        check(deck != null, "Brushfire loaded");

        net.minecraft.world.item.ItemStack decks =
            com.obnerel.tcgpacks.item.SealedProductItem.stack(deck, RandomSource.create(1));
        decks.setCount(5);
        check(shelf.insert(decks) == 5, "five decks on the shelf");

        long market = Market.productPrice(level, deck);
        check(market > 0, "Brushfire has a price on the calendar's day");

        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        sign.setOwner(owner);
        sign.setPrice(com.obnerel.tcgpacks.store.Product.of(deck), Math.max(1, market / 4)); // 75 % off

        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        visit(helper, sign, shelf, REGISTER, OUTSIDE, DistributorStock.productKey(deck));
    }

    /** Same story, but the goods are an accessory, the green deck box. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void customerBuysAccessory(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        SealedShelfBlockEntity shelf = SealedShelfGameTests.place(helper, SHELF, Direction.WEST);
        com.obnerel.tcgpacks.card.SealedProduct box =
            com.obnerel.tcgpacks.card.CardSets.product("base1_supply_deckbox_green");
        check(box != null && box.supply(), "the green deck box loaded as an accessory");

        net.minecraft.world.item.ItemStack boxes =
            com.obnerel.tcgpacks.item.SealedProductItem.stack(box, RandomSource.create(1));
        boxes.setCount(5);
        check(shelf.insert(boxes) == 5, "five deck boxes on the shelf");

        long market = Market.productPrice(level, box);
        check(market > 0, "the deck box has a price on the calendar's day");

        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        sign.setOwner(owner);
        sign.setPrice(com.obnerel.tcgpacks.store.Product.of(box), Math.max(1, market / 4)); // 75 % off

        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        visit(helper, sign, shelf, REGISTER, OUTSIDE);
    }

    /** A customer buys from an open booster display, which the store counts as shelf stock. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void customerBuysFromDisplay(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);

        // The display where the shelf stood: open, with five packs of the set's box.
        helper.setBlock(SHELF, com.obnerel.tcgpacks.registry.ModBlocks.BOOSTER_DISPLAY.get()
            .defaultBlockState().setValue(BoosterDisplayBlock.FACING, Direction.WEST));
        com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity display =
            (com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity) helper.getBlockEntity(SHELF);
        // The first five pack seeds of the box seeded 21. The same seed 21 is passed to fill.
        java.util.List<Long> five = set().boxPacks(21L).subList(0, 5);
        display.fill(set().id(), Variant.UNLIMITED, 21L, five, owner.getUUID());
        check(display.count() == 5 && display.products().equals(java.util.List.of(product())),
            "an open display with five");

        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        sign.setOwner(owner);
        sign.setPrice(product(), Math.max(1, Market.boosterPrice(level, set()) / 4)); // 75 % off
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        // The scan counts the display as a shelf, and the store sees its stock.
        check(sign.scan().shelves().contains(helper.absolutePos(SHELF)), "the scan counts the display as stock");
        // stock counts the display's packs just like shelf stock.
        check(sign.stock(product()) == 5, "the store manager sees its five");

        visit(helper, sign, display, REGISTER, OUTSIDE);
    }

    /** Same story, but the shelf is upstairs. */
    @GameTest(template = HALL, timeoutTicks = 3600)
    public static void customerBuysUpstairs(GameTestHelper helper) {
        buildTwoFloors(helper, false);
        ServerLevel level = helper.getLevel();
        ShelfBlockEntity shelf = shelf(helper, UPSTAIRS_SHELF);
        shelf.insert(packs(6, 5));

        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        sign.setOwner(owner);
        sign.setPrice(product(), Math.max(1, Market.boosterPrice(level, set()) / 4)); // 75 % off
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        visit(helper, sign, shelf, HALL_REGISTER, HALL_OUTSIDE);
    }

    /** The shared story: walk in, follow the queue, get served, pay into the owner's account, leave. */
    static void visit(GameTestHelper helper, ShopSignBlockEntity sign,
                      Stock shelf, BlockPos registerPos, BlockPos outside) {
        visit(helper, sign, shelf, registerPos, outside, null);
    }

    static void visit(GameTestHelper helper, ShopSignBlockEntity sign,
                      Stock shelf, BlockPos registerPos, BlockPos outside, String stockKey) {
        ServerLevel level = helper.getLevel();
        // Read before the customer spawns, so the later check compares against a count this visit
        // has not touched. With no key, that check is skipped.
        long soldBefore = stockKey == null ? 0 : DistributorStock.sold(level.getServer(), stockKey);
        CitizenEntity customer = com.obnerel.tcgpacks.store.Customer.spawn(
                level, helper.absolutePos(outside), helper.absolutePos(SIGN));
        check(customer != null, "customer role missing");

        // A fake player stands in for the cashier.
        net.minecraft.server.level.ServerPlayer cashier =
                net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        long before = com.obnerel.money.api.MoneyAPI.balance(level.getServer(), sign.account());

        // A one-element array lets the lambda set the flag. The flag makes the cashier serve only
        // once across the repeated runs.
        boolean[] served = {false};
        helper.succeedWhen(() -> {
            var register = (RegisterBlockEntity) helper.getBlockEntity(registerPos);
            if (!served[0]) {
                // Serve her once she waits at the register, ready to pay.
                if (!"queue".equals(com.obnerel.tcgpacks.store.Customer.state(customer))
                        || !com.obnerel.tcgpacks.store.Customer.readyToPay(level, customer, register)) {
                    // Throwing here keeps succeedWhen polling until she is in the queue and ready
                    // to pay.
                    throw new GameTestAssertException("waiting for the customer at the register, state "
                            + com.obnerel.tcgpacks.store.Customer.state(customer) + " at " + customer.blockPosition());
                }
                check(shelf.count() < 5, "she took a pack off the shelf");
                register.serve(cashier);
                served[0] = true;
                TCGPacks.LOGGER.info("Store test: customer {} served after {} ticks",
                        customer.getName().getString(), helper.getTick());
            }

            // After paying she may already have been removed, which counts as having left.
            check("leave".equals(com.obnerel.tcgpacks.store.Customer.state(customer)) || customer.isRemoved(),
                    "she leaves after paying");
            check(com.obnerel.money.api.MoneyAPI.balance(level.getServer(), sign.account()) > before,
                    "the takings are in the owner's account");
            check(com.obnerel.tcgpacks.store.Customer.cart(level, customer).isEmpty(), "nothing left in the cart");
            check(sign.reputation().value() > 1.0, "a sale raises the reputation");
            check(stockKey == null || DistributorStock.sold(level.getServer(), stockKey) == soldBefore,
                    "a customer's purchase leaves the distributor's stock alone");
            // Runs only once every check has passed, so the customer does not outlive the passing
            // test.
            customer.discard();
        });
    }

    // ---------- broken register ----------

    /** If the register disappears from the store while the customer stands in line, the goods go back onto the shelf. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void goodsGoBackWhenTheRegisterGoes(GameTestHelper helper) {
        buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShelfBlockEntity shelf = shelf(helper, SHELF);
        shelf.insert(packs(4, 5));

        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(SIGN);
        // A price of 1 lies under the market price, so she takes goods to the queue.
        sign.setPrice(product(), 1);
        sign.toggle(owner);

        CitizenEntity customer = com.obnerel.tcgpacks.store.Customer.spawn(
                level, helper.absolutePos(OUTSIDE), helper.absolutePos(SIGN));
        check(customer != null, "customer role missing");

        // Wait till she is in line with her goods, then take the register out.
        boolean[] removed = {false};
        helper.succeedWhen(() -> {
            if (!removed[0]) {
                check("queue".equals(com.obnerel.tcgpacks.store.Customer.state(customer))
                        && !com.obnerel.tcgpacks.store.Customer.cart(level, customer).isEmpty(),
                        "waiting for the customer to queue");
                check(shelf.count() < 5, "she took something");
                // Runs once, when she is queued with goods. The checks below are then polled each
                // tick until all five are back.
                helper.setBlock(REGISTER, Blocks.AIR.defaultBlockState());
                removed[0] = true;
            }
            check(shelf.count() == 5, "all five back on the shelf, now " + shelf.count());
            check(com.obnerel.tcgpacks.store.Customer.cart(level, customer).isEmpty(), "cart empty");
            check("leave".equals(com.obnerel.tcgpacks.store.Customer.state(customer)), "she leaves");
            customer.discard();
        });
    }
}
