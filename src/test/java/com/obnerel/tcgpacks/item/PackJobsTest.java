/*
 * Exercises packs, boxes, sealed products, single cards, protectors, coins, prices, item model
 * keys and configs end to end, with one static host S shared by every test. Helpers set the day or
 * game mode on the server and sync, put a stack in hotbar slot 0 for both the server and client
 * players, and count what the player got across the inventory and nearby loose items. Screens are
 * driven like the render loop: framesUntil renders a frame, records the drawn strings, optionally
 * clicks, ticks once and sleeps, until a condition holds or 15 seconds pass. cleanUp runs before
 * and after every test to reset screens, inventories, cursor, messages, sneaking, game mode, day
 * and drops.
 */
package com.obnerel.tcgpacks.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.TCGPacksClient;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.ModelKeys;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.client.BoosterOpenScreen;
import com.obnerel.tcgpacks.client.CardScreen;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.client.OpenFxConfig;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.open.PackOpening;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import host.Start;

import io.netty.buffer.Unpooled;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs A1-A10: packs, boxes, products, cards, protectors, coins, prices, model keys and configs. */
class PackJobsTest {

    /**
     * Booted once for the whole class; DAY0 is the overworld's day time at boot, which cleanUp
     * restores.
     */
    private static final Start S = Start.boot();
    private static final long DAY0 = S.server.overworld().getDayTime();

    @BeforeEach
    @AfterEach
    void cleanUp() {
        // Running before each test too means a failed test cannot leave a screen, items or a date
        // behind for the next.
        S.client.setScreen(null);
        S.player.getInventory().clearContent();
        S.player.inventoryMenu.setCarried(ItemStack.EMPTY);
        // Received messages are cleared, so said holds only what the current test caused.
        S.player.clearReceivedMessages();
        S.player.setShiftKeyDown(false);
        S.client.player.setShiftKeyDown(false);
        mode(GameType.SURVIVAL);
        S.server.overworld().setDayTime(DAY0);
        // Loose items within eight blocks are discarded, since got and count include drops.
        for (ItemEntity drop : drops()) drop.discard();
        S.sync();
    }

    // ---- helpers ----

    /** Sets the day on the server; the next sync carries it to the client. */
    private static void day(LocalDate date) {
        // Whole days since CalendarAPI.START times DAY_TICKS, so START plus ten days is 10 *
        // DAY_TICKS.
        S.server.overworld().setDayTime((date.toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        S.sync();
    }

    /** Changes the game mode on the server; the next sync carries it to the client. */
    private static void mode(GameType type) {
        S.player.setGameMode(type);
        S.sync();
    }

    private static void hold(ItemStack stack) {
        // Both players select slot 0, so a use on either side sees the same stack; the sync
        // carries the item to the client.
        S.player.getInventory().selected = 0;
        S.client.player.getInventory().selected = 0;
        S.player.getInventory().setItem(0, stack);
        S.sync();
    }

    private static String said() {
        // Messages sent to the server player, joined into one string so tests can search it with
        // contains.
        return S.player.getReceivedMessages().stream().map(Component::getString).toList().toString();
    }

    private static List<ItemEntity> drops() {
        // Eight blocks around the player catch items that did not fit and were dropped beside
        // them.
        return S.server.overworld().getEntitiesOfClass(ItemEntity.class,
                new AABB(S.player.blockPosition()).inflate(8));
    }

    /** Everything the player got: the inventory plus what fell beside it, by item. */
    private static List<ItemStack> got(Item item) {
        List<ItemStack> out = new ArrayList<>();
        // Inventory stacks come first, then dropped ones; only the main item list is searched.
        for (ItemStack s : S.player.getInventory().items) if (s.is(item)) out.add(s);
        for (ItemEntity e : drops()) if (e.getItem().is(item)) out.add(e.getItem());
        return out;
    }

    private static int count(Item item) {
        return got(item).stream().mapToInt(ItemStack::getCount).sum();
    }

    private static CardRef ref(String set, int number) {
        // Ref of the Unlimited print of set and number, for comparing against cards().
        return CardRef.of(CardSets.card(set, number), Variant.UNLIMITED);
    }

    private static Map<CardRef, Integer> cards() {
        Map<CardRef, Integer> out = new HashMap<>();
        // Counts are summed per card and print, so two stacks of one print add up.
        for (ItemStack s : got(ModItems.CARD.get())) out.merge(CardItem.refOf(s), s.getCount(), Integer::sum);
        return out;
    }

    /** The text the last frame drew. */
    private static List<String> drawn = List.of();

    /** A frame, a click and a tick, until the condition holds (real time runs the screen's clock). */
    private static void clickUntil(Screen screen, BooleanSupplier done) throws InterruptedException {
        framesUntil(screen, done, true);
    }

    /** Frames (and clicks) until the condition holds, as the game's render loop would run them. */
    private static void framesUntil(Screen screen, BooleanSupplier done, boolean click) throws InterruptedException {
        // The deadline turns a screen that never reaches done into a failure instead of a hang.
        long end = System.currentTimeMillis() + 15_000;
        // Reset first, so a caller whose condition already holds does not read strings from an
        // earlier loop.
        drawn = List.of();
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "screen stuck");
            GuiGraphics frame = new GuiGraphics();
            screen.render(frame, 0, 0, 0);
            // Holds this frame's strings only; once done holds, drawn keeps the last frame
            // rendered.
            drawn = frame.drawnStrings();
            // A left click at (10, 10) advances the screen; with click false the loop only lets
            // the reveal animate.
            if (click) screen.mouseClicked(10, 10, 0);
            S.tick(1);
            // The screen's clock runs on wall time, so the loop sleeps between frames.
            Thread.sleep(15);
        }
    }

