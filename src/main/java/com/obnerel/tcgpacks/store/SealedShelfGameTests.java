/*
 * Game tests that run the sealed shelf as a real block in a test level: placing it, breaking it,
 * what it accepts, its menu, saving and loading, and customers buying from it. Goods are built
 * from seeded random sources, so pieces of one kind can still differ and must come back exactly as
 * they went in. The helpers drops, count, sameGoods and everything gather goods from the world,
 * the shelf and the player so tests can compare them before and after. The store tests call
 * storeWithShelf to build StoreGameTests' layout with the sealed shelf in place of its shelf. The
 * customer tests then poll through succeedWhen until the customer reaches the register, pays or
 * gives the goods back. check, statically imported from StoreGameTests, is the assertion every
 * test uses.
 */
package com.obnerel.tcgpacks.store;

import static com.obnerel.tcgpacks.store.StoreGameTests.check;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The sealed shelf, tested on the real block: how it stands, breaks and drops,
 * what it stocks, and what a customer buys from it. The customer parts reuse
 * the store layout of {@link StoreGameTests}.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SealedShelfGameTests {
    /**
     * The class only holds static tests and helpers, so it is never instantiated.
     */
    private SealedShelfGameTests() {}

    /**
     * A booster box of StoreGameTests' set in the unlimited variant. The seed goes into
     * RandomSource.create, so the random source that builds the stack is deterministic for a given
     * seed, and different seeds give the tests separate pieces to tell apart.
     */
    private static ItemStack display(long seed) {
        return BoosterBoxItem.stack(StoreGameTests.set(), Variant.UNLIMITED, RandomSource.create(seed));
    }

    /**
     * The Product key for these displays. It is what the tests compare with shelf.product(i) and
     * pass to count, takeOne and setPrice.
     */
    private static Product displayKind() {
        return Product.display(StoreGameTests.set().id(), Variant.UNLIMITED);
    }

    /**
     * A booster pack of the same set, built from a seeded random source like display.
     */
    private static ItemStack pack(long seed) {
        return BoosterPackItem.stack(StoreGameTests.set(), RandomSource.create(seed));
    }

    private static ItemStack product(String id, long seed) {
        // The check fails the test with "<id> loaded" when CardSets has no product under that id,
        // before a stack would be built from null.
        SealedProduct p = CardSets.product(id);
        StoreGameTests.check(p != null, id + " loaded");
        return SealedProductItem.stack(p, RandomSource.create(seed));
    }

    /** Places the shelf with its root at the relative position and returns its block entity. */
    public static SealedShelfBlockEntity place(GameTestHelper helper, BlockPos root, Direction facing) {
        // The root state (column 0, row 0) is set through the helper in relative coordinates.
        // placeParts then works on the level directly and needs the absolute position to fill in
        // the other five parts.
        SealedShelfBlock block = ModBlocks.SEALED_SHELF.get();
        helper.setBlock(root, block.part(facing, 0, 0));
        block.placeParts(helper.getLevel(), helper.absolutePos(root), facing);
        // Only the root part carries the block entity, so it is looked up at the root and not at
        // any other part.
        SealedShelfBlockEntity shelf = (SealedShelfBlockEntity) helper.getBlockEntity(root);
        StoreGameTests.check(shelf != null, "no sealed shelf block entity");
        return shelf;
    }

    /** Places the shelf item from the player's hand at a relative position, clicking the top of the block below. */
    private static void placeFromHand(GameTestHelper helper, Player player, BlockPos at) {
        // A fresh shelf item goes into the main hand each time, so the hand holds exactly one
        // shelf whatever was there before.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.SEALED_SHELF_ITEM.get()));
        BlockPos below = helper.absolutePos(at.below());
        // The hit point is the centre of the block below raised by 0.5, which is its top face,
        // with face UP. Placement therefore goes into the position above, which is at itself.
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0), Direction.UP, below, false)));
    }

    /** Collects and removes the item entities lying around a relative position. */
    static List<ItemStack> drops(GameTestHelper helper, BlockPos around) {
        // AABB(abs).inflate(4) reaches 4 blocks out on every side, a 9×9×9 cube that covers all
        // six parts of a shelf rooted here.
        BlockPos abs = helper.absolutePos(around);
        List<ItemStack> out = new ArrayList<>();
        for (ItemEntity e : helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(4))) {
            // Each stack is copied before its entity is discarded. The caller keeps the goods, and
            // a later call does not count the same drop twice.
            out.add(e.getItem().copy());
            e.discard();
        }
        return out;
    }

    static int count(List<ItemStack> stacks, Item item) {
        int n = 0;
        // Counts are summed over every pile of the item, whatever its components, so two piles of
        // 2 give 4.
        for (ItemStack s : stacks) if (s.is(item)) n += s.getCount();
        return n;
    }

    /** Pools two goods lists and compares them as sets of piles, seeds included. */
    static boolean sameGoods(Iterable<ItemStack> a, Iterable<ItemStack> b) {
        // Both lists are compared as pools of items. Only b is copied and drained, so neither
        // argument is changed, and empty stacks on either side are ignored.
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : b) if (!s.isEmpty()) left.add(s.copy());
        for (ItemStack s : a) {
            // An empty stack needs nothing, so empty inventory slots in a never make the
            // comparison fail.
            int need = s.isEmpty() ? 0 : s.getCount();
            for (int i = 0; i < left.size() && need > 0; i++) {
                ItemStack o = left.get(i);
                // A match needs the same item and the same components, so a piece with another
                // seed never drains a pile with a different one.
                if (ItemStack.isSameItemSameComponents(o, s)) {
                    // One pile of a may be drained from several piles of b. For example, a = [16
                    // decks] against b = [10, 6] takes 10, then 6, and need reaches 0.
                    int take = Math.min(need, o.getCount());
                    o.shrink(take);
                    need -= take;
                }
            }
            // Something in a had no counterpart left in b.
            if (need > 0) return false;
            // Drained piles are dropped so later passes skip them, and the final isEmpty only sees
            // real leftovers.
            left.removeIf(ItemStack::isEmpty);
        }
        // Leftovers mean b held goods that a lacks, so the comparison must hold in both directions
        // to succeed.
        return left.isEmpty();
    }

    /** Everything on the table: the shelf, the player inventory, and the cursor. */
    private static List<ItemStack> everything(SealedShelfBlockEntity shelf, Player player,
                                              ItemStack carried) {
        List<ItemStack> all = new ArrayList<>();
        // The shelf has compartments 0 to 5, and items(i) lists the piles of one compartment.
        for (int i = 0; i < 6; i++) all.addAll(shelf.items(i));
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Every slot is added, empty ones too. sameGoods ignores them, so moving a pile
            // between slots does not count as a change.
            all.add(player.getInventory().getItem(i));
        }
        // The cursor stack of the menu is included because a PICKUP click leaves goods there
        // between clicks.
        all.add(carried);
        return all;
    }

    /** Placed from the hand, it faces the player; without room, nothing is placed. */
    @GameTest(template = "gametest_platform")
    public static void placingChecksTheRoom(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A yaw of 0 turns the player toward the south, so a shelf that faces the player must face
        // north.
        player.setYRot(0);
        BlockPos root = new BlockPos(8, 2, 6);
        placeFromHand(helper, player, root);

        BlockState state = helper.getBlockState(root);
        check(state.is(ModBlocks.SEALED_SHELF.get()) && SealedShelfBlock.isRoot(state), "the root stands: " + state);
        Direction facing = state.getValue(SealedShelfBlock.FACING);
        check(facing == Direction.NORTH, "faces the player: " + facing);
        // Two columns by three rows. Each of the six parts must carry its own column, row and
        // facing, and root() from any part must lead back to the root's absolute position.
        for (int c = 0; c < 2; c++) {
            for (int r = 0; r < 3; r++) {
                BlockPos p = SealedShelfBlock.partPos(root, facing, c, r);
                BlockState s = helper.getBlockState(p);
                check(s.is(ModBlocks.SEALED_SHELF.get())
                        && s.getValue(SealedShelfBlock.COLUMN) == c
                        && s.getValue(SealedShelfBlock.ROW) == r
                        && s.getValue(SealedShelfBlock.FACING) == facing,
                        "part " + c + "/" + r + " at " + p + ": " + s);
                // This holds in both directions: the root has a block entity, and none of the
                // other five parts has one.
                check((c == 0 && r == 0) == (helper.getLevel().getBlockEntity(helper.absolutePos(p)) != null),
                        "only the root has the block entity");
                check(SealedShelfBlock.root(helper.absolutePos(p), s).equals(helper.absolutePos(root)),
                        "every part finds the root");
            }
        }
        // Facing north, column 1 lies one block west of the root.
        check(root.west().equals(SealedShelfBlock.partPos(root, facing, 1, 0)),
                "column 1 is to the west when facing north");
        SealedShelfBlockEntity shelf = (SealedShelfBlockEntity) helper.getBlockEntity(root);
        // Placing from the hand records the placer as owner. The tests that place the shelf
        // through place() set an owner themselves when they need one.
        check(player.getUUID().equals(shelf.owner()), "the placer owns it");
        check(player.getMainHandItem().isEmpty(), "the item is used up");

        // No room: one solid block will do.
        BlockPos other = new BlockPos(8, 2, 9);
        // The stone sits where column 1, row 2 of a north-facing shelf at other would go, the far
        // top corner. One blocked part position is enough for placement to be refused.
        helper.setBlock(SealedShelfBlock.partPos(other, Direction.NORTH, 1, 2), Blocks.STONE);
        placeFromHand(helper, player, other);
        check(helper.getBlockState(other).isAir(), "no room: nothing placed");
        check(player.getMainHandItem().is(ModBlocks.SEALED_SHELF_ITEM.get()), "and the item stays in the hand");
        helper.succeed();
    }

    /** Breaking any one of the six parts takes the whole shelf down and drops its goods. */
    @GameTest(template = "gametest_platform")
    public static void breakingAnyPartTakesAllDown(GameTestHelper helper) {
        BlockPos root = new BlockPos(8, 2, 6);
        SealedShelfBlockEntity shelf = place(helper, root, Direction.NORTH);
        // Four different pieces: two displays with different seeds, a theme deck and a pack. Each
        // insert must take exactly one.
        List<ItemStack> goods = List.of(display(1), display(2),
                product("base1_theme_brushfire", 3), pack(4));
        for (ItemStack g : goods) check(shelf.insert(g.copy()) == 1, "goes in: " + g);

        // The part broken is column 1, row 2, the one farthest from the root. Passing true asks
        // for drops.
        helper.getLevel().destroyBlock(
                helper.absolutePos(SealedShelfBlock.partPos(root, Direction.NORTH, 1, 2)), true);
        for (int c = 0; c < 2; c++) {
            for (int r = 0; r < 3; r++) {
                check(helper.getBlockState(SealedShelfBlock.partPos(root, Direction.NORTH, c, r)).isAir(),
                        "part " + c + "/" + r + " is gone");
            }
        }
        List<ItemStack> drops = drops(helper, root);
        // Exactly one shelf item drops for the whole six-block shelf, not one per part.
        check(count(drops, ModBlocks.SEALED_SHELF_ITEM.get()) == 1, "exactly one shelf item: " + drops);
        // The goods drop as they went in: seeds included, nothing else.
        List<ItemStack> without = new ArrayList<>(drops);
        // The shelf item is set aside so only the goods are compared with what went in, seeds
        // included.
        without.removeIf(s -> s.is(ModBlocks.SEALED_SHELF_ITEM.get()));
        check(sameGoods(without, goods), "every piece dropped as it was: " + without);
        helper.succeed();
    }

    /** Creative takes it for free, and an explosion never leaves half shelves standing. */
    @GameTest(template = "gametest_platform")
    public static void creativeAndExplosionDropNoExtraShelf(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos root = new BlockPos(8, 2, 6);
        SealedShelfBlockEntity shelf = place(helper, root, Direction.NORTH);
        // One display is stocked so the creative break still has goods to drop.
        shelf.insert(display(5));

        // A server-side fake player breaks the block through its game mode. Unlike
        // level.destroyBlock, this path runs the player's own breaking and respects creative.
        ServerPlayer creative = net.neoforged.neoforge.common.util.FakePlayerFactory
                .getMinecraft(level);
        creative.setGameMode(GameType.CREATIVE);
        creative.gameMode.destroyBlock(
                helper.absolutePos(SealedShelfBlock.partPos(root, Direction.NORTH, 1, 1)));
        // The fake player is put back into survival right after the break, since buys also gets
        // its cashier from getMinecraft.
        creative.setGameMode(GameType.SURVIVAL);
        // Breaking the middle part of column 1 still removes the root.
        check(helper.getBlockState(root).isAir(), "all gone in creative");
        List<ItemStack> drops = drops(helper, root);
        check(count(drops, ModBlocks.SEALED_SHELF_ITEM.get()) == 0,
                "no shelf item in creative: " + drops);
        // In creative the goods drop anyway, only the shelf item is withheld.
        check(count(drops, ModItems.BOOSTER_BOX.get()) == 1, "the display drops: " + drops);

        // A new, empty shelf at the same root. The earlier drops() call already cleared the
        // creative drops, so the count below sees only what the explosion leaves.
        place(helper, root, Direction.NORTH);
        BlockPos abs = helper.absolutePos(root);
        // The blast is centred on the root's x, 1.5 above its base and half a block north, in
        // front of the face, with power 5 and TNT block interaction.
        level.explode(null, abs.getX(), abs.getY() + 1.5, abs.getZ() - 0.5, 5,
                Level.ExplosionInteraction.TNT);
        // The check passes if no shelf remains at the root, or if the top part of column 1 also
        // still stands. A root left standing without that far corner fails it.
        check(helper.getBlockState(root).isAir()
                        || !helper.getBlockState(root).is(ModBlocks.SEALED_SHELF.get())
                        || helper.getBlockState(SealedShelfBlock.partPos(root, Direction.NORTH, 1, 2))
                        .is(ModBlocks.SEALED_SHELF.get()),
                "never half a shelf");
        check(count(drops(helper, root), ModBlocks.SEALED_SHELF_ITEM.get()) <= 1,
                "at most one shelf item from an explosion");
        helper.succeed();
    }

    /**
     * Whole sealed goods only, the seed intact, one kind per compartment, and
     * compartment capacities by the size of the goods.
     */
    @GameTest(template = "gametest_platform")
    public static void takesSealedGoodsWithTheirSeeds(GameTestHelper helper) {
        // place() sets no owner. This test only uses insert, accepts and takeOne, which do not
        // involve one.
        SealedShelfBlockEntity shelf = place(helper, new BlockPos(8, 2, 6), Direction.NORTH);
        check(StoreGameTests.set().box() != null, "the first set has displays");

        List<ItemStack> five = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ItemStack d = display(100 + i);
            five.add(d.copy());
            // insert returns how many it took and shrinks the given stack, so d is empty after a
            // piece goes in.
            check(shelf.insert(d) == 1 && d.isEmpty(), "display " + i + " goes in");
        }
        // A display compartment holds 4, so displays 0 to 3 fill compartment 0 and display 4 (seed
        // 104) opens compartment 1.
        check(shelf.count(0) == 4 && shelf.count(1) == 1, "four in the first compartment, the fifth next door");
        // count(kind) sums over all compartments: 4 + 1 = 5.
        check(displayKind().equals(shelf.product(0)) && shelf.count(displayKind()) == 5,
                "a display is a kind of its own");

        // BoosterBoxItem.isOpened marks this stack as opened. The checks below require both
        // accepts and insert to turn it away, with 0 taken.
        ItemStack opened = BoosterBoxItem.stack(StoreGameTests.set().id(), Variant.UNLIMITED,
                7, List.of(1L, 2L, 3L));
        check(BoosterBoxItem.isOpened(opened) && !shelf.accepts(opened) && shelf.insert(opened) == 0,
                "no opened display");
        check(!shelf.accepts(CardItem.stack(StoreGameTests.set().cards().get(0))), "no cards");
        check(!shelf.accepts(new ItemStack(Blocks.STONE)), "no stone");

        // Kinds never share a compartment; what does not fit goes on to the next free one.
        ItemStack decks = product("base1_theme_brushfire", 8);
        // With compartments 0 and 1 holding displays, 20 theme decks go 16 into compartment 2 and
        // the other 4 into compartment 3. This is because a compartment of theme decks holds 16
        // and never takes another kind.
        decks.setCount(20);
        int in = shelf.insert(decks);
        check(in == 20 && shelf.count(2) == 16 && shelf.count(3) == 4,
                "a theme deck is small: 16 in one compartment, the other 4 in the next free one, "
                        + in + " went in");
        ItemStack packs = pack(9);
        // 40 packs with a capacity of 32 fill compartment 4 with 32 and put 8 in compartment 5, so
        // all six compartments are in use.
        packs.setCount(40);
        shelf.insert(packs);
        check(shelf.count(Product.of(pack(9))) == 40, "boosters: 32 and 8 in two compartments");
        check(shelf.products().size() == 3, "three kinds: " + shelf.products());
        // Capacities by size as asserted here: 4 for a display, 8 for an ETB, 16 for a theme deck
        // and 32 for a pack.
        check(SealedShelfBlockEntity.capacity(displayKind()) == 4
                        && SealedShelfBlockEntity.capacity(Product.of(pack(1))) == 32,
                "capacities by size");
        SealedProduct big = null;
        // The first product whose kind is "etb" in CardSets order. If none is loaded, big stays
        // null and the check fails.
        for (SealedProduct p : CardSets.products()) {
            if (p.kind().equals("etb")) {
                big = p;
                break;
            }
        }
        check(big != null && SealedShelfBlockEntity.capacity(Product.of(big)) == 8,
                "an ETB counts as big: 8");

        // A piece comes out exactly as it went in.
        ItemStack out = shelf.takeOne(1);
        // Compartment 1 holds only the fifth display (seed 104), so takeOne(1) must return it.
        // ItemStack.matches compares count and components, the seed included.
        check(ItemStack.matches(out, five.get(4)), "the same display, seed and all: " + out
                + " vs " + five.get(4));
        List<ItemStack> rest = new ArrayList<>();
        // takeOne by kind draws the remaining four displays from compartment 0. Their order is not
        // checked, since sameGoods compares them as a pool.
        for (int i = 0; i < 4; i++) rest.add(shelf.takeOne(displayKind()));
        check(sameGoods(rest, five.subList(0, 4)), "the four others unchanged");
        helper.succeed();
    }

    /** Right-clicking any part stocks the shelf, for the owner only. */
    @GameTest(template = "gametest_platform")
    public static void rightClickStocksIt(GameTestHelper helper) {
        BlockPos root = new BlockPos(8, 2, 6);
        SealedShelfBlockEntity shelf = place(helper, root, Direction.NORTH);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // place() leaves the owner unset, so the mock player is made owner so it may stock the
        // shelf.
        shelf.setOwner(owner.getUUID());

        // The click goes to the top part of column 1, not the root, to show that any part forwards
        // to the root's block entity.
        BlockPos top = helper.absolutePos(SealedShelfBlock.partPos(root, Direction.NORTH, 1, 2));
        BlockState state = helper.getLevel().getBlockState(top);
        ItemStack d = display(11);
        // A display stack is trimmed to one piece. It is the very stack in the hand, so insertion
        // empties it in place.
        d.setCount(1);
        owner.setItemInHand(InteractionHand.MAIN_HAND, d);
        // useItemOn is called on the part's block state directly, with a hit on its north face,
        // the side the shelf faces.
        state.useItemOn(d, helper.getLevel(), owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(top), Direction.NORTH, top, false));
        check(shelf.count() == 1 && d.isEmpty(), "the display went in through the top part");

        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack p = pack(12);
        // The stranger's pack is passed straight to useItemOn without being put in the hand, and
        // it must come back unchanged.
        state.useItemOn(p, helper.getLevel(), stranger, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(top), Direction.NORTH, top, false));
        check(shelf.count() == 1 && !p.isEmpty(), "a stranger cannot stock it");
        helper.succeed();
    }

    /**
     * Random clicks in the shelf menu never create or lose goods, and every
     * compartment keeps to one kind and its capacity.
     */
    @GameTest(template = "gametest_platform")
    public static void randomClicksLoseNothing(GameTestHelper helper) {
        SealedShelfBlockEntity shelf = place(helper, new BlockPos(8, 2, 6), Direction.NORTH);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The inventory gets six displays, ten packs and three theme decks, which the shelf can
        // take. It also gets an opened display and a card, which it must refuse, so clicks can try
        // to move both kinds of goods.
        for (int i = 0; i < 6; i++) player.getInventory().add(display(200 + i));
        for (int i = 0; i < 10; i++) player.getInventory().add(pack(300 + i));
        ItemStack decks = product("base1_theme_brushfire", 400);
        decks.setCount(3);
        player.getInventory().add(decks);
        player.getInventory().add(BoosterBoxItem.stack(StoreGameTests.set().id(), Variant.UNLIMITED,
                7, List.of(1L, 2L)));
        player.getInventory().add(CardItem.stack(StoreGameTests.set().cards().get(0)));
        // The shelf starts with one display, so the menu has stock to move out as well as in.
        shelf.insert(display(500));

        // The menu shares the player's inventory and the shelf, so clicks change both directly.
        // everything reads them back through the same objects.
        SealedShelfMenu menu = new SealedShelfMenu(1, player.getInventory(), shelf);
        List<ItemStack> start = new ArrayList<>();
        // The start snapshot copies every stack, so later clicks cannot change the reference
        // through shared stacks.
        for (ItemStack s : everything(shelf, player, menu.getCarried())) start.add(s.copy());

        // A fixed seed makes the 800 clicks the same on every run, so a failing click number can
        // be replayed.
        RandomSource random = RandomSource.create(42);
        ClickType[] types = {ClickType.PICKUP, ClickType.QUICK_MOVE, ClickType.SWAP};
        for (int n = 0; n < 800; n++) {
            int slot = random.nextInt(menu.slots.size());
            ClickType type = types[random.nextInt(types.length)];
            // For SWAP the button is a hotbar index from 0 to 8. For PICKUP and QUICK_MOVE it is 0
            // or 1, the left or right mouse button.
            int button = type == ClickType.SWAP ? random.nextInt(9) : random.nextInt(2);
            menu.clicked(slot, button, type, player);
            // The total goods, counted with their components, must be the same after every single
            // click, not only at the end.
            check(sameGoods(everything(shelf, player, menu.getCarried()), start),
                    "click " + n + " (" + type + " on " + slot + ") changed the goods");
            for (int i = 0; i < 6; i++) {
                for (ItemStack s : shelf.items(i)) {
                    // Every pile in compartment i must be sealed goods whose kind equals the kind
                    // recorded for that compartment.
                    check(Product.ofGoods(s) != null && Product.ofGoods(s).equals(shelf.product(i)),
                            "only sealed goods of one kind in a compartment, found " + s);
                }
                check(shelf.count(i) <= shelf.capacity(i), "never over the capacity");
            }
        }
        // The shelf starts with one display, so this fails only if the clicks left it empty.
        check(shelf.count() > 0, "some goods ended up in the shelf");
        helper.succeed();
    }

    /**
     * Saving writes an Owner UUID and a list of six compartment tags, one for each compartment
     * even when empty. Loading that tag into a new block entity at the same position must restore
     * the owner, the total and each compartment's goods with their seeds.
     */
    @GameTest(template = "gametest_platform")
    public static void savedAndLoaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        SealedShelfBlockEntity shelf = place(helper, new BlockPos(8, 2, 6), Direction.NORTH);
        UUID owner = UUID.randomUUID();
        shelf.setOwner(owner);
        shelf.insert(display(1));
        shelf.insert(product("base1_theme_brushfire", 2));
        shelf.insert(pack(3));

        // The three goods are of three kinds, so they take three compartments, and three of the
        // six saved entries stay empty.
        CompoundTag saved = shelf.saveCustomOnly(level.registryAccess());
        check(saved.hasUUID("Owner") && saved.getList("Compartments", Tag.TAG_COMPOUND).size()
                == 6, "saved as Owner and six Compartments: "
                + saved.getAllKeys());
        // A new block entity that was never placed in the level, so everything it holds comes only
        // from the saved tag.
        SealedShelfBlockEntity again = new SealedShelfBlockEntity(shelf.getBlockPos(), shelf.getBlockState());
        again.loadCustomOnly(saved, level.registryAccess());
        check(owner.equals(again.owner()) && again.count() == 3, "owner and count");
        for (int i = 0; i < 6; i++) {
            check(sameGoods(again.items(i), shelf.items(i)), "compartment " + i + " the same: "
                    + again.items(i) + " vs " + shelf.items(i));
        }
        helper.succeed();
    }

    /** The standard test store, with the sealed shelf in place of its shelf. */
    private static SealedShelfBlockEntity storeWithShelf(GameTestHelper helper) {
        // buildStore puts an ordinary shelf at SHELF. It is cleared to air first so the sealed
        // shelf's root can take that spot.
        StoreGameTests.buildStore(helper);
        helper.setBlock(StoreGameTests.SHELF, Blocks.AIR);
        // Facing west, column 1 lies north of the root, one block off SHELF.
        return place(helper, StoreGameTests.SHELF, Direction.WEST);
    }

    /** One sealed shelf found, counted by the manager and listed by the price list. */
    @GameTest(template = "gametest_platform")
    public static void scanFindsItAndTheManagerCounts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        SealedShelfBlockEntity shelf = storeWithShelf(helper);
        // Two displays share one compartment, and the theme deck takes another.
        shelf.insert(display(1));
        shelf.insert(display(2));
        shelf.insert(product("base1_theme_brushfire", 3));

        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // The sign needs an owner before toggle, which opens the store. trading() then confirms it
        // opened, and the message carries the scan status if it did not.
        sign.setOwner(owner);
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        BlockPos abs = helper.absolutePos(StoreGameTests.SHELF);
        // The scan reports the shelf by its root's absolute position.
        check(sign.scan().shelves().contains(abs), "the scan finds the shelf");
        // Six blocks make up the shelf, but it must appear in the scan's list exactly once.
        check(sign.scan().shelves().stream().filter(p -> p.equals(abs)).count() == 1L,
                "once, not once a part");
        check(sign.scan().shelfSpot(level, abs) != null, "a place to stand in front");

        // Only the two displays count toward the display kind, and the theme deck is not included.
        check(sign.stock(displayKind()) == 2, "the store counts two displays, "
                + sign.stock(displayKind()));
        // The manager block at MANAGER opens the price list for this sign. Each row pairs a
        // product with its stock.
        StoreManager.Open open = StoreManager.open(level, helper.absolutePos(StoreGameTests.MANAGER), sign);
        boolean row = false;
        for (StoreManager.Row r : open.rows()) {
            row |= r.product().equals(displayKind()) && r.stock() == 2;
        }
        check(row, "the price list has a display line with its stock");

        // A display's market price is the set's box price.
        long box = Market.boxPrice(level, StoreGameTests.set());
        // Market.boxPrice must be positive and equal to what displayKind reports as its market
        // price on the same level.
        check(box > 0 && displayKind().market(level) == box, "a display's market price is the box price");
        check(Product.released(level).contains(displayKind()), "released displays are listed");

        // Displays count toward the assortment.
        check(StoreTraffic.of(level, sign).kinds() >= 2, "displays count as a kind of the assortment");
        helper.succeed();
    }

    /**
     * An old price list loads and saves as before, and a display is a line of
     * its own beside the booster line of the same print.
     */
    @GameTest(template = "gametest_platform")
    public static void priceListKeepsOldLinesAndDisplays(GameTestHelper helper) {
        // The hand-built tag has the old layout: a "Prices" list of Set, Variant and Price. The
        // deck line also names its Product, and the card line carries a Card key.
        CompoundTag old = new CompoundTag();
        ListTag list = new ListTag();
        CompoundTag booster = new CompoundTag();
        booster.putString("Set", "base1");
        booster.putString("Variant", "1st");
        booster.putLong("Price", 500);
        list.add(booster);
        CompoundTag deck = new CompoundTag();
        deck.putString("Set", "base1");
        deck.putString("Variant", "unlimited");
        deck.putLong("Price", 2500);
        deck.putString("Product", "base1_theme_brushfire");
        list.add(deck);
        // A card line, which the list does not keep.
        CompoundTag card = new CompoundTag();
        card.putString("Set", "base1");
        card.putString("Variant", "unlimited");
        card.putLong("Price", 90);
        card.putInt("Card", 4);
        list.add(card);
        old.put("Prices", list);

        StorePrices prices = new StorePrices();
        prices.load(old);
        // The booster line's "1st" variant must load as Variant.FIRST_EDITION, so this key finds
        // its price of 500.
        Product boosterKind = new Product("base1", Variant.FIRST_EDITION);
        // The card line is dropped on load, leaving two lines.
        check(prices.all().size() == 2 && prices.get(boosterKind) == 500, "old lines load as before: "
                + prices.all());
        check(!prices.has(Product.display("base1", Variant.FIRST_EDITION)), "a booster line is no display line");

        ListTag saved = prices.save();
        // CompoundTag.equals compares contents, so the saved booster and deck lines must hold
        // exactly the keys they were loaded from, with no Box key added.
        check(saved.size() == 2 && saved.getCompound(0).equals(booster) && saved.getCompound(1).equals(deck),
                "and save exactly as before (no Box key), without the card line");

        Product box = Product.display("base1", Variant.FIRST_EDITION);
        // After the display line is added at index 2, save must write Box as true, the same "1st"
        // variant and no Product key.
        prices.set(box, 1234567);
        CompoundTag round = new CompoundTag();
        round.put("Prices", prices.save());
        CompoundTag line = round.getList("Prices", Tag.TAG_COMPOUND).getCompound(2);
        check(line.getBoolean("Box") && line.getString("Variant").equals("1st") && !line.contains("Product"),
                "the display line has Box: " + line);
        StorePrices loaded = new StorePrices();
        loaded.load(round);
        // After a reload there are three lines, and the display and booster prices stay apart even
        // though both are base1 first edition.
        check(loaded.get(box) == 1234567 && loaded.get(boosterKind) == 500 && loaded.all().size() == 3,
                "display and booster of the same print are two lines: " + loaded.all());
        check(!box.equals(boosterKind) && box.isDisplay() && !boosterKind.isDisplay(), "different kinds");
        // A product named "x" compares equal whether or not the trailing true is passed, so naming
        // a product overrides the display flag.
        check(new Product("base1", Variant.UNLIMITED, "x", 0, true).equals(
                new Product("base1", Variant.UNLIMITED, "x")), "a product is never a display");
        helper.succeed();
    }

    /** A customer buys whole displays from the shelf at the listed price. */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void customerBuysAWholeDisplay(GameTestHelper helper) {
        SealedShelfBlockEntity shelf = storeWithShelf(helper);
        // Three displays with seeds 40 to 42 fill one display compartment.
        for (int i = 0; i < 3; i++) shelf.insert(display(40 + i));
        long market = Market.boxPrice(helper.getLevel(), StoreGameTests.set());
        check(market > 0, "the display has a price on the calendar's day");
        // The price is a quarter of the box price, but at least 1. For example, a market price of
        // 3 gives 3 / 4 = 0, which becomes 1, so the kind is never listed at zero.
        buys(helper, shelf, displayKind(), Math.max(1, market / 4), 3);
    }

    /** A whole product from the shelf, through the same path as a display. */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void customerBuysAWholeProduct(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        SealedShelfBlockEntity shelf = storeWithShelf(helper);
        // The first product with a market price, bigger kinds first.
        SealedProduct pick = null;
        // Kinds are tried in this order, and the pick == null guard keeps the first match. An ETB
        // with a positive price wins over any bundle, and so on down to theme decks.
        for (String kind : List.of("etb", "booster_bundle", "gift_box", "starter", "theme_deck")) {
            for (SealedProduct p : CardSets.products()) {
                if (pick == null && p.kind().equals(kind) && Market.productPrice(level, p) > 0) pick = p;
            }
        }
        check(pick != null, "some product is out");
        TCGPacks.LOGGER.info("Sealed shelf test: customer buys {} ({})", pick.id(), pick.kind());
        // One stack of three with seed 9. insert must take all three, and buys then expects
        // stocked = 3.
        ItemStack goods = SealedProductItem.stack(pick, RandomSource.create(9));
        goods.setCount(3);
        check(shelf.insert(goods) == 3, "three on the shelf");
        // The same quarter-of-market price with a floor of 1 as for displays.
        buys(helper, shelf, Product.of(pick), Math.max(1, Market.productPrice(level, pick) / 4), 3);
    }

    /**
     * Opens the store with the kind at the given price, sends a customer in and
     * checks the bill, the shelf and the account after she pays.
     */
    private static void buys(GameTestHelper helper, SealedShelfBlockEntity shelf, Product kind,
                             long price, int stocked) {
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        // The price is set before the store opens, so the kind is listed when the customer
        // arrives.
        sign.setPrice(kind, price);
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());
        // The customer starts OUTSIDE with the sign's position and the RICH shopper kind. Null
        // means the spawn failed, and the check reports it.
        CitizenEntity customer = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN), Shopper.Kind.RICH);
        check(customer != null, "customer role missing");

        // The cashier is the level's fake player, passed to register.serve when she pays.
        ServerPlayer cashier = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        // The balance of the sign's account before the sale. The final check expects exactly the
        // bill total on top of it.
        long before = MoneyAPI.balance(level.getServer(), sign.account());
        // This is a one-element array so the lambda can write to it. -1 means she has not paid yet
        // and keeps the first phase running on each tick.
        long[] total = {-1};
        // succeedWhen runs the lambda on every tick until it completes without an assertion
        // exception. Throwing GameTestAssertException below means "not yet".
        helper.succeedWhen(() -> {
            RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
            if (total[0] < 0) {
                // She must be in the "queue" state and ready to pay at this register before the
                // bill is read.
                if (!"queue".equals(Customer.state(customer)) || !Customer.readyToPay(level, customer, register)) {
                    throw new net.minecraft.gametest.framework.GameTestAssertException("waiting for the customer at the register, state "
                            + Customer.state(customer) + " at " + customer.blockPosition());
                }
                Checkout.Bill bill = Checkout.bill(level, customer);
                int n = bill.items().size();
                check(n >= 1, "she took something");
                for (Customer.CartItem item : bill.items()) {
                    // Every cart line must be a single whole piece of the listed kind.
                    check(kind.equals(Product.ofGoods(item.stack())) && item.stack().getCount() == 1,
                            "a whole piece of the kind: " + item.stack());
                }
                // The bill is n × price. For example, two displays at 250 must total 500.
                check(bill.total() == (long) n * price, "the list price for each, "
                        + bill.total() + " != " + n + " x " + price);
                // Goods leave the shelf when she takes them, so with 3 stocked and 2 in the cart
                // the shelf holds 1.
                check(shelf.count() == stocked - n, "they left the shelf");

                register.serve(cashier);
                // Storing the total ends the first phase, so later ticks go straight to the checks
                // after payment.
                total[0] = bill.total();
            }
            check("leave".equals(Customer.state(customer)) || customer.isRemoved(),
                    "she leaves after paying");
            check(MoneyAPI.balance(level.getServer(), sign.account()) == before + total[0],
                    "the list price is in the account");
            check(Customer.cart(level, customer).isEmpty(), "nothing left in the cart");
            // The customer is removed once every check after payment has passed, so she does not
            // stay in the level.
            customer.discard();
        });
    }

    /**
     * The register goes away while she queues with a display: the display goes
     * back onto the shelf as it left it, seed and all.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void displayGoesBackWhenTheRegisterGoes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        SealedShelfBlockEntity shelf = storeWithShelf(helper);
        ItemStack d = display(77);
        // A copy is kept because insert empties d. This copy is what the display must match when
        // it comes back.
        ItemStack original = d.copy();
        shelf.insert(d);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        sign.setPrice(displayKind(), Math.max(1, Market.boxPrice(level, StoreGameTests.set()) / 4));
        sign.toggle(owner);

        // This is an array so the lambda can put a new customer in place of one who leaves. No
        // shopper kind is given here, unlike in buys.
        CitizenEntity[] customer = {Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN))};
        check(customer[0] != null, "customer role missing");
        // gone[0] turns true once the register has been removed, so that step happens only once.
        boolean[] gone = {false};
        helper.succeedWhen(() -> {
            // Remove the register once she queues with the display.
            if (!gone[0]) {
                // A customer who leaves without the display is replaced by a new one.
                if ("leave".equals(Customer.state(customer[0])) && shelf.count() == 1) {
                    // She is leaving while the display is still on the shelf, so she took nothing.
                    // She is discarded and a new customer is spawned in her place, so the test
                    // keeps waiting for one who takes the display.
                    TCGPacks.LOGGER.info("Sealed shelf test: customer left without the display, " +
                            "data {}", Customer.data(customer[0]));
                    customer[0].discard();
                    customer[0] = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                            helper.absolutePos(StoreGameTests.SIGN));
                }
                // Until a customer queues, the lambda throws, and succeedWhen tries again on the
                // next tick.
                if (!"queue".equals(Customer.state(customer[0]))) {
                    throw new net.minecraft.gametest.framework.GameTestAssertException("waiting for her to queue, state "
                            + Customer.state(customer[0]) + ", trading " + sign.trading()
                            + ", data " + Customer.data(customer[0]));
                }
                // While she queues, the shelf holds nothing, so the display must be in her cart.
                check(shelf.count() == 0, "she has the display");
                // The register is replaced with air while she still queues with the display.
                helper.setBlock(StoreGameTests.REGISTER, Blocks.AIR);
                gone[0] = true;
            }
            // After the register is gone, the display must return to compartment 0 and match the
            // saved copy exactly, seed included.
            check(shelf.count() == 1 && ItemStack.matches(shelf.items(0).get(0), original),
                    "the same display is back on the shelf");
            customer[0].discard();
        });
    }
}
