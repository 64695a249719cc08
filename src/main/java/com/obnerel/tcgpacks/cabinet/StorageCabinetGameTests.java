/*
 * Drives a storage cabinet through placement, menu actions, raw slot clicks, hopper and
 * item-handler transfers, breaking, explosion, saving and client sync, and checks after each step
 * that no piece is lost, duplicated or altered. Each test puts the block at CABINET through place;
 * tests that click then call open, which also makes the mock player the owner so the menu counts
 * as valid. Goods come from seeded helpers, so boosters, displays and products carry their own
 * seeds and differ in components. The tally and sameTally helpers compare collections as multisets
 * of item plus components, which is how conservation is judged across inventory, cursor and
 * cabinet.
 */
package com.obnerel.tcgpacks.cabinet;

import com.mojang.serialization.JsonOps;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.ShopSignBlockEntity;
import com.obnerel.tcgpacks.store.Stock;
import com.obnerel.tcgpacks.store.StoreGameTests;
import com.obnerel.tcgpacks.store.StoreRating;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Real clicks, the whole life of a cabinet. What matters: nothing is
 * lost - not in a stack split, not in a shift click, not in a hopper
 * transfer, not when the cabinet is destroyed, not broken, not blown
 * up. Everything that goes in comes out, and every piece is still the
 * piece that went in.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class StorageCabinetGameTests {
    /**
     * Structure loaded by every test here; with template prefixing turned off, this name is used
     * as written rather than prefixed with the class name.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Position relative to the template. helper.setBlock and helper.getBlockEntity take it as is,
     * while direct level calls first convert it with helper.absolutePos.
     */
    private static final BlockPos CABINET = new BlockPos(8, 2, 6);

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private StorageCabinetGameTests() {
    }

    /**
     * A false condition throws GameTestAssertException, which the framework reports as this test's
     * failure with the message. Callers append live counts to the message, so a failure shows the
     * actual numbers.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    // ========================================================================
    // SETUP
    // ========================================================================

    private static StorageCabinetBlockEntity place(GameTestHelper helper) {
        // Placed facing west; the hit results built later also name the west face.
        helper.setBlock(CABINET, ModBlocks.STORAGE_CABINET.get()
                .defaultBlockState().setValue(StorageCabinetBlock.FACING, Direction.WEST));
        // The cast expects the cabinet block to create a StorageCabinetBlockEntity; the null check
        // below fails the test if no block entity was made.
        StorageCabinetBlockEntity cabinet = (StorageCabinetBlockEntity)
                helper.getBlockEntity(CABINET);
        check(cabinet != null, "no storage cabinet block entity");
        return cabinet;
    }

    private static StorageCabinetMenu open(GameTestHelper helper, StorageCabinetBlockEntity cabinet,
                                           Player player) {
        // Stands the player one block above the cabinet's corner and one and a half blocks along
        // z, near the block when stillValid is asked.
        BlockPos at = helper.absolutePos(CABINET);
        player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 1.5);
        // Ownership is what lets stillValid succeed here; onlyTheOwnerManages shows that a
        // non-owner's menu is refused even from the same spot.
        cabinet.setOwner(player.getUUID());
        StorageCabinetMenu menu = new StorageCabinetMenu(1, player.getInventory(), cabinet);
        // Set as the player's open container, as opening a real screen would, so later clicks and
        // actions run against this menu.
        player.containerMenu = menu;
        check(menu.stillValid(player), "the owner next to the cabinet may use it");
        return menu;
    }

    /**
     * Fails the test at once when the card data did not load the set, so the builders below never
     * receive null.
     */
    private static CardSet set(String id) {
        CardSet set = CardSets.get(id);
        check(set != null, "set " + id + " loaded");
        return set;
    }

    /**
     * Seeded booster; the seed sits in the stack's components, so boosters with different seeds
     * never stack together and each needs its own cabinet stack.
     */
    private static ItemStack booster(String set, long seed) {
        return BoosterPackItem.stack(set(set), seed);
    }

    private static ItemStack booster(String set, Variant variant, long seed) {
        return BoosterPackItem.stack(set(set), variant, seed);
    }

    /**
     * Unopened Unlimited display: it passes no pack list, while openedDisplay passes one.
     */
    private static ItemStack display(String set, long seed) {
        return BoosterBoxItem.stack(set, Variant.UNLIMITED, seed, null);
    }

    private static ItemStack openedDisplay(String set, long seed, int packs) {
        List<Long> left = new ArrayList<>();
        // Remaining pack seeds are seed * 31 + i, so seed 301 with 7 packs gives 9331 to 9337; the
        // list travels with the stack and must survive every move unchanged.
        for (int i = 0; i < packs; i++) left.add(seed * 31 + i);
        return BoosterBoxItem.stack(set, Variant.UNLIMITED, seed, left);
    }

    /**
     * First loaded sealed product with boosters, which the tests call etb. Which product it is
     * depends on load order, so the checks never rely on its name.
     */
    private static SealedProduct productWithBoosters() {
        SealedProduct p = CardSets.products().stream()
                .filter(x -> x.boosterCount() > 0).findFirst().orElse(null);
        check(p != null, "a product with boosters");
        return p;
    }

    /**
     * First product without boosters, called deck in the tests; capacityIsTheLimit depends on its
     * stacks holding 16.
     */
    private static SealedProduct productWithoutBoosters() {
        SealedProduct p = CardSets.products().stream()
                .filter(x -> x.boosterCount() == 0).findFirst().orElse(null);
        check(p != null, "a product without boosters");
        return p;
    }

    /**
     * A seeded random source makes the rolled components repeat; the count is set afterwards, so
     * all copies share identical components and stack together.
     */
    private static ItemStack product(SealedProduct p, long seed, int count) {
        ItemStack s = SealedProductItem.stack(p, RandomSource.create(seed));
        s.setCount(count);
        return s;
    }

    /**
     * Three copies of card 4 from base1 as one loose stack, the kind of item the cabinet must
     * refuse.
     */
    private static ItemStack card() {
        CardData c = CardSets.card("base1", 4);
        return CardBoxBlockEntity.cardStack(CardRef.of(c, Variant.UNLIMITED), 3);
    }

    /** Merges equal stacks into one pile per item and components. */
    private static List<ItemStack> tally(List<ItemStack> stacks) {
        // Each non-empty input pile is added to the first output pile with equal item and
        // components, otherwise copied in as a new pile. Example: a seed-1 booster ×1, a seed-1
        // booster ×2 and a seed-2 booster ×1 give two piles, 3 and 1. Empty stacks are skipped, so
        // empty slots and an empty cursor never count. Only the copies in out are changed, and
        // sums may exceed the stack limit because the piles are only counted.
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            boolean merged = false;
            for (ItemStack t : out) {
                if (ItemStack.isSameItemSameComponents(t, s)) {
                    t.setCount(t.getCount() + s.getCount());
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                // Copied at count 1 and then raised to the full count, giving a separate pile
                // whose count can grow past the source's.
                ItemStack copy = s.copyWithCount(1);
                copy.setCount(s.getCount());
                out.add(copy);
            }
        }
        return out;
    }

    /**
     * Equal when both tallies have the same number of piles and every pile of a has a pile in b
     * with the same item, components and count. Piles within one tally never equal each other, so
     * this means both collections hold exactly the same goods.
     */
    private static boolean sameTally(List<ItemStack> a, List<ItemStack> b) {
        List<ItemStack> ta = tally(a), tb = tally(b);
        if (ta.size() != tb.size()) return false;
        for (ItemStack x : ta) {
            boolean found = false;
            for (ItemStack y : tb) {
                if (ItemStack.isSameItemSameComponents(x, y)) {
                    // Within one tally the first matching pile is the only one, so its count
                    // decides and the search stops.
                    found = x.getCount() == y.getCount();
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /** Everything that may be anywhere - inventory, offhand, cursor, cabinet. */
    private static List<ItemStack> everything(Player player, StorageCabinetMenu menu,
                                              StorageCabinetBlockEntity cabinet) {
        // Copies make this a snapshot that later clicks cannot change. Main inventory, offhand,
        // cursor and the cabinet's stacks together are every place the tests move goods.
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : player.getInventory().items) out.add(s.copy());
        for (ItemStack s : player.getInventory().offhand) out.add(s.copy());
        out.add(menu.getCarried().copy());
        out.addAll(cabinet.contents().items());
        return out;
    }

    /**
     * Copies of the main inventory's non-empty stacks only, so size() counts occupied slots;
     * offhand and cursor are left out.
     */
    private static List<ItemStack> inventory(Player player) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : player.getInventory().items) {
            if (!s.isEmpty()) out.add(s.copy());
        }
        return out;
    }

    // ========================================================================
    // IN AND OUT
    // ========================================================================

    @GameTest(template = TEMPLATE)
    public static void storeAndTakeKeepsEveryPiece(GameTestHelper helper) {
        // Fills a cabinet with every kind of sealed goods, takes them out by single piece and by
        // stack, stores them back, and checks that the stacks that come out are the very pieces
        // that went in.
        StorageCabinetBlockEntity cabinet = place(helper);
        SealedProduct etb = productWithBoosters();
        SealedProduct deck = productWithoutBoosters();

        // Everything goes in: five boosters, a first edition, a fresh
        // display, an opened one, two etbs, five theme decks, a renamed
        // booster - and not a single card.
        List<ItemStack> goods = new ArrayList<>();
        // Five base1 boosters with seeds 100 to 104.
        for (int i = 0; i < 5; i++) goods.add(booster("base1", 100 + i));
        goods.add(booster("base1", Variant.FIRST_EDITION, 200));
        goods.add(display("base1", 300));
        goods.add(openedDisplay("base1", 301, 7));
        goods.add(product(etb, 400, 1));
        goods.add(product(etb, 401, 1));
        goods.add(product(deck, 402, 5));
        ItemStack renamed = booster("base2", 500);
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Mein Glueckspack"));
        goods.add(renamed);
        // Snapshot taken before inserting, because insert empties the passed stack.
        List<ItemStack> before = new ArrayList<>();
        for (ItemStack g : goods) before.add(g.copy());

        for (ItemStack g : goods) {
            // The count is read first because insert shrinks g; insert returns how many pieces
            // went in.
            int n = g.getCount();
            check(cabinet.insert(g) == n && g.isEmpty(), "goes in whole: " + g);
        }

        // Every piece is still its own: same seed, same contents, same name.
        check(sameTally(before, cabinet.contents().items()),
                "the cabinet holds exactly the pieces, seeds and names and all");
        // 16 pieces = 5 + 1 + 1 + 1 + 2 + 5 + 1. Seeded boosters and the two etbs each keep their
        // own stack while the five identical decks share one, so 5 + 1 + 1 + 1 + 2 + 1 + 1 = 12
        // stacks.
        check(cabinet.total() == 16 && cabinet.used() == 12,
                "16 pieces in 12 stacks (5 theme decks stack): "
                        + cabinet.total() + " / " + cabinet.used());
        // A kind groups stacks that differ only by seed: a seed-1 booster names the same kind as
        // the five stored ones.
        StorageCabinetContents.Kind boosterKind =
                StorageCabinetContents.Kind.of(booster("base1", 1));
        check(cabinet.count(boosterKind) == 5,
                "the five Unlimited First Tide boosters are one kind: " + cabinet.count(boosterKind));
        // Seven kinds: base1 booster, first edition, display, opened display, both etbs as one
        // kind though in two stacks, decks, and the renamed base2 booster.
        check(cabinet.distinct() == 7, "kinds: booster, 1st booster, display, opened display, "
                + "ETB (both), deck, renamed: " + cabinet.distinct());

        // Raw cards stay out.
        ItemStack cards = card();
        // Each refused insert returns 0 and leaves the offered stack's count as it was.
        check(cabinet.insert(cards) == 0 && cards.getCount() == 3, "no single cards");
        check(cabinet.insert(new ItemStack(Items.STONE, 5)) == 0, "no stone");
        check(cabinet.insert(new ItemStack(ModBlocks.CARD_BOX_ITEM.get())) == 0, "no card box");
        check(cabinet.insert(new ItemStack(ModBlocks.STORAGE_CABINET_ITEM.get())) == 0,
                "no cabinet in the cabinet");

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageCabinetMenu menu = open(helper, cabinet, player);

        // Left click: exactly one piece.
        menu.handle(player, StorageCabinetMenu.Action.TAKE_ONE, boosterKind);
        // Which of the five boosters TAKE_ONE hands out is not fixed, so the check only demands
        // that it exactly matches one of the originals.
        check(cabinet.count(boosterKind) == 4 && inventory(player).size() == 1,
                "a click takes one");
        ItemStack took = inventory(player).get(0);
        check(took.getCount() == 1 && before.stream().anyMatch(
                b -> ItemStack.isSameItemSameComponents(b, took)),
                "it is one of the boosters that went in, same seed: "
                        + took.getComponentsPatch());

        // Shift click: the other four, each on its own.
        menu.handle(player, StorageCabinetMenu.Action.TAKE_STACK, boosterKind);
        // The boosters have distinct seeds, so the four from TAKE_STACK take four separate slots,
        // five occupied slots in all.
        check(cabinet.count(boosterKind) == 0 && inventory(player).size() == 5,
                "Shift takes the other four, each on its own");

        // The theme deck comes as one stack.
        StorageCabinetContents.Kind deckKind =
                StorageCabinetContents.Kind.of(product(deck, 0, 1));
        // A seed-0 deck names the same kind as the stored seed-402 decks.
        menu.handle(player, StorageCabinetMenu.Action.TAKE_STACK, deckKind);
        // The five decks are identical and arrive in one slot, making six occupied slots.
        check(cabinet.count(deckKind) == 0 && inventory(player).size() == 6,
                "the five theme decks come as one stack");

        // An opened display comes out still open, with its packs.
        menu.handle(player, StorageCabinetMenu.Action.TAKE_STACK,
                StorageCabinetContents.Kind.of(openedDisplay("base1", 1, 7)));
        // The kind is built with the same set and pack count as the stored opened display.
        // before.get(7) is that display, sitting after five boosters, the first edition and the
        // sealed display, and its pack list must come out unchanged.
        check(inventory(player).stream().anyMatch(s -> BoosterBoxItem.isOpened(s)
                        && s.get(ModComponents.BOX_PACKS.get())
                                .equals(before.get(7).get(ModComponents.BOX_PACKS.get()))),
                "the opened display comes out with the same packs");

        // Store all puts it all back.
        menu.handle(player, StorageCabinetMenu.Action.STORE_ALL, null);
        // STORE_ALL needs no kind, hence the null argument. Everything taken earlier goes back,
        // and the stored tally must again equal the original sixteen pieces.
        check(inventory(player).isEmpty() && sameTally(before, cabinet.contents().items()),
                "store all puts everything back, unchanged");

        // A full inventory takes nothing - and nothing is lost either.
        for (int i = 0; i < 36; i++) {
            // All 36 main slots get full stone stacks, leaving no room for a booster.
            player.getInventory().items.set(i, new ItemStack(Items.STONE, 64));
        }
        // With no room TAKE_STACK must leave every booster in the cabinet rather than drop or
        // delete one.
        menu.handle(player, StorageCabinetMenu.Action.TAKE_STACK, boosterKind);
        check(cabinet.total() == 16, "a full inventory takes nothing, and nothing is lost");

        // Mixed goods again
        player.getInventory().items.set(0, booster("base1", 900));
        player.getInventory().items.set(9, card());
        menu.handle(player, StorageCabinetMenu.Action.STORE_ALL, null);
        check(cabinet.total() == 17 && player.getInventory().items.get(0).isEmpty(),
                "store all takes the booster");
        check(player.getInventory().items.get(9).getCount() == 3
                && player.getInventory().items.get(1).is(Items.STONE),
                "and leaves the cards and the stone");

        // Shift click in the menu stores that stack as well.
        player.getInventory().items.set(10, product(etb, 901, 1));
        // The check below expects menu slot 1 to be inventory slot 10, where the etb was put;
        // quick-moving it stores it, 17 to 18.
        menu.quickMoveStack(player, 1);
        check(player.getInventory().items.get(10).isEmpty() && cabinet.total() == 18,
                "Shift-click in the inventory stores");

        // Goods on the cursor in the cabinet.
        menu.setCarried(display("base1", 902));
        // A display on the cursor goes in through INSERT_CARRIED, leaving the cursor empty and the
        // total at 19.
        menu.handle(player, StorageCabinetMenu.Action.INSERT_CARRIED, null);
        check(menu.getCarried().isEmpty() && cabinet.total() == 19,
                "goods on the cursor go in");

        helper.succeed();
    }

    // ========================================================================
    // THE BLOCK ITSELF
    // ========================================================================

    @GameTest(template = TEMPLATE)
    public static void rightClickWithGoodsStores(GameTestHelper helper) {
        // Checks right-click storage through the block state rather than through the menu.
        StorageCabinetBlockEntity cabinet = place(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Called only to make the player the owner and stand them near; the returned menu is not
        // used.
        open(helper, cabinet, player);
        BlockPos at = helper.absolutePos(CABINET);
        BlockState state = helper.getLevel().getBlockState(at);

        // Right click with goods: in it goes.
        ItemStack goods = display("base1", 77);
        // Copied before the click, because a successful store empties the original.
        ItemStack copy = goods.copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, goods);
        // Hits the block centre on the west face, the side the cabinet was placed facing.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.WEST, at, false);
        // The stack passed is the one in the main hand, so emptying it empties the hand as well.
        state.useItemOn(goods, helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
        // ItemStack.matches compares count and components, so the stored display must be the very
        // seed-77 stack that went in.
        check(goods.isEmpty() && cabinet.total() == 1
                && ItemStack.matches(cabinet.contents().items().get(0), copy),
                "the display went in unchanged");

        // A card stays in the hand.
        ItemStack cards = card();
        // Cards are refused: their stack keeps all three and the cabinet stays at one piece.
        state.useItemOn(cards, helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
        check(cards.getCount() == 3 && cabinet.total() == 1, "a card stays in the hand");

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void creativeTakesOnlyWhatFits(GameTestHelper helper) {
        StorageCabinetBlockEntity cabinet = place(helper);
        // Ten base1 boosters with seeds 10 to 19, one stack each.
        for (int i = 0; i < 10; i++) cabinet.insert(booster("base1", 10 + i));
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        StorageCabinetMenu menu = open(helper, cabinet, player);

        // An inventory filled to the brim: in creative too, the goods must
        // fit into it - only the two gaps get filled, the other eight
        // boosters stay in the cabinet.
        for (int i = 0; i < 36; i++) {
            // Every main slot is filled with full stone stacks before two are cleared.
            player.getInventory().items.set(i, new ItemStack(Items.STONE, 64));
        }
        // Two gaps, slots 3 and 20. Each booster needs its own slot because the seeds differ, so
        // exactly two leave and 10 - 2 = 8 remain.
        player.getInventory().items.set(3, ItemStack.EMPTY);
        player.getInventory().items.set(20, ItemStack.EMPTY);
        menu.handle(player, StorageCabinetMenu.Action.TAKE_STACK,
                StorageCabinetContents.Kind.of(booster("base1", 0)));
        check(cabinet.total() == 8, "only the two that fit: " + cabinet.total());

        helper.succeed();
    }

    // ========================================================================
    // NOTHING IS LOST
    // ========================================================================

    /**
     * Hundreds of random clicks - take, store, store all, every kind of
     * baby-finger click - and still not a single piece is lost, created,
     * changed or on top of the wrong pile.
     */
    @GameTest(template = TEMPLATE)
    public static void randomUseNeverLosesGoods(GameTestHelper helper) {
        // Hundreds of random actions and raw clicks, checking conservation and the cabinet's
        // bookkeeping after every single step.
        StorageCabinetBlockEntity cabinet = place(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageCabinetMenu menu = open(helper, cabinet, player);
        SealedProduct etb = productWithBoosters();
        SealedProduct deck = productWithoutBoosters();

        // A bit of everything in the inventory, a bit in the cabinet.
        for (int i = 0; i < 12; i++) {
            // Twelve boosters, every third one (i = 0, 3, 6, 9) from base2; with them a display,
            // an opened display, an etb, nine decks, cards and stone, so clicks also meet goods
            // the cabinet must refuse.
            player.getInventory().add(booster(i % 3 == 0 ? "base2" : "base1", 1000 + i));
        }
        player.getInventory().add(display("base1", 2000));
        player.getInventory().add(openedDisplay("base1", 2001, 4));
        player.getInventory().add(product(etb, 2002, 1));
        player.getInventory().add(product(deck, 2003, 9));
        player.getInventory().add(card());
        player.getInventory().add(new ItemStack(Items.STONE, 20));
        // Twenty base1 boosters inside from the start, seeds 3000 to 3019, so takes find something
        // at once.
        for (int i = 0; i < 20; i++) cabinet.insert(booster("base1", 3000 + i));

        // Kinds to take, built from seed-0 samples. Some may be absent at a given moment, so
        // taking a kind that is not there is exercised too.
        List<StorageCabinetContents.Kind> kinds = List.of(
                StorageCabinetContents.Kind.of(booster("base1", 0)),
                StorageCabinetContents.Kind.of(booster("base2", 0)),
                StorageCabinetContents.Kind.of(display("base1", 0)),
                StorageCabinetContents.Kind.of(openedDisplay("base1", 0, 4)),
                StorageCabinetContents.Kind.of(product(etb, 0, 1)),
                StorageCabinetContents.Kind.of(product(deck, 0, 1)));

        // Reference multiset of every piece anywhere; each step must keep exactly this.
        List<ItemStack> total = everything(player, menu, cabinet);
        // Fixed seed 7 makes the 600 actions repeat on every run, so a failing step number always
        // points to the same action.
        RandomSource random = RandomSource.create(7L);
        for (int n = 0; n < 600; n++) {
            // 0 take one, 1 take stack, 2 store all, 3 insert carried, 4 pickup click, 5 shift
            // click, 6 hotbar swap.
            int what = random.nextInt(7);
            String did;
            switch (what) {
                case 0, 1 -> {
                    StorageCabinetContents.Kind kind = kinds.get(random.nextInt(kinds.size()));
                    menu.handle(player, what == 0
                            ? StorageCabinetMenu.Action.TAKE_ONE
                            : StorageCabinetMenu.Action.TAKE_STACK, kind);
                    did = "take " + what;
                }
                case 2 -> {
                    menu.handle(player, StorageCabinetMenu.Action.STORE_ALL, null);
                    did = "store all";
                }
                case 3 -> {
                    menu.handle(player, StorageCabinetMenu.Action.INSERT_CARRIED, null);
                    did = "insert carried";
                }
                default -> {
                    ClickType type = what == 4 ? ClickType.PICKUP
                            : what == 5 ? ClickType.QUICK_MOVE : ClickType.SWAP;
                    // Any menu slot, including the player inventory slots; the button is a hotbar
                    // index 0 to 8 for SWAP and mouse button 0 or 1 otherwise.
                    int slot = random.nextInt(menu.slots.size());
                    menu.clicked(slot, type == ClickType.SWAP ? random.nextInt(9) : random.nextInt(2),
                            type, player);
                    did = type + " on " + slot;
                }
            }
            // Conservation after each step; the message names the step and the action.
            check(sameTally(total, everything(player, menu, cabinet)),
                    "step " + n + " (" + did + ") changed the goods");
            // The block entity's own total must agree with a recount of its contents.
            check(cabinet.total() == cabinet.contents().total(), "the cabinet's own count is right");
            // Every stored stack must still pass the acceptance rule, so no click may slip cards
            // or stone inside.
            for (ItemStack s : cabinet.contents().items()) {
                check(StorageCabinetContents.accepts(s), "only sealed goods inside: " + s);
            }
        }
        helper.succeed();
    }

    // ========================================================================
    // CAPACITY
    // ========================================================================

    @GameTest(template = TEMPLATE)
    public static void capacityIsTheLimit(GameTestHelper helper) {
        StorageCabinetBlockEntity cabinet = place(helper);
        // The capacity counts stacks, not pieces.
        int capacity = StorageCabinetBlockEntity.capacity();
        check(capacity == 216, "default capacity 216 stacks, is " + capacity);

        // A theme deck stacks to sixteen on its own.
        SealedProduct deck = productWithoutBoosters();
        // Ten decks fill one stack.
        check(cabinet.insert(product(deck, 1, 10)) == 10 && cabinet.used() == 1,
                "10 theme decks: one stack");

        // Fill the rest up.
        for (int i = 0; i < capacity - 1; i++) {
            // 215 single boosters, one stack each, bring the used stacks to 1 + 215 = 216.
            check(cabinet.insert(booster("base1", 5000 + i)) == 1, "booster " + i + " fits");
        }
        // Every stack slot is now taken.
        check(cabinet.used() == capacity, "full: " + cabinet.used());

        // A new kind of stack: not in, neither by hand nor by machine.
        ItemStack more = booster("base1", 9999);
        // Refused although its kind is already inside, because a booster with a new seed needs a
        // stack of its own.
        check(cabinet.insert(more) == 0 && more.getCount() == 1, "the 217th stack does not fit");

        // But a kind that still has room goes in fully.
        ItemStack decks = product(deck, 2, 9);
        // Nine decks: the existing stack of 10 fills to 16, so 6 go in and 3 stay behind, all
        // without a new stack.
        check(cabinet.insert(decks) == 6 && decks.getCount() == 3,
                "but 6 more theme decks fill their stack to 16");

        // Over the item handler too (the hopper needs a free stack)
        IItemHandler handler = cabinet.inserter();
        // insertItem returns what it did not take; getting the full stack back means nothing was
        // taken.
        check(ItemStack.matches(handler.insertItem(0, more, false), more),
                "the capability takes nothing either");
        // Taking one base1 booster frees a stack: used drops to 215.
        cabinet.take(StorageCabinetContents.Kind.of(more), 1);
        // A simulated insert must report that the booster fits yet leave used unchanged.
        ItemStack rest = handler.insertItem(0, more.copy(), true);
        check(rest.isEmpty() && cabinet.used() == capacity - 1, "simulated: it would go in, nothing changed");
        // The real insert takes the freed stack, back to 216.
        rest = handler.insertItem(0, more.copy(), false);
        check(rest.isEmpty() && cabinet.used() == capacity, "the capability fills the stack");
        // The handler only accepts: extracting yields nothing and its slot reads empty.
        check(handler.extractItem(0, 64, false).isEmpty()
                && handler.getStackInSlot(0).isEmpty(), "nothing comes out");
        // isItemValid applies the same refusal of loose cards.
        check(!handler.isItemValid(0, card()), "cards are not valid for the capability");

        helper.succeed();
    }

    // ========================================================================
    // HOPPERS
    // ========================================================================

    @GameTest(template = TEMPLATE, timeoutTicks = 300)
    public static void hopperPutsGoodsIn(GameTestHelper helper) {
        StorageCabinetBlockEntity cabinet = place(helper);
        // One booster goes in before the hopper runs, so the expected total is 2.
        cabinet.insert(booster("base1", 1));

        // A hopper above it stores a booster - and a hopper under it puts
        // nothing out, there is no slot for outside.
        BlockPos above = CABINET.above(), below = CABINET.below();
        // Both hoppers face down: the upper one pushes into the cabinet, the lower one pulls from
        // it.
        helper.setBlock(above, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        helper.setBlock(below, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        HopperBlockEntity top = (HopperBlockEntity) helper.getBlockEntity(above);
        ItemStack pack = booster("base2", 42);
        ItemStack packCopy = pack.copy();
        // Slot 0 holds the booster, slot 1 cards that the cabinet must refuse.
        top.setItem(0, pack);
        top.setItem(1, card()); // a card in the same hopper must stay there

        // Looked up through the block capability for the top face, the route a hopper above uses.
        IItemHandler cap = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(CABINET), Direction.UP);
        check(cap != null, "the cabinet has an item handler");

        // succeedWhen reruns the checks every tick until all pass or the 300-tick timeout fails
        // the test.
        helper.succeedWhen(() -> {
            check(cabinet.total() == 2, "the booster from the hopper: " + cabinet.total());
            check(cabinet.contents().items().stream()
                    .anyMatch(s -> ItemStack.matches(s, packCopy)), "unchanged, same seed");
            check(!top.getItem(1).isEmpty(), "the cards stay in the hopper");
            // Fetched inside the check, so each attempt reads the lower hopper as it is then.
            HopperBlockEntity bottom = (HopperBlockEntity) helper.getBlockEntity(below);
            check(bottom.isEmpty(), "the hopper below draws nothing");
        });
    }

    // ========================================================================
    // SAVING AND LOADING
    // ========================================================================

    private static StorageCabinetContents fill(StorageCabinetBlockEntity cabinet) {
        // Six stacks and nine pieces: a base1 booster, a first edition, a base2 display, an opened
        // base1 display with 12 packs, an etb and four decks. The returned contents are the
        // reference for the breaking, saving and sync tests.
        cabinet.insert(booster("base1", 1));
        cabinet.insert(booster("base1", Variant.FIRST_EDITION, 2));
        cabinet.insert(display("base2", 3));
        cabinet.insert(openedDisplay("base1", 4, 12));
        cabinet.insert(product(productWithBoosters(), 5, 1));
        cabinet.insert(product(productWithoutBoosters(), 6, 4));
        return cabinet.contents();
    }

    /** Every item drop near the cabinet - and removes it. */
    private static List<ItemStack> drops(GameTestHelper helper) {
        // Collects and discards item entities within three blocks of the cabinet, so each call
        // sees only the drops made since the last one.
        List<ItemStack> out = new ArrayList<>();
        for (ItemEntity e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(CABINET)).inflate(3.0))) {
            out.add(e.getItem().copy());
            e.discard();
        }
        return out;
    }

    @GameTest(template = TEMPLATE)
    public static void breakingKeepsTheGoods(GameTestHelper helper) {
        // Breaking must yield a single cabinet item carrying all goods, and placing it again must
        // restore them.
        StorageCabinetBlockEntity cabinet = place(helper);
        StorageCabinetContents before = fill(cabinet);

        // destroyBlock with drops enabled, as a survival break would.
        helper.getLevel().destroyBlock(helper.absolutePos(CABINET), true);
        List<ItemStack> drops = drops(helper);
        check(drops.size() == 1 && drops.get(0).is(ModBlocks.STORAGE_CABINET_ITEM.get()) && drops.get(0).getCount() == 1,
                "only the cabinet drops, no loose goods: " + drops);
        ItemStack item = drops.get(0);
        // The contents travel on the item as the storage cabinet component and must equal what was
        // inside.
        check(before.equals(item.get(ModComponents.STORAGE_CABINET.get())), "the item holds every piece");
        check(item.has(DataComponents.FIRE_RESISTANT), "the cabinet item does not burn");

        // The tooltip shows how much is in it
        List<Component> tooltip = new ArrayList<>();
        // The first tooltip line must be a translatable text whose arguments are the piece count
        // as a Long and the kind count as an Integer: 9 pieces (1 + 1 + 1 + 1 + 1 + 4) and 6
        // kinds.
        ModBlocks.STORAGE_CABINET.get().appendHoverText(item, Item.TooltipContext.of(helper.getLevel()),
                tooltip, TooltipFlag.NORMAL);
        check(tooltip.get(0).getContents() instanceof TranslatableContents tc
                        && "tcgpacks.storage_cabinet.contents".equals(tc.getKey())
                        && Long.valueOf(9).equals(tc.getArgs()[0]) && Integer.valueOf(6).equals(tc.getArgs()[1]),
                "the tooltip counts pieces and kinds: " + tooltip.get(0));

        // Placed again, everything is back.
        StorageCabinetBlockEntity again = place(helper);
        // Applying the item's components to a new cabinet at the same spot, as placing the item
        // would.
        again.applyComponentsFromItemStack(item);
        check(before.equals(again.contents()) && again.total() == 9 && again.used() == 6,
                "placed again, all goods are back");

        // Empty: a plain cabinet comes out.
        for (StorageCabinetContents.Entry e : again.entries()) {
            // Repeats take for each kind until a take returns nothing, however many pieces one
            // take moves.
            while (!again.take(e.kind(), 64).isEmpty()) { }
        }
        check(again.isEmpty(), "emptied");
        helper.getLevel().destroyBlock(helper.absolutePos(CABINET), true);
        List<ItemStack> empty = drops(helper);
        // Same item and components as a fresh cabinet item, so it stacks with new ones.
        check(empty.size() == 1 && ItemStack.isSameItemSameComponents(
                empty.get(0), new ItemStack(ModBlocks.STORAGE_CABINET_ITEM.get())),
                "an empty cabinet drops a plain one: " + empty);

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void explosionAndCreativeLoseNothing(GameTestHelper helper) {
        // A blast must leave the cabinet standing, and a creative break must still drop it with
        // its goods.
        StorageCabinetBlockEntity cabinet = place(helper);
        StorageCabinetContents before = fill(cabinet);
        BlockPos at = helper.absolutePos(CABINET);

        // Explosion: the block stays standing and the goods with it.
        helper.getLevel().explode(null, at.getX() + 1.5, at.getY() + 0.5, at.getZ() + 0.5,
                4.0F, Level.ExplosionInteraction.TNT);
        // The explosion above has power 4 and is centred in the block east of the cabinet;
        // afterwards the same block entity, compared by identity, must stand with unchanged
        // contents.
        check(helper.getLevel().getBlockEntity(at) == cabinet
                && before.equals(cabinet.contents()), "the explosion leaves it standing, full");
        // Clears whatever the blast knocked loose, so the creative check counts only the cabinet's
        // own drop.
        drops(helper);

        // Broken in creative mode: the cabinet still drops itself with the goods.
        Player creative = helper.makeMockPlayer(GameType.CREATIVE);
        BlockState state = helper.getLevel().getBlockState(at);
        // Called directly, then removeBlock with drop set to false, which drops nothing itself;
        // the one expected drop must come from playerWillDestroy.
        state.getBlock().playerWillDestroy(helper.getLevel(), at, state, creative);
        helper.getLevel().removeBlock(at, false);
        List<ItemStack> drops = drops(helper);
        check(drops.size() == 1 && before.equals(drops.get(0).get(ModComponents.STORAGE_CABINET.get())),
                "broken in creative, it drops itself with the goods: " + drops);

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void savesAndLoads(GameTestHelper helper) {
        // Block entity save and load, saved list format, codec round trip, and the empty case.
        StorageCabinetBlockEntity cabinet = place(helper);
        StorageCabinetContents before = fill(cabinet);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        cabinet.setOwner(owner.getUUID());

        ServerLevel level = helper.getLevel();
        // Full metadata includes the block entity id that loadStatic needs to choose the type.
        CompoundTag tag = cabinet.saveWithFullMetadata(level.registryAccess());
        check(tag.hasUUID("Owner"), "Owner saved");
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        // fill made six stacks, so the list holds six compounds.
        check(list.size() == 6, "one entry per stack: " + list.size());
        // The stacks themselves, with their components - not re-encoded.
        CompoundTag first = list.getCompound(0);
        // The list keeps insertion order, so entry 0 is the seed-1 booster, saved as a plain item
        // stack compound with id, count and a components map.
        check(first.getString("id").equals("tcgpacks:booster_pack")
                        && first.getInt("count") == 1
                        && first.getCompound("components").getLong("tcgpacks:booster_seed") == 1L,
                "vanilla item stacks with their components: " + first);

        // loadStatic rebuilds a block entity from the saved id and data.
        BlockEntity loaded = BlockEntity.loadStatic(cabinet.getBlockPos(), cabinet.getBlockState(),
                tag, level.registryAccess());
        check(loaded instanceof StorageCabinetBlockEntity, "loads as a storage cabinet");
        StorageCabinetBlockEntity again = (StorageCabinetBlockEntity) loaded;
        // Contents, totals, used stacks and owner must all survive.
        check(before.equals(again.contents()) && again.total() == cabinet.total()
                        && again.used() == cabinet.used() && owner.getUUID().equals(again.owner()),
                "loads the same");

        // The codec round-trips too (client, item components)
        StorageCabinetContents round = StorageCabinetContents.CODEC.parse(
                level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                StorageCabinetContents.CODEC.encodeStart(
                        level.registryAccess().createSerializationContext(JsonOps.INSTANCE), before)
                        .getOrThrow()).getOrThrow();
        // Encoding to JSON and parsing back with registry-aware ops must give equal contents;
        // getOrThrow fails the test on any error.
        check(before.equals(round), "the component codec round-trips");

        // An empty cabinet saves no items at all.
        helper.setBlock(CABINET.east(), ModBlocks.STORAGE_CABINET.get().defaultBlockState());
        // A second cabinet one block east, never filled.
        StorageCabinetBlockEntity fresh = (StorageCabinetBlockEntity)
                helper.getBlockEntity(CABINET.east());
        check(!fresh.saveWithFullMetadata(level.registryAccess()).contains("Items"),
                "an empty cabinet saves no list");

        helper.succeed();
    }

    // ========================================================================
    // SYNC
    // ========================================================================

    private static Map<StorageCabinetContents.Kind, Integer> counts(StorageCabinetBlockEntity cabinet) {
        // Piece count per kind, for comparison with the client mirror.
        Map<StorageCabinetContents.Kind, Integer> out = new HashMap<>();
        for (StorageCabinetContents.Entry e : cabinet.entries()) out.put(e.kind(), e.count());
        return out;
    }

    @GameTest(template = TEMPLATE)
    public static void clientCopyFollowsByDeltas(GameTestHelper helper) {
        // The menu must send the whole list once on opening and afterwards only deltas, and a
        // mirror fed only those payloads must always equal the cabinet.
        StorageCabinetBlockEntity cabinet = place(helper);
        fill(cabinet);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageCabinetMenu menu = open(helper, cabinet, player);
        // Stands in for the client's copy, built only from sync payloads.
        StorageCabinetMirror mirror = new StorageCabinetMirror();

        // Opening: the whole list.
        StorageCabinetPayloads.Sync full = menu.takeSync();
        // First takeSync after opening: a full list of six kinds, capacity 216, six stacks used.
        check(full != null && full.full() && full.entries().size() == 6
                        && full.capacity() == 216 && full.used() == 6, "the whole list on opening");
        mirror.apply(full);
        check(mirror.counts().equals(counts(cabinet)), "the copy is the cabinet");
        // takeSync clears what it sends, so an immediate second call has nothing.
        check(menu.takeSync() == null, "nothing to send while nothing changes");

        // A hopper insert: via the menu only a *count* goes out.
        cabinet.inserter().insertItem(0, booster("base1", 77), false);
        // The insert went through the item handler, not the menu, yet the menu must still report
        // it.
        StorageCabinetPayloads.Sync delta = menu.takeSync();
        // Only the base1 booster kind changes, from 1 to 2, and its new stack makes used 7.
        check(delta != null && !delta.full() && delta.entries().size() == 1
                        && delta.entries().get(0).count() == 2 && delta.used() == 7,
                "a hopper insert sends one count: " + delta);
        mirror.apply(delta);

        // Then: a stream of random actions and inserts - the copy must
        // follow every time, or the management screen lies.
        List<StorageCabinetContents.Kind> kinds = List.of(
                StorageCabinetContents.Kind.of(booster("base1", 0)),
                StorageCabinetContents.Kind.of(display("base2", 0)),
                StorageCabinetContents.Kind.of(booster("base2", 0)));
        // Seed 11 fixes the 300 steps.
        RandomSource random = RandomSource.create(11L);
        for (int n = 0; n < 300; n++) {
            StorageCabinetContents.Kind kind = kinds.get(random.nextInt(kinds.size()));
            if (random.nextBoolean()) {
                // A copy of the kind's sample with a random booster seed, so most inserts start a
                // new stack.
                ItemStack piece = kind.stack().copy();
                piece.set(ModComponents.BOOSTER_SEED.get(), random.nextLong());
                cabinet.insert(piece);
            } else {
                // Otherwise take one or a stack, and on about a quarter of these steps store
                // everything back.
                menu.handle(player, random.nextBoolean()
                        ? StorageCabinetMenu.Action.TAKE_ONE : StorageCabinetMenu.Action.TAKE_STACK, kind);
                if (random.nextInt(4) == 0) {
                    menu.handle(player, StorageCabinetMenu.Action.STORE_ALL, null);
                }
            }
            // A step may change nothing; takeSync then returns null and the mirror must already
            // agree.
            StorageCabinetPayloads.Sync sync = menu.takeSync();
            if (sync != null) {
                // After opening, every payload must be a delta.
                check(!sync.full(), "step " + n + ": only deltas after opening");
                mirror.apply(sync);
            }
            // Counts per kind and used stacks must both match after every step.
            check(mirror.counts().equals(counts(cabinet)) && mirror.used() == cabinet.used(),
                    "step " + n + ": the copy is the cabinet");
        }

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void onlyTheOwnerManages(GameTestHelper helper) {
        // Ownership decides who may manage the cabinet and who may store in it by hand.
        StorageCabinetBlockEntity cabinet = place(helper);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);

        // Without an owner, anyone may manage.
        check(cabinet.mayManage(stranger), "a cabinet without owner is anyone's");
        StorageCabinetMenu menu = open(helper, cabinet, owner);
        // open made the owner player the owner.
        check(cabinet.mayManage(owner) && !cabinet.mayManage(stranger), "only the owner manages it");

        // The stranger's menu closes immediately and takes nothing.
        cabinet.insert(booster("base1", 1));
        // The stranger stands exactly where the owner does, so only ownership can make stillValid
        // fail.
        stranger.setPos(owner.getX(), owner.getY(), owner.getZ());
        StorageCabinetMenu theirs = new StorageCabinetMenu(2, stranger.getInventory(), cabinet);
        check(!theirs.stillValid(stranger), "a stranger's menu closes");
        // Even a direct action through the refused menu must take nothing.
        theirs.handle(stranger, StorageCabinetMenu.Action.TAKE_STACK,
                StorageCabinetContents.Kind.of(booster("base1", 0)));
        check(cabinet.total() == 1 && inventory(stranger).isEmpty(), "and takes nothing");

        // A right click with goods too: the block says no.
        BlockPos at = helper.absolutePos(CABINET);
        ItemStack goods = booster("base1", 2);
        // Right click by the stranger with a booster in hand.
        helper.getLevel().getBlockState(at).useItemOn(goods, helper.getLevel(),
                stranger, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.WEST, at, false));
        check(!goods.isEmpty() && cabinet.total() == 1, "a stranger cannot put goods in by hand");

        // Closes both menus.
        theirs.removed(stranger);
        menu.removed(owner);
        helper.succeed();
    }

    // ========================================================================
    // NOT STORE STOCK
    // ========================================================================

    @GameTest(template = TEMPLATE)
    public static void isNoStoreStock(GameTestHelper helper) {
        StorageCabinetBlockEntity cabinet = place(helper);
        fill(cabinet);
        // Even when full, the cabinet's block entity must not be a Stock.
        check(!(helper.getLevel().getBlockEntity(helper.absolutePos(CABINET)) instanceof Stock),
                "the cabinet is no Stock");
        helper.succeed();
    }

    // ========================================================================
    // FILTERING, SORTING, WORTH
    // ========================================================================

    @GameTest(template = TEMPLATE)
    public static void filtersAndSorting(GameTestHelper helper) {
        // View filtering, sorting and sums over hand-built entries with fixed prices, then real
        // market prices.
        SealedProduct etb = productWithBoosters();
        // A set that is modern, passes critters() and has an Unlimited print, so a booster can be
        // built from it.
        CardSet modernSet = CardSets.all().stream()
                .filter(s -> s.modern() && s.critters() && s.print(Variant.UNLIMITED) != null)
                .findFirst().orElse(null);
        check(modernSet != null, "a modern set with boosters");

        StorageCabinetContents.Kind base = StorageCabinetContents.Kind.of(booster("base1", 0));
        StorageCabinetContents.Kind base1st =
                StorageCabinetContents.Kind.of(booster("base1", Variant.FIRST_EDITION, 0));
        StorageCabinetContents.Kind jungleBox = StorageCabinetContents.Kind.of(display("base2", 0));
        StorageCabinetContents.Kind opened = StorageCabinetContents.Kind.of(openedDisplay("base1", 0, 10));
        StorageCabinetContents.Kind modern =
                StorageCabinetContents.Kind.of(BoosterPackItem.stack(modernSet, 0));
        StorageCabinetContents.Kind product = StorageCabinetContents.Kind.of(product(etb, 0, 1));

        // Built by hand with counts instead of taken from a cabinet; the view functions work on
        // entry lists directly.
        List<StorageCabinetContents.Entry> entries = List.of(
                new StorageCabinetContents.Entry(modern, 30),
                new StorageCabinetContents.Entry(jungleBox, 2),
                new StorageCabinetContents.Entry(base, 12),
                new StorageCabinetContents.Entry(product, 1),
                new StorageCabinetContents.Entry(opened, 1),
                new StorageCabinetContents.Entry(base1st, 3));
        // Unit price per kind; any kind outside the map prices at -1.
        Map<StorageCabinetContents.Kind, Long> price = Map.of(
                base, 500L, base1st, 90_000L, jungleBox, 250_000L, opened, 5_000L, modern, 450L,
                product, 7_000L);
        ToLongFunction<StorageCabinetContents.Kind> prices = k -> price.getOrDefault(k, -1L);

        // Set order: First Tide (1st Edition first), then Wildwood, the modern set last.
        List<StorageCabinetContents.Kind> all = order(entries, StorageCabinetView.Query.ALL, prices);
        // ALL applies no filter and sorts by set.
        check(all.indexOf(base1st) < all.indexOf(base)
                        && all.indexOf(base) < all.indexOf(opened)
                        && all.indexOf(opened) < all.indexOf(jungleBox)
                        && all.indexOf(jungleBox) < all.indexOf(modern),
                "set order: First Tide boosters (1st first), its display, Wildwood's display,"
                        + " the modern set last: " + all);
        // The product lands in its set; in First Tide behind the boosters and displays.
        String etbSet = etb.set().id();
        // The product's position is checked only when the etb's set is base1; otherwise it only
        // has to appear.
        check(all.indexOf(product) >= 0
                        && (!etbSet.equals("base1") || all.indexOf(product) > all.indexOf(opened)),
                "a product sits in its set behind boosters and displays");

        // Search: words, any case.
        List<StorageCabinetContents.Kind> jungle = order(entries, q("wildwood"), prices);
        // Search text matches set names; wildwood finds only the base2 display.
        check(jungle.contains(jungleBox) && !jungle.contains(base)
                && !jungle.contains(base1st) && !jungle.contains(modern),
                "search by set name: " + jungle);
        // Search text matches set ids as well.
        List<StorageCabinetContents.Kind> byId = order(entries, q("base2"), prices);
        check(byId.contains(jungleBox) && !byId.contains(base)
                && !byId.contains(opened), "search by set id: " + byId);
        // The modern set's name in capitals still finds its booster.
        check(order(entries, q(modernSet.name().toUpperCase(Locale.ROOT)), prices)
                .contains(modern), "any case");
        // Two words that match nothing give an empty result.
        check(order(entries, q("zzz nothing"), prices).isEmpty(), "every word must fit");

        // Type
        check(order(entries, typed(StorageCabinetContents.Type.BOOSTER), prices)
                .equals(List.of(base1st, base, modern)), "only boosters");
        // Type filters keep set order: BOOSTER gives first edition, base1, modern; DISPLAY gives
        // the opened base1 display before the base2 one.
        check(order(entries, typed(StorageCabinetContents.Type.DISPLAY), prices)
                .equals(List.of(opened, jungleBox)), "only displays, opened ones too");
        check(order(entries, typed(StorageCabinetContents.Type.PRODUCT), prices)
                .equals(List.of(product)), "only products");

        // Set and print
        check(order(entries, new StorageCabinetView.Query("", null, "base1", null,
                        StorageCabinetView.Sort.SET, false), prices).containsAll(List.of(base1st, base, opened)),
                "set filter");
        // Eras narrow the same way, and only offer eras among the goods.
        check(order(entries, new StorageCabinetView.Query("", null, "era:modern", null,
                        StorageCabinetView.Sort.SET, false), prices).equals(List.of(modern)),
                "era: modern");
        // Third Query field filters by set id or, with an era: prefix, by era; era:classic must
        // not include the modern booster.
        check(!order(entries, new StorageCabinetView.Query("", null, "era:classic", null,
                        StorageCabinetView.Sort.SET, false), prices).contains(modern),
                "era: classic has no modern set");
        // A sports set gets its own era - only when one is among the goods.
        CardSet sportSet = CardSets.all().stream().filter(CardSet::sport).findFirst().orElse(null);
        // Sports checks run only when some loaded set is a sports set.
        if (sportSet != null) {
            StorageCabinetContents.Kind sportPack =
                    StorageCabinetContents.Kind.of(BoosterPackItem.stack(sportSet, 0));
            List<StorageCabinetContents.Entry> withSport = new ArrayList<>(entries);
            withSport.add(new StorageCabinetContents.Entry(sportPack, 4));
            check(order(withSport, new StorageCabinetView.Query("", null, "era:sport", null,
                            StorageCabinetView.Sort.SET, false), prices).equals(List.of(sportPack)),
                    "era: sports");
            check(!order(withSport, new StorageCabinetView.Query("", null, "era:modern", null,
                            StorageCabinetView.Sort.SET, false), prices).contains(sportPack),
                    "era: modern has no sports set");
            // The era list offers era:sport only because the sports booster is among the entries.
            check(StorageCabinetView.sets(withSport).contains("era:sport"), "sports era offered");
        }
        // Fourth Query field filters by print.
        check(order(entries, new StorageCabinetView.Query("", null, null, Variant.FIRST_EDITION,
                        StorageCabinetView.Sort.SET, false), prices).equals(List.of(base1st)),
                "print filter 1st Edition");

        // Sorting by worth, both ways, products and displays included.
        check(order(entries, sorted(StorageCabinetView.Sort.VALUE, true), prices)
                        .equals(List.of(jungleBox, base1st, product, opened, base, modern)),
                "value, highest first");
        // VALUE sorts by unit price, not price times count: 250000, 90000, 7000, 5000, 500, 450.
        // By totals the modern booster (30 × 450 = 13500) would rank third, so these lists pin the
        // per-piece sort.
        check(order(entries, sorted(StorageCabinetView.Sort.VALUE, false), prices)
                        .equals(List.of(modern, base, opened, product, base1st, jungleBox)),
                "value, lowest first");
        // By piece count: 30 modern, 12 booster, 3 1st, 2 box.
        List<StorageCabinetContents.Kind> byCount =
                order(entries, sorted(StorageCabinetView.Sort.COUNT, true), prices);
        // Only the first four are pinned, because the product and the opened display both hold one
        // piece.
        check(byCount.subList(0, 4).equals(List.of(modern, base, base1st, jungleBox)),
                "count, most first: " + byCount);
        // By name: A-Z.
        List<StorageCabinetContents.Kind> byName =
                order(entries, sorted(StorageCabinetView.Sort.NAME, false), prices);
        // Names are checked against their own natural sort, so it holds for whatever names the
        // kinds show.
        List<String> names = byName.stream().map(StorageCabinetView::name).toList();
        check(names.equals(names.stream().sorted().toList()), "name A-Z: " + names);

        // The summary counts, the filter lists.
        StorageCabinetView.Summary sum = StorageCabinetView.summary(entries, prices);
        // 49 pieces = 30 + 2 + 12 + 1 + 1 + 3, six kinds; value = 30×450 + 2×250000 + 12×500 +
        // 7000 + 5000 + 3×90000 = 801500, so here price is multiplied by count.
        check(sum.pieces() == 49 && sum.distinct() == 6 && sum.value() == 801_500L, "sums: " + sum);
        // Only types present are offered, in this fixed order; no slab is among these entries.
        check(StorageCabinetView.types(entries).equals(List.of(StorageCabinetContents.Type.BOOSTER,
                StorageCabinetContents.Type.DISPLAY, StorageCabinetContents.Type.PRODUCT)), "types offered");
        List<String> setOptions = StorageCabinetView.sets(entries);
        // Era options come first, then set ids in release order.
        check(setOptions.get(0).equals("era:classic") && setOptions.get(1).equals("era:modern")
                        && setOptions.indexOf("base1") < setOptions.indexOf("base2")
                        && setOptions.contains(modernSet.id()),
                "eras, then sets in release order: " + setOptions);

        // The real prices come from today's market.
        ServerLevel level = helper.getLevel();
        // Real pricing built from the market's current date.
        ToLongFunction<StorageCabinetContents.Kind> real =
                StorageCabinetView.prices(Market.today(level));
        check(real.applyAsLong(base) == Market.boosterPrice(level, set("base1"), Variant.UNLIMITED)
                        && real.applyAsLong(jungleBox) == Market.boxPrice(level, set("base2"), Variant.UNLIMITED)
                        && real.applyAsLong(product) == Market.productPrice(level, etb),
                "today's market value as everywhere");
        // The opened kind was built with 10 packs; its expected worth is ten booster prices, or -1
        // when the booster price is negative.
        long one = Market.boosterPrice(level, set("base1"), Variant.UNLIMITED);
        check(real.applyAsLong(opened) == (one < 0 ? -1 : one * 10),
                "an opened display is worth its boosters left");

        helper.succeed();
    }

    /**
     * Query fields are search text, type, set or era, print, sort and descending; this one sets
     * only the search.
     */
    private static StorageCabinetView.Query q(String search) {
        return new StorageCabinetView.Query(search, null, null, null, StorageCabinetView.Sort.SET, false);
    }

    /**
     * Query with only a type filter, sorted by set.
     */
    private static StorageCabinetView.Query typed(StorageCabinetContents.Type type) {
        return new StorageCabinetView.Query("", type, null, null, StorageCabinetView.Sort.SET, false);
    }

    /**
     * Query with no filter and the given sort and direction.
     */
    private static StorageCabinetView.Query sorted(StorageCabinetView.Sort sort, boolean descending) {
        return new StorageCabinetView.Query("", null, null, null, sort, descending);
    }

    /**
     * Runs a query through the view and keeps just the kinds, in the order returned.
     */
    private static List<StorageCabinetContents.Kind> order(List<StorageCabinetContents.Entry> entries,
                                      StorageCabinetView.Query query,
                                      ToLongFunction<StorageCabinetContents.Kind> prices) {
        return StorageCabinetView.apply(entries, query, prices).stream()
                .map(StorageCabinetContents.Entry::kind).toList();
    }

    // ========================================================================
    // SLABS IN THE CABINET
    // ========================================================================

    /** A slab from First Tide, all grades equal. */
    private static ItemStack slab(int number, int grade, long cert) {
        // The null check fails the test early if base1 has no card with this number.
        CardData c = CardSets.card("base1", number);
        check(c != null, "First Tide #" + number);
        // The same grade in all five grade fields, the given certificate, grading house pgs and a
        // fixed grading day.
        return GradedCardItem.stack(new Slab(
                CardRef.of(c, Variant.UNLIMITED), grade, grade, grade, grade, grade, false,
                cert, "pgs", LocalDate.of(2005, 1, 1).toEpochDay()));
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 300)
    public static void slabsGoInAndStayStock(GameTestHelper helper) {
        // Slabs are stored, priced, searched, taken, saved and hopper-fed like other goods, each
        // slab its own kind.
        StorageCabinetBlockEntity cabinet = place(helper);
        ItemStack a = slab(4, 18, 1111L);
        ItemStack b = slab(4, 18, 2222L);   // the same card, another certificate
        ItemStack c = slab(10, 14, 3333L);
        // A custom name makes a the only named slab.
        a.set(DataComponents.CUSTOM_NAME, Component.literal("Mein Klaurock"));
        List<ItemStack> before = List.of(a.copy(), b.copy(), c.copy());

        // typeOf classes a graded card as SLAB, unlike the refused raw cards.
        check(StorageCabinetContents.typeOf(a) == StorageCabinetContents.Type.SLAB, "a slab is of type slab");
        // Three slabs must end up as three stacks and three kinds: a and b share card and grade
        // but differ in certificate.
        for (ItemStack s : List.of(a, b, c)) {
            check(cabinet.insert(s) == 1 && s.isEmpty(), "a slab goes in");
        }
        // Raw cards still stay out.
        check(cabinet.insert(card()) == 0, "raw cards still stay out");

        // Each slab is its own stack: same card, different certificate.
        check(sameTally(before, cabinet.contents().items())
                        && cabinet.total() == 3 && cabinet.used() == 3 && cabinet.distinct() == 3,
                "three slabs, each its own kind and stack, exactly as they went in");

        // A booster alongside it - the cabinet keeps its own goods.
        cabinet.insert(booster("base1", 7));
        // The market date drives slab prices in the same way CardValue does.
        LocalDate today = Market.today(helper.getLevel());
        ToLongFunction<StorageCabinetContents.Kind> price = StorageCabinetView.prices(today);
        List<StorageCabinetContents.Entry> entries = cabinet.entries();

        // The filters list the slabs.
        check(StorageCabinetView.types(entries).contains(StorageCabinetContents.Type.SLAB),
                "the type filter offers slabs");
        // Only slabs, sorted by value, highest first.
        StorageCabinetView.Query slabs = new StorageCabinetView.Query("", StorageCabinetContents.Type.SLAB, null, null,
                StorageCabinetView.Sort.VALUE, true);
        List<StorageCabinetContents.Entry> shown = StorageCabinetView.apply(entries, slabs, price);
        check(shown.size() == 3, "the slab filter shows the three slabs: " + shown.size());

        // Worth: each slab its grade price, richest first.
        for (StorageCabinetContents.Entry e : shown) {
            long v = price.applyAsLong(e.kind());
            // Each shown slab's price must equal CardValue for its stack and be above zero.
            check(v == CardValue.of(today, e.kind().stack()) && v > 0,
                    "a slab is worth its grade price: " + v);
        }
        // Descending order: the first shown is at least as dear as the third.
        check(price.applyAsLong(shown.get(0).kind()) >= price.applyAsLong(shown.get(2).kind()),
                "sorted by value, dearest first");

        // Search finds them: by name word, by grading house, by grade.
        StorageCabinetView.Query search = new StorageCabinetView.Query("slab", null, null, null,
                StorageCabinetView.Sort.SET, false);
        // The word slab must match all three.
        check(StorageCabinetView.apply(entries, search, price).size() == 3, "the word slab finds the slabs");
        StorageCabinetView.Query grade = new StorageCabinetView.Query("pgs 9", null, null, null,
                StorageCabinetView.Sort.SET, false);
        // The words pgs and 9 must match exactly a and b, the grade-18 slabs, and not c with grade
        // 14.
        check(StorageCabinetView.apply(entries, grade, price).size() == 2, "their grade finds the two PGS 9");

        // The set filter knows the slabs' sets.
        check(StorageCabinetView.sets(entries).contains("base1"), "the set filter knows the slab's set");

        // Over the management screen one goes out like any other piece.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageCabinetMenu menu = open(helper, cabinet, player);
        // before.get(0) is a's snapshot with the custom name; its kind must return that exact
        // slab.
        StorageCabinetContents.Kind named = StorageCabinetContents.Kind.of(before.get(0)); // renamed slab
        menu.handle(player, StorageCabinetMenu.Action.TAKE_STACK, named);
        check(inventory(player).size() == 1
                && ItemStack.matches(inventory(player).get(0), before.get(0)),
                "the named slab comes out exactly as it went in");
        menu.handle(player, StorageCabinetMenu.Action.STORE_ALL, null);
        // Total 4: three slabs and the booster.
        check(inventory(player).isEmpty() && cabinet.total() == 4, "store all takes slabs too");

        // Saved and loaded - same goods, even after it came and went.
        ServerLevel level = helper.getLevel();
        CompoundTag tag = cabinet.saveWithFullMetadata(level.registryAccess());
        StorageCabinetBlockEntity again = (StorageCabinetBlockEntity)
                BlockEntity.loadStatic(cabinet.getBlockPos(), cabinet.getBlockState(), tag, level.registryAccess());
        // After one slab went out and came back, save and load must still give equal contents.
        check(again != null && cabinet.contents().equals(again.contents()), "saved and loaded with the slabs");

        // A hopper stores them as well, unchanged.
        BlockPos above = CABINET.above();
        helper.setBlock(above, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        HopperBlockEntity top = (HopperBlockEntity) helper.getBlockEntity(above);
        // A fourth slab through a hopper; success once the total reaches 5 and an exact match is
        // inside.
        ItemStack d = slab(2, 20, 4444L);
        ItemStack dCopy = d.copy();
        top.setItem(0, d);
        helper.succeedWhen(() -> check(cabinet.total() == 5 && cabinet.contents().items().stream()
                        .anyMatch(s -> ItemStack.matches(s, dCopy)),
                "the hopper's slab went in unchanged: " + cabinet.total()));
    }

    @GameTest(template = TEMPLATE)
    public static void slabsInTheCabinetAreNotOnShow(GameTestHelper helper) {
        // Builds the store layout from StoreGameTests, including its sign at StoreGameTests.SIGN.
        StoreGameTests.buildStore(helper);
        BlockPos at = new BlockPos(3, 2, 11);
        // A cabinet inside the store area, in default state.
        helper.setBlock(at, ModBlocks.STORAGE_CABINET.get().defaultBlockState());
        StorageCabinetBlockEntity cabinet = (StorageCabinetBlockEntity) helper.getBlockEntity(at);
        check(cabinet.insert(slab(4, 20, 5555L)) == 1, "a PGS 10 in the cabinet");

        // Storage, not a showcase.
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // scanNow scans the store at once; the cabinet must be listed among its fixtures.
        var scan = sign.scanNow();
        check(scan.fixtures().cabinets().contains(helper.absolutePos(at)), "the cabinet belongs to the store");
        // The rating facts must ignore the slab inside the cabinet: no slab counted, no slab
        // value, no slab points.
        var facts = StoreRating.facts(helper.getLevel(), sign, scan);
        check(facts.slabCount() == 0 && facts.slabValue() == 0, "a slab in the cabinet is not on show");
        check(sign.ratingResult().points(StoreRating.Part.SLABS) == 0, "no slab points for it");
        helper.succeed();
    }
}