    private static List<String> tooltip(ItemStack stack, Level level) {
        // Tooltip lines as text for the given level, whose day sets the prices shown.
        return stack.getTooltipLines(Item.TooltipContext.of(level), S.client.player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
    }

    // ---- A2 ----

    @Test
    void a2OpenABoosterWithTheRevealScreen() throws InterruptedException {
        CardSet set = CardSets.get("base1");
        // Two First Edition packs with seed 42; the pulls computed from the same stack are the
        // cards the opening must hand out.
        ItemStack packs = BoosterPackItem.stack(set, Variant.FIRST_EDITION, 42L).copyWithCount(2);
        List<CardSet.Pull> pulls = BoosterPackItem.pulls(packs, RandomSource.create());
        hold(packs);

        // Using the pack opens the reveal screen and takes one pack of the two.
        assertEquals(InteractionResult.CONSUME, S.useItem(InteractionHand.MAIN_HAND));
        BoosterOpenScreen screen = assertInstanceOf(BoosterOpenScreen.class, S.client.screen);
        assertEquals(1, S.player.getMainHandItem().getCount(), "one pack of the two was opened");

        // each click hands out just the card it shows, rarest last; the summary follows
        Map<CardRef, Integer> want = new HashMap<>();
        int n = 0;
        // revealPulls gives the order the screen shows the cards in.
        for (CardSet.Pull p : PackOpening.revealPulls(pulls)) {
            // A card's print inside a First Edition pack may differ from the pack's, so the ref
            // uses variantIn.
            want.merge(CardRef.of(p.card(), p.variantIn(Variant.FIRST_EDITION)), 1, Integer::sum);
            // got is copied into a final local for the lambda; each round waits for the card count
            // to reach the round number.
            int got = ++n;
            clickUntil(screen, () -> count(ModItems.CARD.get()) >= got);
            assertEquals(want, cards(), "one card a click, the one shown");
            String name = CardItem.displayName(p.card(), Variant.FIRST_EDITION).getString();
            // Frames run without clicking until the card's name is drawn, tying the card handed
            // out to the one on screen.
            framesUntil(screen, () -> drawn.contains(name), false);
        }
        // Clicking past the last card shows the summary and then closes the screen.
        clickUntil(screen, () -> S.client.screen != screen);
        assertTrue(drawn.contains("tcgpacks.screen.summary"), "the summary was shown");
        // A fully clicked pack sends no rest message.
        assertFalse(said().contains("tcgpacks.message.rest"), said());

        // the second pack is left after two cards: the rest comes at once, with the chat line
        S.useItem(InteractionHand.MAIN_HAND);
        Screen second = S.client.screen;
        // Two cards into the second pack, Escape closes the screen and the other pulls.size() - 2
        // cards are handed out at once with a rest message.
        clickUntil(second, () -> count(ModItems.CARD.get()) >= pulls.size() + 2);
        second.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        S.sync();
        assertNull(S.client.screen);
        assertEquals(2 * pulls.size(), count(ModItems.CARD.get()));
        assertTrue(said().contains("tcgpacks.message.rest[" + (pulls.size() - 2) + "]"), said());
        assertTrue(S.player.getMainHandItem().isEmpty());
    }

    /** Logout hands out the pile; creative keeps the pack; a pack of no known set does nothing. */
    @Test
    void packOpeningEndsOnLogoutAndKeepsCreativePacks() {
        // In creative, opening leaves the pack in hand.
        mode(GameType.CREATIVE);
        hold(BoosterPackItem.stack(CardSets.get("sv8"), 7L));
        // Pull count of the sv8 pack, which the logout hand-out must match.
        int size = BoosterPackItem.pulls(S.player.getMainHandItem(), RandomSource.create()).size();
        S.useItem(InteractionHand.MAIN_HAND);
        assertEquals(1, S.player.getMainHandItem().getCount(), "creative keeps the pack");
        // Logging out while the reveal is open hands out every pending card and reports the whole
        // pile as rest.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(S.player));
        assertEquals(size, count(ModItems.CARD.get()), "logout hands out the pile");
        assertTrue(said().contains("tcgpacks.message.rest[" + size + "]"), said());

        S.client.setScreen(null);
        // A pack whose set id matches no set passes, opens nothing and adds no cards.
        ItemStack unknown = new ItemStack(ModItems.BOOSTER_PACK.get());
        unknown.set(ModComponents.BOOSTER_SET, "no_such_set");
        hold(unknown);
        assertEquals(InteractionResult.PASS, S.useItem(InteractionHand.MAIN_HAND));
        assertNull(S.client.screen);
        assertEquals(size, count(ModItems.CARD.get()));
    }

    /** A pack's seed (and a box's pack seeds) cross the wire ciphered and come back whole. */
    @Test
    void seedsCrossTheNetworkCiphered() {
        // A seed with distinct bytes, and a box's leftover seeds, one small and one large.
        long seed = 0x1234_5678_9abc_def0L;
        List<Long> left = List.of(11L, 0x7777_0000_1111L);
        for (ItemStack stack : List.of(BoosterPackItem.stack(CardSets.get("base1"), seed),
                BoosterBoxItem.stack("base1", Variant.UNLIMITED, seed, left))) {
            // The stack is encoded with the item stream codec that network packets use.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), S.server.registryAccess());
            ItemStack.STREAM_CODEC.encode(buf, stack);
            byte[] wire = new byte[buf.readableBytes()];
            // getBytes copies without moving the reader index, so the decode below starts from the
            // beginning.
            buf.getBytes(0, wire);
            // For the pack seed and the large leftover seed, neither the 8-byte big-endian form
            // nor the VAR_LONG form may appear as a run of bytes in the encoding.
            for (long plain : List.of(seed, left.get(1))) {
                // writeLong gives the fixed big-endian bytes, and VAR_LONG gives the
                // variable-length encoding.
                io.netty.buffer.ByteBuf fixed = Unpooled.buffer().writeLong(plain);
                io.netty.buffer.ByteBuf varying = Unpooled.buffer();
                net.minecraft.network.codec.ByteBufCodecs.VAR_LONG.encode(varying, plain);
                for (io.netty.buffer.ByteBuf form : List.of(fixed, varying)) {
                    assertFalse(java.util.Collections.indexOfSubList(bytes(wire, wire.length),
                            bytes(form.array(), form.writerIndex())) >= 0, "plain seed on the wire");
                }
            }
            ItemStack back = ItemStack.STREAM_CODEC.decode(buf);
            // Decoding restores the same item and components, seeds included.
            assertTrue(ItemStack.isSameItemSameComponents(stack, back), "the seeds come back whole");
        }
    }

    private static List<Byte> bytes(byte[] b, int n) {
        // Copies only the first n bytes, because a buffer's backing array can be longer than its
        // writerIndex.
        List<Byte> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(b[i]);
        return out;
    }

    // ---- A3 ----

    @Test
    void a3OpenABoosterBox() {
        CardSet set = CardSets.get("base1");
        // Two sealed Shadowless boxes with seed 5; opening uses one.
        hold(BoosterBoxItem.stack("base1", Variant.SHADOWLESS, 5L, null).copyWithCount(2));
        S.useItem(InteractionHand.MAIN_HAND);
        assertEquals(1, S.player.getMainHandItem().getCount());
        List<Long> seeds = new ArrayList<>();
        // Packs are gathered from inventory and drops, since any that do not fit fall beside the
        // player.
        for (ItemStack p : got(ModItems.BOOSTER_PACK.get())) {
            seeds.add(p.get(ModComponents.BOOSTER_SEED));
            assertEquals(Variant.SHADOWLESS, BoosterPackItem.variantOf(p));
        }
        // Sorted seed lists compare as multisets: each of boxPacks(5) appears once and nothing
        // else does.
        assertEquals(set.boxPacks(5L).stream().sorted().toList(), seeds.stream().sorted().toList(),
                "one pack per box seed (the one that did not fit fell beside the player)");
        // A sealed box adds a topper, here card 58 compared as its Unlimited ref.
        assertEquals(Map.of(ref("base1", 58), 1), cards(), "the topper of a sealed box");
        assertTrue(said().contains("tcgpacks.message.box_opened[36, "), said());
    }

    /** An opened box gives only its packs left, no toppers; a set without a box passes. */
    @Test
    void openedBoxGivesNoToppers() {
        // An opened box with three leftover seeds gives exactly three packs and no topper.
        hold(BoosterBoxItem.stack("sv8", Variant.UNLIMITED, 1L, List.of(3L, 4L, 5L)));
        S.useItem(InteractionHand.MAIN_HAND);
        assertEquals(3, count(ModItems.BOOSTER_PACK.get()));
        assertTrue(cards().isEmpty(), "no toppers twice");

        // A box whose set defines no box passes and stays in hand.
        ItemStack promos = new ItemStack(ModItems.BOOSTER_BOX.get());
        promos.set(ModComponents.BOOSTER_SET, "basep");
        hold(promos);
        assertEquals(InteractionResult.PASS, S.useItem(InteractionHand.MAIN_HAND));
        assertEquals(1, S.player.getMainHandItem().getCount());
    }

    // ---- A4 ----

    @Test
    void a4OpenASealedProduct() {
        // a theme deck: fixed cards and a coin
        hold(SealedProductItem.stack(CardSets.product("base1_theme_brushfire"), RandomSource.create(1)).copyWithCount(2));
        // Opening one of two theme decks leaves one.
        S.useItem(InteractionHand.MAIN_HAND);
        assertEquals(1, S.player.getMainHandItem().getCount());
        assertEquals(60, cards().values().stream().mapToInt(Integer::intValue).sum());
        // The deck's 60 cards include 24 copies of card 98, plus one coin.
        assertEquals(24, cards().get(ref("base1", 98)));
        assertEquals(1, count(ModItems.COIN.get()));
        // The summary line names the product and joins its parts with a middle dot.
        assertTrue(said().contains("tcgpacks.message.product_opened[Brushfire Theme Deck, "
                + "tcgpacks.tooltip.product_cards[60] · tcgpacks.tooltip.product_coins[1]]"), said());

        // a case of six boxes, and a collection of boosters, a promo, a nested product, drawn cards and paper
        S.player.getInventory().clearContent();
        // A case opens into six sealed boxes.
        hold(SealedProductItem.stack(CardSets.product("base1_case_1st"), RandomSource.create(2)));
        S.useItem(InteractionHand.MAIN_HAND);
        assertEquals(6, count(ModItems.BOOSTER_BOX.get()));
        got(ModItems.BOOSTER_BOX.get()).forEach(b -> assertFalse(BoosterBoxItem.isOpened(b)));
        // The premium collection yields six packs, one nested sv8_collection product, fixed cards
        // (one of 57, two of 195) and three paper.
        hold(SealedProductItem.stack(CardSets.product("sv8_premium_collection"), RandomSource.create(3)));
        S.useItem(InteractionHand.MAIN_HAND);
        assertEquals(6, count(ModItems.BOOSTER_PACK.get()));
        assertEquals(List.of("sv8_collection"), got(ModItems.SEALED_PRODUCT.get()).stream()
                .map(s -> s.get(ModComponents.PRODUCT)).toList());
        assertEquals(Map.of(ref("sv8", 57), 1, ref("sv8", 195), 2), cards());
        assertEquals(3, count(Items.PAPER));
        assertTrue(said().contains("tcgpacks.tooltip.product_products[1] · tcgpacks.tooltip.product_boosters[6] · "
                + "tcgpacks.tooltip.product_random_cards[2] · tcgpacks.tooltip.product_cards[1] · "
                + "tcgpacks.tooltip.product_item[3, item.minecraft.paper]"), said());
    }

    /** A product's contents follow its seed; a product of no known id passes. */
    @Test
    void productContentsFollowTheSeed() {
        SealedProduct etb = CardSets.product("sv8_etb");
        // Contents are fixed by the seed the stack was made with; the RandomSource passed to
        // contents does not change them, even for a copy.
        ItemStack a = SealedProductItem.stack(etb, RandomSource.create(9));
        List<Long> first = SealedProductItem.contents(a, RandomSource.create()).stream()
                .map(s -> s.get(ModComponents.BOOSTER_SEED)).toList();
        assertEquals(first, SealedProductItem.contents(a.copy(), RandomSource.create()).stream()
                .map(s -> s.get(ModComponents.BOOSTER_SEED)).toList());
        // The nine contents carry nine distinct pack seeds.
        assertEquals(9, first.stream().distinct().count());
        // A stack made from another seed gets different pack seeds.
        assertNotEquals(first, SealedProductItem.contents(SealedProductItem.stack(etb, RandomSource.create(10)),
                RandomSource.create()).stream().map(s -> s.get(ModComponents.BOOSTER_SEED)).toList());

        ItemStack unknown = new ItemStack(ModItems.SEALED_PRODUCT.get());
        unknown.set(ModComponents.PRODUCT, "no_such_product");
        hold(unknown);
        assertEquals(InteractionResult.PASS, S.useItem(InteractionHand.MAIN_HAND));
        // An unknown product id passes silently, with no message.
        assertTrue(S.player.getReceivedMessages().isEmpty());
    }

    // ---- A5 ----

    @Test
    void a5ViewACard() {
        CardData card = CardSets.card("base1", 4);
        // On this date the Shadowless print of card 4 must have a positive price.
        day(LocalDate.of(2003, 5, 1));
        hold(CardItem.stack(card, Variant.SHADOWLESS));
        S.useItem(InteractionHand.MAIN_HAND);
        CardScreen screen = assertInstanceOf(CardScreen.class, S.client.screen);
        GuiGraphics g = new GuiGraphics();
        screen.render(g, 0, 0, 0);
        long price = Market.cardPrice(S.client.level, card, Variant.SHADOWLESS);
        assertTrue(price > 0);
        // The info line carries the rarity key and the price for the client's day.
        assertTrue(g.drawnStrings().contains("tcgpacks.screen.info[tcgpacks.rarity.rare_holo, "
                + MoneyAPI.format(price) + "]"), g.drawnStrings()::toString);

        // a scanned misprint shows its flaw and names it
        ItemStack flawed = CardItem.stack(card, Variant.SHADOWLESS);
        // A Condition naming a misprint id; the card screen shows that misprint as a one-off.
        flawed.set(ModComponents.CONDITION, new com.obnerel.tcgpacks.grading.Condition(18, 18, 18, 18, 1L, "",
                0, "wrong_back"));
        hold(flawed);
        S.useItem(InteractionHand.MAIN_HAND);
        g = new GuiGraphics();
        S.client.screen.render(g, 0, 0, 0);
        assertTrue(g.drawnStrings().contains("tcgpacks.tooltip.one_off[tcgpacks.misprint.wrong_back]"),
                g.drawnStrings()::toString);
    }

    // ---- A6 ----

    /** Inventory clicks as the client sends them: pick up the slot, or right-click the carried stack onto it. */
    private static void click(int inventorySlot, int button) {
        // Hotbar indices map to the menu's hotbar row, so 3 becomes USE_ROW_SLOT_START + 3; other
        // indices are used unchanged.
        int slot = inventorySlot < Inventory.SELECTION_SIZE ? InventoryMenu.USE_ROW_SLOT_START + inventorySlot : inventorySlot;
        // Sent through the client game mode, so the server handles it as a real click; button 0
        // picks up or puts down, button 1 right-clicks the carried stack onto the slot.
        S.client.gameMode.handleInventoryMouseClick(S.client.player.inventoryMenu.containerId, slot, button,
                net.minecraft.world.inventory.ClickType.PICKUP, S.client.player);
    }

    @Test
    void a6SleeveAndToploadACardThenTakeThemOff() {
        CardData card = CardSets.card("base1", 2);
        // Three cards in slot 0, two sleeves in slot 1, five toploaders in slot 2.
        S.player.getInventory().setItem(0, CardItem.stack(card).copyWithCount(3));
        S.player.getInventory().setItem(1, new ItemStack(ModItems.CARD_SLEEVE.get(), 2));
        S.player.getInventory().setItem(2, new ItemStack(ModItems.TOPLOADER.get(), 5));
        S.sync();

        // a toploader needs a sleeve first
        click(2, 0);
        // Right-clicking toploaders onto a bare card is refused with needs_sleeve, and the next
        // click puts them back.
        click(0, 1);
        assertTrue(said().contains("tcgpacks.protection.needs_sleeve"), said());
        click(2, 0);

        // two sleeves cover two of the three cards; those come onto the cursor
        click(1, 0);
        // Right-clicking two sleeves onto three cards sleeves two, which move onto the cursor, and
        // leaves one bare card in slot 0.
        click(0, 1);
        assertEquals(1, S.player.getInventory().getItem(0).getCount());
        assertNull(Protection.of(S.player.getInventory().getItem(0)));
        ItemStack carried = S.player.inventoryMenu.getCarried();
        assertEquals(2, carried.getCount());
        assertEquals(Protection.SLEEVE, Protection.of(carried));
        // The sleeved pair is put in slot 3, then the toploaders are picked up and right-clicked
        // onto it.
        click(3, 0);
        click(2, 0);
        click(3, 1);
        assertEquals(Protection.TOPLOADER, Protection.of(S.player.getInventory().getItem(3)));
        // Two toploaders are used, one per card, so 3 of the 5 remain on the cursor.
        assertEquals(3, S.player.inventoryMenu.getCarried().getCount(), "one toploader a card");
        // A second right-click on cards already toploaded is refused.
        click(3, 1);
        assertTrue(said().contains("tcgpacks.protection.already"), said());
        click(2, 0);

        // sneak-use takes the top layer off, one layer at a time
        S.player.getInventory().selected = 3;
        S.client.player.getInventory().selected = 3;
        // Sneaking is set on both sides, so server and client agree on the sneak-use.
        S.player.setShiftKeyDown(true);
        S.client.player.setShiftKeyDown(true);
        // The first sneak-use strips the toploaders, bringing the count back to 3 + 2 = 5; the
        // second strips the sleeves, giving back both.
        S.useItem(InteractionHand.MAIN_HAND);
        assertEquals(Protection.SLEEVE, Protection.of(S.player.getMainHandItem()));
        assertEquals(5, count(ModItems.TOPLOADER.get()));
        S.useItem(InteractionHand.MAIN_HAND);
        assertNull(Protection.of(S.player.getMainHandItem()));
        assertEquals(2, count(ModItems.CARD_SLEEVE.get()));
        assertTrue(said().contains("tcgpacks.protection.removed[tcgpacks.protection.sleeve]"), said());
        assertTrue(S.client.gui.overlayMessage().getString().startsWith("tcgpacks.protection.removed"));
    }

    // ---- A7 ----

    @Test
    void a7FlipACoin() {
        // The coin is flipped twelve times, with 20 ticks between flips.
        hold(CoinItem.stack("flame_red", 1));
        List<String> sides = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            assertEquals(InteractionResult.CONSUME, S.useItem(InteractionHand.MAIN_HAND));
            // A second use straight after a flip passes and sends no message.
            assertEquals(InteractionResult.PASS, S.useItem(InteractionHand.MAIN_HAND), "cooling down");
            sides.add(S.client.gui.overlayMessage().getString());
            S.tick(20);
        }
        assertEquals(12, S.player.getReceivedMessages().size(), "one side a flip, none while cooling down");
        assertTrue(sides.contains("tcgpacks.coin.heads") && sides.contains("tcgpacks.coin.tails"), sides::toString);
    }

