/*
 * Game tests for the showcase block, which holds single cards instead of booster stock. The tests
 * fill it by hand, by hopper and through its menu, then save, reload and break it, and finally let
 * a store scan it, price it and sell from it. Small helpers build card stacks from the shared test
 * set in StoreGameTests, place the showcase facing west at StoreGameTests.SHELF, and count cards
 * across the inventory, the cursor and the showcase. The store tests call
 * StoreGameTests.buildStore first so the sign's scan can find the showcase. Card prices come from
 * Market.cardPrice and are checked as the market price times one plus the sign's markup percent,
 * rounded, and never below one.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Tests for the {@link ShowcaseBlock}: singles instead of booster stock. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ShowcaseGameTests {

    /**
     * No instances: the tests are all static methods.
     */
    private ShowcaseGameTests() {}

    /** A card out of the test set, counted from one. */
    private static ItemStack card(int number, Variant variant, int count) {
        // Reads the card at index number - 1, so card(4, ...) reads index 3; an out-of-range
        // number makes get throw.
        var card = StoreGameTests.set().cards().get(number - 1);
        // Turns a set whose list index and card number disagree into a clear test failure instead
        // of a wrong card.
        StoreGameTests.check(card.number() == number, "cards are in number order");
        ItemStack stack = CardItem.stack(card, variant);
        // Overrides whatever count CardItem.stack gave, so callers get exactly the count they ask
        // for.
        stack.setCount(count);
        return stack;
    }

    /** The first card of the test set that has a price today. */
    private static CardData pricedCard(ServerLevel level) {
        for (CardData card : StoreGameTests.set().cards()) {
            // Asks only for the unlimited print; a price of zero or below means no price today and
            // skips the card.
            if (Market.cardPrice(level, card, Variant.UNLIMITED) > 0) return card;
        }
        // Fails the test with the set id when no card has a price, since every pricing check below
        // needs one.
        throw new net.minecraft.gametest.framework.GameTestAssertException(
                "no card of " + StoreGameTests.set().id() + " has a price today");
    }

    private static ShowcaseBlockEntity place(GameTestHelper helper, BlockPos pos) {
        // Sets the showcase block state with FACING pointing west at the relative position.
        helper.setBlock(pos, ModBlocks.SHOWCASE
                .get()
                .defaultBlockState()
                .setValue(ShowcaseBlock.FACING, Direction.WEST));
        // The cast would throw if another block entity stood there; the check turns a missing
        // entity into a test failure.
        ShowcaseBlockEntity showcase = (ShowcaseBlockEntity) helper.getBlockEntity(pos);
        StoreGameTests.check(showcase != null, "no showcase block entity");
        return showcase;
    }

    /** How many cards are in the player's inventory, on the cursor and in the showcase. */
    private static int cards(net.minecraft.world.entity.player.Player player, ShowcaseBlockEntity showcase,
            ItemStack carried) {
        // The cursor stack counts only when refOf finds a card in it, so carried stone is never
        // added.
        int n = showcase.count() + (CardItem.refOf(carried) != null ? carried.getCount() : 0);
        // Only the main inventory list is walked, so cards in armor or offhand slots are not
        // counted.
        for (ItemStack stack : player.getInventory().items) {
            if (CardItem.refOf(stack) != null) n += stack.getCount();
        }
        return n;
    }

    // A hopper fills the showcase like it fills a shelf.
    @GameTest(template = "gametest_platform", timeoutTicks = 300)
    public static void hopperPutsCardsIn(GameTestHelper helper) {
        // The showcase is placed before the hoppers so the hoppers push into it from their first
        // tick.
        ShowcaseBlockEntity showcase = place(helper, StoreGameTests.SHELF);
        // Two copies of card 5 fill a compartment first, so the hopper's card 4 has to go into
        // another compartment.
        StoreGameTests.check(showcase.insert(card(5, Variant.UNLIMITED, 2)) == 2, "two cards already inside");
        BlockPos above = StoreGameTests.SHELF.above();
        BlockPos below = StoreGameTests.SHELF.below();
        // A hopper facing down above the showcase pushes its contents down into it.
        helper.setBlock(above, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        // the hopper below is there to prove it never reaches in
        helper.setBlock(below, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        HopperBlockEntity top = (HopperBlockEntity) helper.getBlockEntity(above);
        // Five copies of card 4 sit in the top hopper's first slot, waiting to be pushed.
        top.setItem(0, card(4, Variant.UNLIMITED, 5));
        // a booster is no product of a showcase: it stays in the hopper
        top.setItem(1, BoosterPackItem.stack(StoreGameTests.set(), net.minecraft.util.RandomSource.create(3L)));

        // above, there are no compartments: nothing comes back either
        var cap = helper.getLevel()
                .getCapability(Capabilities.ItemHandler.BLOCK, helper.absolutePos(StoreGameTests.SHELF), Direction.UP);
        StoreGameTests.check(cap != null, "the showcase has an item handler");
        // extractItem runs with simulate false, so anything it returned would really have been
        // taken out of the showcase.
        StoreGameTests.check(cap.extractItem(0, 64, false).isEmpty(), "nothing comes out through it");

        // succeedWhen reruns the lambda each tick until it passes or the 300-tick timeout fails
        // the test.
        helper.succeedWhen(() -> {
            int four = 0;
            // Card 4 may be spread over several of the 12 compartments, so the count sums every
            // compartment whose product is card 4.
            for (int i = 0; i < 12; i++) {
                Product p = showcase.product(i);
                if (p != null && p.card() == 4) four += showcase.item(i).getCount();
            }
            StoreGameTests.check(four == 5, "cards from the hopper: " + four);
            // The booster was placed in hopper slot 1 and must still be there.
            StoreGameTests.check(!top.getItem(1).isEmpty(), "the booster stays in the hopper");
            HopperBlockEntity bottom = (HopperBlockEntity) helper.getBlockEntity(below);
            // If the lower hopper pulled anything out of the showcase, it would not be empty.
            StoreGameTests.check(bottom.isEmpty(), "the hopper below draws nothing");
        });
    }

    // --- BlockEntity: compartments ---

    @GameTest(template = "gametest_platform")
    public static void showcaseTakesSingleCards(GameTestHelper helper) {
        ShowcaseBlockEntity showcase = place(helper, StoreGameTests.SHELF);

        // one card is a product of its own
        ItemStack three = card(4, Variant.UNLIMITED, 3);
        // insert returns how many it took and drains the given stack, so all three going in leaves
        // the stack empty.
        StoreGameTests.check(showcase.insert(three) == 3 && three.isEmpty(), "three cards go in");
        ItemStack two = card(4, Variant.UNLIMITED, 2);
        // After 3 and 2 more, compartment 0 holds 5 and compartment 1 is still empty.
        StoreGameTests.check(
                showcase.insert(two) == 2
                        && showcase.item(0).getCount() == 5
                        && showcase.item(1).isEmpty(),
                "the same card stacks onto its compartment");
        // Product.ofCard builds the product key from a card stack; the count of that stack does
        // not matter.
        Product charizard = Product.ofCard(card(4, Variant.UNLIMITED, 1));
        StoreGameTests.check(
                charizard != null && charizard.isCard() && charizard.card() == 4 && !charizard.isSealed(),
                "a card is a card product: " + charizard);

        // another card, another compartment
        ItemStack other = card(5, Variant.UNLIMITED, 1);
        // Card 5 lands in compartment 1, and its product differs from card 4's.
        StoreGameTests.check(showcase.insert(other) == 1 && !charizard.equals(showcase.product(1)), "another card, another compartment");

        // another print of the same card is another product
        int charizardNo = 4;
        // Runs only when card 4 has a first edition print; otherwise the print check is skipped.
        if (StoreGameTests.set().cards().get(charizardNo - 1).has(Variant.FIRST_EDITION)) {
            ItemStack first = card(charizardNo, Variant.FIRST_EDITION, 1);
            StoreGameTests.check(
                    showcase.insert(first) == 1
                            && showcase.product(2) != null
                            && showcase.product(2).variant() == Variant.FIRST_EDITION,
                    "another print, another compartment");
        }

        // a renamed card is still that card
        ItemStack renamed = card(charizardNo, Variant.UNLIMITED, 1);
        // The custom name is the only difference from a plain unlimited card 4.
        renamed.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal("Mein Klaurock"));
        // before is read just ahead of the renamed insert, so a count of before + 1 proves the
        // renamed card joined card 4's count.
        int before = showcase.count(charizard);
        StoreGameTests.check(showcase.insert(renamed) == 1 && showcase.count(charizard) == before + 1,
                "a renamed card counts as its kind");

        // no boosters, no foreign items, no cards on the shelf
        StoreGameTests.check(
                !showcase.accepts(BoosterPackItem.stack(StoreGameTests.set(), net.minecraft.util.RandomSource.create(1L))),
                "no boosters");
        StoreGameTests.check(!showcase.accepts(new ItemStack(net.minecraft.world.item.Items.STONE)), "no stone");
        // Product.of is the shelf-goods path, and it yields null for a card.
        StoreGameTests.check(Product.of(card(charizardNo, Variant.UNLIMITED, 1)) == null, "cards are no shelf goods");
        // A fresh shelf block entity at the origin, never placed in the level, is enough to ask
        // accepts.
        StoreGameTests.check(
                !new ShelfBlockEntity(net.minecraft.core.BlockPos.ZERO, ModBlocks.SHELF.get().defaultBlockState())
                        .accepts(card(charizardNo, Variant.UNLIMITED, 1)),
                "a shelf takes no cards");

        // pulling one does not empty the compartment
        ItemStack one = showcase.takeOne(charizard);
        // The count was before + 1 after the renamed card went in, so taking one brings it back to
        // before.
        StoreGameTests.check(
                one.getCount() == 1 && charizard.equals(Product.ofCard(one)) && showcase.count(charizard) == before,
                "taking one leaves the rest");

        // a single card fills no more than its compartments
        ItemStack full = card(6, Variant.UNLIMITED, 64);
        // room counts the 64-card stacks that went in at least partly.
        int room = 0;
        // Each pass tries a fresh stack of 64 copies of card 6 and stops once insert takes none.
        while (!full.isEmpty() && showcase.insert(full) > 0) {
            full = card(6, Variant.UNLIMITED, 64);
            room++;
        }
        // The loop exits only when insert takes none, so full then still holds cards; room > 0
        // proves some fit first.
        StoreGameTests.check(
                showcase.products().size() <= 12 && !full.isEmpty() && room > 0,
                "a full showcase leaves the rest in the hand");
        helper.succeed();
    }

    // --- Menu: clicking never loses a card, whatever is clicked ---

    /** Clicks randomly over the menu's slots and counts the cards after every click: the count never changes,
     *  and only cards end up in the showcase. */
    @GameTest(template = "gametest_platform")
    public static void showcaseMenuNeverLosesCards(GameTestHelper helper) {
        ShowcaseBlockEntity showcase = place(helper, StoreGameTests.SHELF);

        // a mess of cards in the hands, varying prints and stack sizes
        net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        // Cards 1 to 6 go in with counts 10, 19, 28, 37, 46 and 55, alternating unlimited and
        // first edition.
        for (int i = 0; i < 6; i++) {
            player.getInventory().add(card(1 + i, i % 2 == 0 ? Variant.UNLIMITED : Variant.FIRST_EDITION, 10 + i * 9));
        }
        // other clutter which must stay out of the showcase
        player.getInventory().add(new ItemStack(net.minecraft.world.item.Items.STONE, 20));

        // The menu is built straight on the mock player's inventory and the placed showcase, with
        // container id 1.
        ShowcaseMenu menu = new ShowcaseMenu(1, player.getInventory(), showcase);
        // total is the baseline that every later click is compared against.
        int total = cards(player, showcase, menu.getCarried());
        // A fixed seed makes the 800 clicks the same on every run, so a failure can be reproduced.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(42L);
        // PICKUP is listed twice, so it is drawn half of the time and each of the other two types
        // a quarter of the time.
        net.minecraft.world.inventory.ClickType[] types = {
            net.minecraft.world.inventory.ClickType.PICKUP,
            net.minecraft.world.inventory.ClickType.PICKUP,
            net.minecraft.world.inventory.ClickType.QUICK_MOVE,
            net.minecraft.world.inventory.ClickType.SWAP
        };
        for (int n = 0; n < 800; n++) {
            // Any slot of the menu may be clicked, whether it belongs to the showcase or to the
            // player's inventory.
            int slot = random.nextInt(menu.slots.size());
            net.minecraft.world.inventory.ClickType type = types[random.nextInt(types.length)];
            // For SWAP the button is a hotbar index from 0 to 8; for the other types it is 0 or 1.
            int button = type == net.minecraft.world.inventory.ClickType.SWAP ? random.nextInt(9) : random.nextInt(2);
            menu.clicked(slot, button, type, player);
            // Recounting after each single click pins any loss or duplication to the click that
            // caused it.
            int now = cards(player, showcase, menu.getCarried());
            StoreGameTests.check(now == total, "click " + n + " (" + type + " on " + slot + ") changed the cards: " + total
                    + " -> " + now);
            // and only cards are in the showcase
            for (int i = 0; i < 12; i++) {
                ItemStack in = showcase.item(i);
                // Stone must never get in: after each click, every one of the 12 compartments is
                // either empty or holds a card.
                StoreGameTests.check(in.isEmpty() || ShowcaseBlockEntity.isCard(in),
                        "only cards in the showcase, found " + in);
            }
        }
        // Makes sure the random clicks really moved cards into the showcase, so the invariant was
        // actually tested.
        StoreGameTests.check(showcase.count() > 0, "some cards ended up in the showcase");
        helper.succeed();
    }

    // --- persistence ---

    @GameTest(template = "gametest_platform")
    public static void showcaseIsSaved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ShowcaseBlockEntity showcase = place(helper, StoreGameTests.SHELF);
        // A random owner makes sure the owner that is read back comes from the saved tag.
        java.util.UUID owner = java.util.UUID.randomUUID();
        showcase.setOwner(owner);
        // Seven copies of card 4 and one of card 10 make a count of 8 after loading.
        showcase.insert(card(4, Variant.UNLIMITED, 7));
        showcase.insert(card(10, Variant.UNLIMITED, 1));
        net.minecraft.nbt.CompoundTag saved = showcase.saveCustomOnly(level.registryAccess());
        // The saved tag must carry an Items list and an Owner UUID under those exact keys.
        StoreGameTests.check(saved.contains("Items", net.minecraft.nbt.Tag.TAG_LIST) && saved.hasUUID("Owner"),
                "saved as Items and Owner: " + saved.getAllKeys());
        // A second block entity with the same state, never placed, loads the saved tag.
        ShowcaseBlockEntity again = new ShowcaseBlockEntity(
                helper.absolutePos(StoreGameTests.SHELF), showcase.getBlockState());
        again.loadCustomOnly(saved, level.registryAccess());
        // ItemStack.matches compares item, count and components, so both compartments must come
        // back identical.
        StoreGameTests.check(
                again.count() == 8 && owner.equals(again.owner())
                        && ItemStack.matches(again.item(0), showcase.item(0))
                        && ItemStack.matches(again.item(1), showcase.item(1)),
                "loads the same");
        helper.succeed();
    }

    // --- breaking ---

    @GameTest(template = "gametest_platform")
    public static void breakingShowcaseDropsEverything(GameTestHelper helper) {
        ShowcaseBlockEntity showcase = place(helper, StoreGameTests.SHELF);
        // The three inserts hold 64 + 3 + 1 = 68 cards.
        showcase.insert(card(4, Variant.UNLIMITED, 64));
        showcase.insert(card(7, Variant.UNLIMITED, 3));
        showcase.insert(card(8, Variant.UNLIMITED, 1));
        // destroyBlock with true drops the block's items into the world.
        helper.getLevel().destroyBlock(helper.absolutePos(StoreGameTests.SHELF), true);

        int cards = 0, blocks = 0;
        java.util.List<ItemStack> drops = new java.util.ArrayList<>();
        // Item entities are gathered within three blocks of the showcase.
        for (net.minecraft.world.entity.item.ItemEntity e : helper.getLevel().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(helper.absolutePos(StoreGameTests.SHELF)).inflate(3))) {
            // Each stack is copied before its entity is discarded, and the discard keeps those
            // drops from lingering in the level.
            drops.add(e.getItem().copy());
            e.discard();
        }
        for (ItemStack stack : drops) {
            // A card is any stack refOf recognises; otherwise only the showcase's own block item
            // is counted.
            if (CardItem.refOf(stack) != null) cards += stack.getCount();
            else if (stack.is(ModBlocks.SHOWCASE_ITEM.get())) blocks += stack.getCount();
        }
        StoreGameTests.check(cards == 68, "all 68 cards dropped, were " + cards);
        StoreGameTests.check(blocks == 1, "the showcase dropped itself, " + blocks);
        helper.succeed();
    }

    // --- the store sees the showcase too ---

    @GameTest(template = "gametest_platform")
    public static void storeCountsTheShowcase(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        // The store manager block is placed so StoreManager.open below has a block to work at.
        helper.setBlock(StoreGameTests.MANAGER, ModBlocks.STORE_MANAGER.get().defaultBlockState());
        ServerLevel level = helper.getLevel();
        ShowcaseBlockEntity showcase = place(helper, StoreGameTests.SHELF);
        CardData card = pricedCard(level);
        // The one-argument stack is treated by this test as the unlimited print, matching the
        // product key below.
        ItemStack cards = CardItem.stack(card);
        cards.setCount(3);
        showcase.insert(cards);

        var kind = Product.card(card, Variant.UNLIMITED);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);

        // scanNow must succeed before the shelves, the spot in front of the showcase and the stock
        // are checked.
        StoreGameTests.check(sign.scanNow().ok(), "store scan " + sign.scan().status());
        StoreGameTests.check(
                sign.scan().shelves().contains(helper.absolutePos(StoreGameTests.SHELF)), "the scan finds the showcase");
        StoreGameTests.check(
                sign.scan().shelfSpot(level, helper.absolutePos(StoreGameTests.SHELF)) != null,
                "customers can stand in front of it");
        // Stock is counted per product, so the three cards appear as a stock of 3.
        StoreGameTests.check(sign.stock(kind) == 3, "three cards in stock");
        long market = Market.cardPrice(level, card, Variant.UNLIMITED);
        // With the default markup of 10, a market price of 1234 gives max(1, round(1357.4)) =
        // 1357.
        StoreGameTests.check(
                kind.market(level) == market
                        && sign.markupPercent() == 10
                        && sign.price(kind) == Math.max(1L, Math.round(market * 1.1)),
                "a card costs market + 10 %: " + sign.price(kind));
        // Product.released lists what is out; a card must not appear there just because its set is
        // released.
        StoreGameTests.check(!Product.released(level).contains(kind), "cards are not listed just for being out");
        StoreManager.Open open = StoreManager.open(level, helper.absolutePos(StoreGameTests.MANAGER), sign);
        // The manager's rows must hold no card product, although the traffic below still counts
        // the card.
        StoreGameTests.check(
                open.rows().stream().noneMatch(r -> r.product().isCard()),
                "the manager lists no card: " + open.rows().size());
        // The one card product counts as one kind with a stock of 3.
        StoreGameTests.check(
                open.traffic().kinds() == 1 && open.traffic().stock() == 3, "the card is a kind: " + open.traffic());
        // a single card is a quarter of a kind: it draws only a quarter of the customers
        double quarter = StoreTraffic.perMinute(com.obnerel.tcgpacks.Config.CARD_KIND_WEIGHT.get(), 3,
                open.traffic().reputation());
        // Traffic must match the card weight exactly, and it must stay below what a full kind of
        // weight 1.0 with the same stock would draw.
        StoreGameTests.check(
                Math.abs(open.traffic().perMinute() - quarter) < 1.0e-9
                        && quarter < StoreTraffic.perMinute(1.0, 3, open.traffic().reputation()),
                "a single card draws only a quarter of a kind: " + open.traffic().perMinute());
        helper.succeed();
    }

    // --- old prices lists ---

    /** Card lines in an old price list are no prices: StorePrices drops them when loading and when
     *  saving, and keeps the rest exactly as before. */
    @GameTest(template = "gametest_platform")
    public static void priceListIgnoresCardLines(GameTestHelper helper) {
        // Builds an old NBT price list with four lines: a booster, a card line with Card 4, a
        // theme deck with a Product id, and a graded copy of the card line.
        var old = new net.minecraft.nbt.CompoundTag();
        var list = new net.minecraft.nbt.ListTag();
        var booster = new net.minecraft.nbt.CompoundTag();
        booster.putString("Set", "base1");
        booster.putString("Variant", "1st");
        booster.putLong("Price", 500L);
        list.add(booster);
        var cardLine = new net.minecraft.nbt.CompoundTag();
        cardLine.putString("Set", StoreGameTests.set().id());
        cardLine.putString("Variant", "1st");
        cardLine.putLong("Price", 99999L);
        cardLine.putInt("Card", 4);
        list.add(cardLine);
        var deck = new net.minecraft.nbt.CompoundTag();
        deck.putString("Set", "base1");
        deck.putString("Variant", "unlimited");
        deck.putLong("Price", 2500L);
        deck.putString("Product", "base1_theme_brushfire");
        list.add(deck);
        var scanned = cardLine.copy();
        scanned.putString("Grade", "nm");
        list.add(scanned);
        old.put("Prices", list);

        // A fresh StorePrices loads the old list; only the booster and deck lines may survive.
        StorePrices prices = new StorePrices();
        prices.load(old);
        var boosterKind = new Product("base1", Variant.FIRST_EDITION);
        var deckKind = new Product("base1", Variant.UNLIMITED, "base1_theme_brushfire");
        // Index 3 is card number 4 in first edition, the same card the old card line names.
        var card = Product.card(StoreGameTests.set().cards().get(3), Variant.FIRST_EDITION);
        StoreGameTests.check(
                prices.get(boosterKind) == 500 && prices.get(deckKind) == 2500 && prices.all().size() == 2,
                "the old card lines are dropped, the rest loads as before: " + prices.all());
        StoreGameTests.check(!prices.has(card) && prices.get(card) == 0, "no price for the card");

        // Saving again must drop every Card line and keep the booster and the deck in order, equal
        // to the tags first written.
        net.minecraft.nbt.ListTag saved = prices.save();
        for (int i = 0; i < saved.size(); i++) {
            StoreGameTests.check(!saved.getCompound(i).contains("Card"), "no Card line is saved again");
        }
        StoreGameTests.check(
                saved.size() == 2
                        && saved.getCompound(0).equals(booster)
                        && saved.getCompound(1).equals(deck),
                "and the others are saved exactly as before");
        prices.set(card, 99999L); // ignored
        // A graded card product is refused just like the plain one.
        prices.set(Product.card(StoreGameTests.set().cards().get(3), Variant.FIRST_EDITION, "nm"), 99999L);
        StoreGameTests.check(prices.all().size() == 2 && !prices.has(card), "a card price is ignored: " + prices.all());
        // card prices are derived, not stored: the offer follows the market price
        StoreGameTests.check(
                StorePrices.cardPrice(1_234L, 10) == 1_357L
                        && StorePrices.cardPrice(1_234L, 0) == 1_234L
                        && StorePrices.cardPrice(1_234L, -90) == 123L
                        && StorePrices.cardPrice(1L, -90) == 1L
                        && StorePrices.cardPrice(-1L, 10) == -1L
                        && StorePrices.cardPrice(0L, 10) == -1L,
                "card price = market x (1 + X %), to the cent, at least one cent, none without a market price");
        helper.succeed();
    }

    /** An old sign with card lines still loads: prices and percent are kept, the card line falls,
     *  and what is saved again is like a sign that never had one. */
    @GameTest(template = "gametest_platform")
    public static void oldSignWithCardLinesLoads(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        CardData card = pricedCard(level);
        var kind = Product.card(card, Variant.UNLIMITED);

        // the non-card part of the price list is as usual
        var booster = new Product(StoreGameTests.set().id(), Variant.UNLIMITED);
        // The booster price and the markup of 25 are the non-card parts that must survive the
        // reload.
        sign.setPrice(booster, 321L);
        sign.setMarkupPercent(25);
        // saved is the baseline: a sign whose price list holds only the booster line.
        net.minecraft.nbt.CompoundTag saved = sign.saveCustomOnly(level.registryAccess());

        // now add an old card line to the old list, as it once was stored
        net.minecraft.nbt.CompoundTag old = saved.copy();
        // kind.save() gives the card product's tag, and a Price key turns it into an old card
        // line.
        var line = kind.save();
        line.putLong("Price", 7L);
        // getList hands back the list stored inside old, so adding to it changes old itself; the
        // check below confirms the list grew to two lines.
        old.getList("Prices", net.minecraft.nbt.Tag.TAG_COMPOUND).add(line);
        StoreGameTests.check(old.getList("Prices", net.minecraft.nbt.Tag.TAG_COMPOUND).size() == 2, "the old sign has a card line");
        sign.loadCustomOnly(old, level.registryAccess());
        StoreGameTests.check(
                sign.prices().get(booster) == 321 && sign.markupPercent() == 25 && !sign.prices().has(kind),
                "booster price and percent kept, the card line dropped: " + sign.prices().all());
        long market = Market.cardPrice(level, card, Variant.UNLIMITED);
        // The card price follows the market price with the loaded 25 % markup, not the dropped
        // line's 7.
        StoreGameTests.check(
                sign.price(kind) == Math.max(1L, Math.round(market * 1.25)),
                "the card costs market + 25 %: " + sign.price(kind) + " for " + market);

        // what is saved again is like a sign that never had card lines
        net.minecraft.nbt.CompoundTag again = sign.saveCustomOnly(level.registryAccess());
        // Tag equality with the baseline proves the dropped card line leaves no trace in the saved
        // sign.
        StoreGameTests.check(again.equals(saved), "saved as a sign without card lines");
        helper.succeed();
    }

    // --- collectors pay more for holos ---

    @GameTest(template = "gametest_platform")
    public static void collectorsPayMoreForHolos(GameTestHelper helper) {
        CardSet set = StoreGameTests.set();
        CardData holo = null, plain = null;
        // Keeps the first holo and the first plain card of the set; later cards of either kind are
        // skipped.
        for (CardData c : set.cards()) {
            if (c.holo() && holo == null) holo = c;
            else if (!c.holo() && plain == null) plain = c;
        }
        StoreGameTests.check(holo != null && plain != null, "the set has holo and plain cards");

        // A collector is marked only by a Collector flag; the empty tag stands for any other
        // customer.
        var collector = new net.minecraft.nbt.CompoundTag();
        collector.putBoolean("Collector", true);
        var normal = new net.minecraft.nbt.CompoundTag();
        double bonus = com.obnerel.tcgpacks.Config.COLLECTOR_HOLO_BONUS.get();
        // Exact double equality holds because the expected value is computed the same way, as 1000
        // times one plus the bonus.
        StoreGameTests.check(
                Customer.worth(collector, Product.card(holo, Variant.UNLIMITED), 1000) == 1000 * (1.0 + bonus),
                "a collector adds the bonus to a holo");
        StoreGameTests.check(
                Customer.worth(collector, Product.card(plain, Variant.UNLIMITED), 1000) == 1000,
                "not to a plain card");
        StoreGameTests.check(
                Customer.worth(collector, new Product(set.id(), Variant.UNLIMITED), 1000) == 1000, "not to a booster");
        StoreGameTests.check(
                Customer.worth(normal, Product.card(holo, Variant.UNLIMITED), 1000) == 1000, "others pay the market");
        helper.succeed();
    }

    // --- Buyer: priced by the market price, paid to the cent ---

    /** A customer buys a single card from the showcase. She pays market price plus the markup, in whole
     *  cents, and she pays exactly the register's price: no more and no less. */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void customerBuysCardFromShowcase(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        ShowcaseBlockEntity showcase = place(helper, StoreGameTests.SHELF);
        // The owner is set on the showcase and on the sign, matching the mock player.
        showcase.setOwner(owner.getUUID());
        CardData card = pricedCard(level);
        ItemStack cards = CardItem.stack(card);
        cards.setCount(5);
        // Five cards go in; after the sale, four are expected to remain.
        StoreGameTests.check(showcase.insert(cards) == 5, "five cards in the showcase");
        var kind = Product.card(card, Variant.UNLIMITED);
        long market = Market.cardPrice(level, card, Variant.UNLIMITED);

        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        sign.setPrice(kind, 10_000_000L); // a stale list price: it does not count for a card
        // a discount sale: the card is offered 75 % below its market price
        int discount = -75;
        sign.setMarkupPercent(discount);
        // A market price of 1000 gives round(1000 × 0.25) = 250; the floor of 1 applies only to
        // tiny prices.
        long price = Math.max(1L, Math.round(market * (1.0 + discount / 100.0)));
        StoreGameTests.check(
                sign.price(kind) == price && StorePrices.cardPrice(market, discount) == price,
                "market x (1 - 75 %): " + sign.price(kind) + " != " + price);
        // toggle opens the store, which needs a successful scan; the check reports the scan status
        // when it fails.
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());

        // The customer spawns outside and heads for the sign; null means the customer role could
        // not be used.
        var customer = Customer.spawn(
                level, helper.absolutePos(StoreGameTests.OUTSIDE), helper.absolutePos(StoreGameTests.SIGN));
        StoreGameTests.check(customer != null, "customer role missing");
        // Made a collector; the bill below must still equal the sign's price, so the collector's
        // higher worth does not change what she pays.
        Customer.setCollector(customer, true);
        // A fake player stands in as the cashier who serves at the register.
        ServerPlayer cashier = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(
                level);
        // The account balance before the sale, so the check below can expect exactly before +
        // price.
        long before = com.obnerel.money.api.MoneyAPI.balance(level.getServer(), sign.account());
        // A one-element array lets the lambda remember across ticks that the register already
        // served, so serve runs only once.
        boolean[] served = {false};
        helper.succeedWhen(() -> {
            RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
            if (!served[0]) {
                // she lines up and waits for the cashier
                if (!"queue".equals(Customer.state(customer))
                        || !Customer.readyToPay(level, customer, register)) {
                    // Throwing inside succeedWhen only retries on the next tick, so the test waits
                    // until she queues ready to pay, or the 2400-tick timeout fails it.
                    throw new GameTestAssertException(
                            "waiting for the customer at the register, state " + Customer.state(customer) + " at "
                                    + customer.blockPosition());
                }
                // The bill is built from what the customer is carrying.
                Checkout.Bill bill = Checkout.bill(level, customer);
                StoreGameTests.check(
                        bill.items().size() == 1
                                && kind.equals(Product.ofCard(bill.items().get(0).stack()))
                                && bill.items().get(0).stack().getCount() == 1,
                        "one card in her hands: " + bill.items());
                StoreGameTests.check(
                        bill.total() == price && bill.total() == sign.price(kind),
                        "market x (1 + X %) at the register, " + bill.total() + " != " + price);
                // The card left the showcase when she picked it up, before paying.
                StoreGameTests.check(showcase.count() == 4, "the card left the showcase");
                // Serving takes the payment; the checks below repeat each tick until they pass.
                register.serve(cashier);
                served[0] = true;
            }
            StoreGameTests.check("leave".equals(Customer.state(customer)) || customer.isRemoved(), "she leaves after paying");
            // the price went into the account
            StoreGameTests.check(
                    com.obnerel.money.api.MoneyAPI.balance(level.getServer(), sign.account()) == before + price,
                    "the list price is in the account");
            StoreGameTests.check(Customer.cart(level, customer)
                            .isEmpty()
                            && showcase.count() == 4,
                    "nothing left in the cart, nothing back");
            // Removes the customer once every check has passed.
            customer.discard();
        });
    }
}