    // ---- A8 ----

    @Test
    void a8NamesAndTooltipsShowPricesOfTheDay() {
        CardSet set = CardSets.get("base1");
        // The name nests the set name and print key as translation arguments.
        ItemStack pack = BoosterPackItem.stack(set, Variant.FIRST_EDITION, 1L);
        assertEquals("item.tcgpacks.booster_pack.of[tcgpacks.variant.named[First Tide, tcgpacks.variant.1st]]",
                pack.getHoverName().getString());
        day(LocalDate.of(1999, 1, 1));
        // Before the set's release the tooltip reports it as unreleased.
        assertTrue(tooltip(pack, S.client.level).contains("tcgpacks.tooltip.unreleased[9, 1, 1999]"));

        day(LocalDate.of(1999, 2, 1));
        // Prices are read for the client level's day, so they follow the synced date.
        long feb = Market.boosterPrice(S.client.level, set, Variant.FIRST_EDITION);
        assertTrue(tooltip(pack, S.client.level).containsAll(List.of(
                "tcgpacks.tooltip.value[" + MoneyAPI.format(feb) + "]", "tcgpacks.tooltip.in_stores")));
        ItemStack tidalon = CardItem.stack(CardSets.card("base1", 2));
        // The Unlimited card print has no price yet on this date.
        assertTrue(tooltip(tidalon, S.client.level).contains("tcgpacks.tooltip.no_price"),
                "the Unlimited print has no price before its series starts");

        day(LocalDate.of(2020, 2, 1));
        long later = Market.boosterPrice(S.client.level, set, Variant.FIRST_EDITION);
        // By 2020 the pack price has risen, and the tooltip says collectors rather than in stores.
        assertTrue(later > feb);
        List<String> lines = tooltip(pack, S.client.level);
        assertTrue(lines.containsAll(List.of("tcgpacks.tooltip.value[" + MoneyAPI.format(later) + "]",
                "tcgpacks.tooltip.collectors")), lines::toString);
        assertTrue(tooltip(tidalon, S.client.level).stream().anyMatch(l ->
                l.contains("tcgpacks.tooltip.other_print[tcgpacks.variant.1st, ")), "other prints priced");
        // Server and client tooltips match, so both sides read the same day.
        assertEquals(tooltip(pack, S.server.overworld()), lines, "server and client agree on the day");
        // A long gap's wander lands on the next data point: its eve is one day's move off, not a step.
        long point = Market.boosterPrice(LocalDate.of(2026, 1, 1), set, Variant.FIRST_EDITION);
        // Prices on a data point and on its eve may differ by at most half a percent of the data
        // point.
        assertEquals(point, Market.boosterPrice(LocalDate.of(2025, 12, 31), set, Variant.FIRST_EDITION), point * 0.005);
    }

    /** An opened box is priced as its packs left; a case by its displays plus the markup. */
    @Test
    void boxAndProductPricesFollowTheirParts() {
        CardSet set = CardSets.get("base1");
        SealedProduct kase = CardSets.product("base1_case_1st");
        ItemStack product = SealedProductItem.stack(kase, RandomSource.create(1));
        // The case's name comes from its data, not from a translation key.
        assertEquals("First Tide 1st Edition Case", product.getHoverName().getString());
        day(LocalDate.of(1999, 1, 1));
        assertTrue(tooltip(product, S.client.level).contains("tcgpacks.tooltip.unreleased[9, 1, 1999]"));

        day(LocalDate.of(1999, 2, 1));
        long box = Market.boxPrice(S.client.level, set, Variant.FIRST_EDITION);
        // The case is valued as six boxes plus 15%, rounded, so a box of 10_000 gives
        // Math.round(69_000.0) = 69_000.
        assertTrue(tooltip(product, S.client.level).contains(
                "tcgpacks.tooltip.value[" + MoneyAPI.format(Math.round(6 * box * 1.15)) + "]"));
        ItemStack opened = BoosterBoxItem.stack("base1", Variant.FIRST_EDITION, 1L, List.of(1L, 2L, 3L));
        assertEquals("item.tcgpacks.booster_box.opened[tcgpacks.variant.named[First Tide, tcgpacks.variant.1st]]",
                opened.getHoverName().getString());
        // Three packs left of a full box are priced as three boosters.
        assertTrue(tooltip(opened, S.client.level).containsAll(List.of("tcgpacks.tooltip.box_left[3, 36]",
                "tcgpacks.tooltip.value[" + MoneyAPI.format(3 * Market.boosterPrice(S.client.level, set,
                        Variant.FIRST_EDITION)) + "]")));
    }

    // ---- A1 ----

    /** What the model overrides and the creative tab tell a stack by. */
    private static String key(ItemStack s) {
        // Cards are keyed by their ref; packs and boxes by item, set id and print id; products and
        // coins by their id component; anything else by item name.
        if (s.is(ModItems.CARD.get())) return "card " + CardItem.refOf(s);
        if (s.is(ModItems.BOOSTER_PACK.get()) || s.is(ModItems.BOOSTER_BOX.get())) {
            return s.getItem() + " " + s.get(ModComponents.BOOSTER_SET) + " " + BoosterPackItem.variantOf(s).id();
        }
        if (s.is(ModItems.SEALED_PRODUCT.get())) return "product " + s.get(ModComponents.PRODUCT);
        if (s.is(ModItems.COIN.get())) return "coin " + s.get(ModComponents.COIN);
        return s.getItem().toString();
    }

    @Test
    void a1CreativeTabListsTheGoods() {
        CreativeModeTab tab = TCGPacks.MAIN_TAB.get();
        // Building with operator permissions fills the display list read below.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, true,
                S.server.registryAccess()));
        List<String> shown = tab.getDisplayItems().stream().map(PackJobsTest::key).toList();

        List<String> want = new ArrayList<>();
        // Expected goods: for sets with boosters, a pack per print and a box where both set and
        // print define one; then every print and misprint of every card, every product and every
        // coin design.
        for (CardSet set : CardSets.all()) {
            for (Variant v : set.hasBoosters() ? set.variants() : List.<Variant>of()) {
                want.add(key(BoosterPackItem.stack(set, v, 0L)));
                if (set.box() != null && set.print(v).box() != null) {
                    want.add(key(BoosterBoxItem.stack(set.id(), v, 0L, null)));
                }
            }
            for (CardData card : set.cards()) {
                card.variants().forEach(v -> want.add(key(CardItem.stack(card, v))));
                card.misprints().forEach(v -> want.add(key(CardItem.stack(card, v))));
            }
        }
        CardSets.products().forEach(p -> want.add("product " + p.id()));
        CardSets.coinDesigns().forEach(d -> want.add("coin " + d));
        // Only missing goods fail; extra entries in the tab are allowed.
        assertEquals(List.of(), want.stream().filter(k -> !shown.contains(k)).toList(), "the data files' goods");
        assertTrue(want.contains(key(CardItem.stack(CardSets.card("base1", 58), Variant.UNLIMITED_ERROR))));
        // Spot checks that known goods made it into the expected list.
        assertTrue(want.containsAll(List.of("product sv8_etb", "coin flame_red", "tcgpacks:booster_box base1 1st")));
        // the other packages add theirs through the tab's contents event
        assertEquals(List.of(), Stream.of("tcgpacks:binder", "tcgpacks:card_sleeve", "tcgpacks:toploader",
                "tcgpacks:shelf", "tcgpacks:tcg_shop", "tcgpacks:storage_cabinet", "tcgpacks:card_box",
                "tcgpacks:pack_opener", "tcgpacks:play_table").filter(k -> !shown.contains(k)).toList());
        // The tab's icon is a booster pack.
        assertEquals(ModItems.BOOSTER_PACK.get(), tab.getIconItem().getItem());
    }

    // ---- A9 ----

    private static float property(ItemStack s, net.minecraft.resources.ResourceLocation name) {
        // Evaluates a registered item property on the client level for the client player, with
        // seed 0.
        return ItemProperties.evaluate(s, name, S.client.level, S.client.player, 0);
    }

    @Test
    void a9ItemModelKeysMatchModelKeys() {
        ItemStack first = CardItem.stack(CardSets.card("sv8", 57), Variant.UNLIMITED);
        // The card property is ModelKeys.card of the set index and number; the print property is
        // ModelKeys.print of the print id.
        assertEquals(ModelKeys.card(CardSets.index("sv8"), 57), property(first, TCGPacksClient.CARD_PROPERTY));
        assertEquals(ModelKeys.print("1st"),
                property(CardItem.stack(CardSets.card("base1", 4), Variant.FIRST_EDITION), TCGPacksClient.PRINT_PROPERTY));
        ItemStack slab = GradedCardItem.stack(new Slab(CardRef.of(CardSets.card("base1", 4), Variant.SHADOWLESS),
                18, 18, 18, 18, 9, false, 1L, "", 0L, ""));
        // A slab uses the same card and print keys as its card, here set index 0 and number 4.
        assertEquals(ModelKeys.card(0, 4), property(slab, TCGPacksClient.CARD_PROPERTY));
        assertEquals(ModelKeys.print("shadowless"), property(slab, TCGPacksClient.PRINT_PROPERTY));
        ItemStack pack = BoosterPackItem.stack(CardSets.get("duel_lob"), Variant.FIRST_EDITION, 3L);
        ItemStack box = BoosterBoxItem.stack("duel_lob", Variant.FIRST_EDITION, 3L, null);
        for (ItemStack s : List.of(pack, box)) {
            assertEquals(ModelKeys.set("duel_lob"), property(s, TCGPacksClient.SET_PROPERTY));
            // Packs and boxes share the set key and use the variant's modelIndex for print.
            assertEquals(Variant.FIRST_EDITION.modelIndex(), property(s, TCGPacksClient.PRINT_PROPERTY));
        }
        assertEquals(BoosterPackItem.motif(pack), property(pack, TCGPacksClient.MOTIF_PROPERTY));
        // Product keys are the product index plus one, so index 0 still differs from the plain
        // model's 0.
        assertEquals(CardSets.productIndex("sv8_etb") + 1f,
                property(SealedProductItem.stack(CardSets.product("sv8_etb"), RandomSource.create()),
                        TCGPacksClient.PRODUCT_PROPERTY));
        // The flame_red coin design evaluates to 1.
        assertEquals(1f, property(CoinItem.stack("flame_red", 1), TCGPacksClient.COIN_PROPERTY));
        // a stack that names nothing known shows the plain model
        ItemStack unknown = new ItemStack(ModItems.BOOSTER_PACK.get());
        unknown.set(ModComponents.BOOSTER_SET, "no_such_set");
        // An unknown set evaluates to 0, the plain model.
        assertEquals(0f, property(unknown, TCGPacksClient.SET_PROPERTY));
    }

    /** Every card print and every pack print of the tab gets its own pair of model keys. */
    @Test
    void modelKeysTellEveryPrintApart() {
        CreativeModeTab tab = TCGPacks.MAIN_TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, true,
                S.server.registryAccess()));
        List<List<Float>> cardKeys = new ArrayList<>();
        List<List<Float>> packKeys = new ArrayList<>();
        for (ItemStack s : tab.getDisplayItems()) {
            if (s.is(ModItems.CARD.get())) {
                cardKeys.add(List.of(property(s, TCGPacksClient.CARD_PROPERTY), property(s, TCGPacksClient.PRINT_PROPERTY)));
            } else if (s.is(ModItems.BOOSTER_PACK.get())) {
                packKeys.add(List.of(property(s, TCGPacksClient.SET_PROPERTY), property(s, TCGPacksClient.PRINT_PROPERTY)));
            }
        }
        // Distinct counts equal to the sizes mean no two cards and no two packs share a key pair.
        assertEquals(cardKeys.size(), cardKeys.stream().distinct().count());
        assertEquals(packKeys.size(), packKeys.stream().distinct().count());
        // A card key of 0 would mean the plain model.
        assertTrue(cardKeys.stream().allMatch(k -> k.get(0) > 0), "no card falls to the plain model");
    }

    // ---- A10 ----

    @Test
    void a10ConfigsAreRegisteredAndRead() {
        Map<ModConfig.Type, Object> specs = new HashMap<>();
        // Config specs the mod registered, keyed by their type.
        S.mod.getConfigs().forEach(c -> specs.put(c.getType(), c.getSpec()));
        assertEquals(Config.SPEC, specs.get(ModConfig.Type.COMMON));
        assertEquals(OpenFxConfig.SPEC, specs.get(ModConfig.Type.CLIENT));
        assertTrue(Config.SPEC.isLoaded() && OpenFxConfig.SPEC.isLoaded());

        // COMMON: the wholesale share a shop pays
        assertEquals(900, Market.wholesale(1000));
        Config.WHOLESALE_FACTOR.set(0.5);
        try {
            assertEquals(500, Market.wholesale(1000));
        } finally {
            Config.WHOLESALE_FACTOR.set(0.9);
        }

        // CLIENT: the opening sounds follow the volume, silent at 0
        for (double volume : new double[] {0.0, 1.0}) {
            OpenFxConfig.VOLUME.set(volume);
            // Sounds played so far; opening a pack at volume 0 must add none, and at 1.0 at least
            // one.
            int before = S.client.getSoundManager().played().size();
            hold(BoosterPackItem.stack(CardSets.get("base1"), 8L));
            S.useItem(InteractionHand.MAIN_HAND);
            S.tick(1);
            // The screen is closed so each pass opens a fresh reveal.
            S.client.setScreen(null);
            assertEquals(volume > 0, S.client.getSoundManager().played().size() > before, "volume " + volume);
        }

        // the config screen opens from the mod list and goes back
        Screen parent = new CardScreen(CardSets.card("base1", 2), Variant.UNLIMITED);
        // The config screen comes from the mod's IConfigScreenFactory, with parent as the screen
        // to return to.
        S.client.setScreen(S.mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(S.mod, parent));
        assertInstanceOf(ConfigurationScreen.class, S.client.screen);
        ((Button) S.client.screen.children().get(0)).onPress();
        // Pressing the first child, a button, returns to parent.
        assertEquals(parent, S.client.screen);
    }

    /** Compact money keeps three digits and moves up a suffix where rounding would print four. */
    @Test
    void compactMoneyRoundsIntoTheNextSuffix() {
        // Amounts read as cents: 99_949_999 is $999,499.99 and rounds to $999K, while 99_950_000
        // is $999,500, which would round to $1000K and so prints $1.00M.
        assertEquals("$999K", GuiText.compactMoney(99_949_999L));
        assertEquals("$1.00M", GuiText.compactMoney(99_950_000L));
        assertEquals("$1.00M", GuiText.compactMoney(99_999_000L));
        // The same carry happens at millions: $999,999,999.99 prints $1.00B.
        assertEquals("$1.00B", GuiText.compactMoney(99_999_999_999L));
        // A negative amount puts the sign before the dollar sign: -$1,500 prints -$1.50K.
        assertEquals("-$1.50K", GuiText.compactMoney(-150_000L));
        // Below the compact range it matches MoneyAPI.format.
        assertEquals(MoneyAPI.format(99_999L), GuiText.compactMoney(99_999L));
    }
}
