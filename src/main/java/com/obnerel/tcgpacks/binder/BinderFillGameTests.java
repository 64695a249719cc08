package com.obnerel.tcgpacks.binder;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxBlock;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.cardbox.CardBoxContents;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for filling a binder from a card box.
 *
 * <ul>
 *   <li>{@link #masterFillsEmptySleeves(GameTestHelper)} — Master: empty sleeves
 *       are filled, duplicates, taken sleeves and cards of other sets stay.</li>
 *   <li>{@link #grandmasterTakesExactPrint(GameTestHelper)} — Grandmaster: wrong
 *       prints stay, set cards and promos go to their own sleeves.</li>
 *   <li>{@link #customAndStrangersDoNothing(GameTestHelper)} — Custom, unset
 *       binders or a player who does not own the box: nothing.</li>
 *   <li>{@link #fullSetCelebrates(GameTestHelper)} — the last card completes the
 *       set: celebrated once, not a second time.</li>
 *   <li>{@link #sameAsByHand(GameTestHelper)} — filling gives the same binder as
 *       placing the cards by hand, and the result survives the codec.</li>
 *   <li>{@link #sneakClickOnBox(GameTestHelper)} — right-click on the box:
 *       sneaking fills, plain clicking passes.</li>
 * </ul>
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class BinderFillGameTests {
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Relative to the template; helpers convert it with absolutePos where world coordinates are
     * needed.
     */
    private static final BlockPos BOX = new BlockPos(8, 2, 6);

    /**
     * Holds static tests only.
     */
    private BinderFillGameTests() {}

    /** Listener player whose messages are captured. Creative switchable. */
    private static final class Listener extends Player {
        final List<String> keys = new ArrayList<>();
        private final boolean creative;

        Listener(Level level, boolean creative) {
            // A fresh random UUID per listener makes every call a different player, so a second
            // listener is never the box owner.
            super(level, BlockPos.ZERO, 0.0f, new GameProfile(UUID.randomUUID(), "binder-test"));
            this.creative = creative;
        }

        /**
         * Fixed flags so a test picks creative or survival without setting a game mode.
         */
        @Override public boolean isSpectator() { return false; }
        @Override public boolean isCreative() { return creative; }

        @Override
        public void displayClientMessage(Component message, boolean actionBar) {
            // Only translatable messages are kept, and only by key, which is what the checks
            // compare.
            if (message.getContents() instanceof TranslatableContents t) {
                keys.add(t.getKey());
            }
        }
    }

    private static void check(boolean condition, String message) {
        // Throwing this fails the running game test with the message.
        if (!condition) throw new GameTestAssertException(message);
    }

    /** A binder of the given size, set up for the mode and set. */
    private static ItemStack binder(final BinderItem.Size size, final BinderMode mode, final String set) {
        // Only SMALL maps to the small binder item; every other size gets the large one.
        final ItemStack stack = new ItemStack(
                size == BinderItem.Size.SMALL ? ModItems.BINDER.get() : ModItems.BINDER_LARGE.get());
        final BinderData data = BinderSetup.create(size, mode, set);
        // BinderSetup.create gives null when the mode and set do not fit this size; failing here
        // names the cause before any later step trips over missing data.
        check(data != null, mode + " " + set + " fits a " + size + " binder");
        Binder.store(stack, data);
        return stack;
    }

    private static CardRef ref(final String set, final int number, final Variant variant) {
        // CardRef stores the variant's id, not the enum.
        return new CardRef(set, number, variant.id());
    }

    /** A card box placed at BOX, owned by the given player and filled with the cards. */
    private static CardBoxBlockEntity box(
            final GameTestHelper helper, final UUID owner, final Map<CardRef, Integer> cards) {
        helper.setBlock(BOX, ModBlocks.CARD_BOX.get().defaultBlockState()
                .setValue(CardBoxBlock.FACING, Direction.WEST));
        final CardBoxBlockEntity box = (CardBoxBlockEntity) helper.getBlockEntity(BOX);
        check(box != null, "no card box block entity");
        box.setOwner(owner);
        // insert returns how many it took; anything short of n would throw off every count checked
        // later.
        cards.forEach((r, n) -> check(
                box.insert(CardBoxBlockEntity.cardStack(r, n)) == n, "box takes " + n + " " + r));
        return box;
    }

    /** Player standing next to the card box. */
    private static Listener player(final GameTestHelper helper, final boolean creative) {
        final Listener p = new Listener(helper.getLevel(), creative);
        final BlockPos at = helper.absolutePos(BOX);
        // Centred on the block south of the box and one block up.
        p.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 1.5);
        return p;
    }

    /** Every card in the box and the binder together, counted. */
    private static Map<CardRef, Integer> everything(final CardBoxBlockEntity box, final ItemStack binder) {
        final Map<CardRef, Integer> out = new HashMap<>();
        for (CardBoxContents.Entry e : box.contents().entries()) {
            out.merge(e.card(), e.count(), Integer::sum);
        }
        final BinderData data = Binder.data(binder);
        if (data != null) {
            for (BinderData.Entry e : data.cards()) out.merge(e.card(), 1, Integer::sum);
        }
        return out;
    }

    // ---- Master: empty sleeves are filled, the rest stays ----

    @GameTest(template = TEMPLATE)
    public static void masterFillsEmptySleeves(final GameTestHelper helper) {
        final Listener player = player(helper, false);
        final ItemStack binder = binder(BinderItem.Size.SMALL, BinderMode.MASTER, "base1");
        // A Voilazor already lies in the binder by hand, so both Voilazor in
        // the box stay behind.
        check(Binder.place(binder, 0, Binder.cardStack(ref("base1", 1, Variant.UNLIMITED))), "Voilazor by hand");
        final Map<CardRef, Integer> in = new HashMap<>();
        in.put(ref("base1", 1, Variant.UNLIMITED), 2);         // duplicate stays
        in.put(ref("base1", 4, Variant.UNLIMITED), 3);         // Charzodon = sleeve 4
        in.put(ref("base1", 4, Variant.FIRST_EDITION), 1);     // sleeve already taken, stays
        in.put(ref("base1", 58, Variant.FIRST_EDITION), 1);    // goes into sleeve 58
        in.put(ref("base2", 1, Variant.UNLIMITED), 1);         // no sleeve at all in a base1 binder
        final CardBoxBlockEntity box = box(helper, player.getUUID(), in);
        final Map<CardRef, Integer> before = everything(box, binder);
        // Taken before filling, so the loss can be measured exactly.
        final long total = box.total();

        final int moved = BinderItem.fillFromBox(player, binder, box);
        final BinderData data = Binder.data(binder);

        // Only one of the three Unlimited Charzodon and the 1st Edition Zappiku find a free
        // sleeve; with the Voilazor placed by hand the binder then holds 3.
        check(moved == 2, "two cards filed, were " + moved);
        check(box.total() == total - 2L, "box lost exactly two, has " + box.total());
        // Sleeves are numbered from 1 and indexed from 0, so sleeve 4 is at(3) and sleeve 58 is
        // at(57).
        check(ref("base1", 4, Variant.UNLIMITED).equals(data.at(3)),
                "Unlimited Charzodon in sleeve 4: " + data.at(3));
        check(ref("base1", 58, Variant.FIRST_EDITION).equals(data.at(57)),
                "1st Edition Zappiku in sleeve 58: " + data.at(57));
        check(box.count(ref("base1", 4, Variant.UNLIMITED)) == 2, "two Charzodon stay");
        check(box.count(ref("base1", 4, Variant.FIRST_EDITION)) == 1, "1st Edition Charzodon stays");
        check(box.count(ref("base1", 1, Variant.UNLIMITED)) == 2, "Voilazor duplicates stay");
        check(box.count(ref("base2", 1, Variant.UNLIMITED)) == 1, "Wildwood card stays");
        check(Binder.filled(data) == 3, "binder 3 filled, was " + Binder.filled(data));
        check(before.equals(everything(box, binder)), "no card lost or doubled");
        check(player.keys.contains("tcgpacks.binder.fill.done"), "message, got " + player.keys);

        // Second run: nothing more to file.
        player.keys.clear();
        check(BinderItem.fillFromBox(player, binder, box) == 0, "again: nothing more");
        check(player.keys.contains("tcgpacks.binder.fill.none"), "none message, got " + player.keys);
        check(before.equals(everything(box, binder)), "still nothing lost");
        // A game test must call succeed, or it runs until it times out.
        helper.succeed();
    }

    // ---- Grandmaster: only the exact print is taken ----

    @GameTest(template = TEMPLATE)
    public static void grandmasterTakesExactPrint(final GameTestHelper helper) {
        final Listener player = player(helper, false);
        final ItemStack binder = binder(BinderItem.Size.LARGE, BinderMode.GRANDMASTER, "base4");
        final Map<CardRef, Integer> in = new HashMap<>();
        in.put(ref("base4", 1, Variant.UNLIMITED), 2);          // one filed, the duplicate stays
        in.put(ref("base4", 2, Variant.FIRST_EDITION), 1);      // wrong print, stays
        final CardBoxBlockEntity box = box(helper, player.getUUID(), in);
        final Map<CardRef, Integer> before = everything(box, binder);

        check(BinderItem.fillFromBox(player, binder, box) == 1, "one card filed");
        check(box.count(ref("base4", 2, Variant.FIRST_EDITION)) == 1, "the wrong print stays in the box");
        check(box.count(ref("base4", 1, Variant.UNLIMITED)) == 1, "the duplicate stays");
        check(before.equals(everything(box, binder)), "no card lost or doubled");

        // A set card goes into its sleeve, a promo into its promo sleeve.
        final ItemStack gm = binder(BinderItem.Size.LARGE, BinderMode.GRANDMASTER, "sv3pt5");
        final List<BinderLayout.Place> layout = Binder.layout(Binder.data(gm));
        // get(0) needs the set to have at least one promo.
        final CardData promo = CardSets.promosOf("sv3pt5").get(0);
        final CardData first = CardSets.card("sv3pt5", 1);
        // The last listed variant is used, so the print comes from the card's own data and not
        // from a fixed guess.
        final Variant print = first.variants().get(first.variants().size() - 1);
        final Map<CardRef, Integer> in151 = new HashMap<>();
        in151.put(CardRef.of(promo, Variant.UNLIMITED), 1);
        in151.put(CardRef.of(first, print), 1);
        final CardBoxBlockEntity box151 = box(helper, player.getUUID(), in151);

        check(BinderItem.fillFromBox(player, gm, box151) == 2, "set card and promo filed");
        final BinderData data = Binder.data(gm);
        // slotOf gives a negative number when the card has no sleeve, so the bound check must come
        // before layout.get.
        final int promoSlot = BinderLayout.slotOf(layout, CardRef.of(promo, Variant.UNLIMITED));
        check(promoSlot >= 0 && layout.get(promoSlot).promo()
                        && CardRef.of(promo, Variant.UNLIMITED).equals(data.at(promoSlot)),
                "promo in its promo sleeve " + promoSlot);
        check(CardRef.of(first, print).equals(
                data.at(BinderLayout.slotOf(layout, CardRef.of(first, print)))), "print in its sleeve");
        check(box151.count(CardRef.of(promo, Variant.UNLIMITED)) == 0
                && box151.count(CardRef.of(first, print)) == 0, "both left the box");
        helper.succeed();
    }

    // ---- Custom binder and strangers untouched ----

    @GameTest(template = TEMPLATE)
    public static void customAndStrangersDoNothing(final GameTestHelper helper) {
        final Listener player = player(helper, false);
        final Map<CardRef, Integer> in = Map.of(ref("base1", 4, Variant.UNLIMITED), 3);
        final CardBoxBlockEntity box = box(helper, player.getUUID(), in);

        final ItemStack custom = binder(BinderItem.Size.SMALL, BinderMode.CUSTOM, "");
        check(BinderItem.fillFromBox(player, custom, box) == 0
                && Binder.filled(Binder.data(custom)) == 0, "Custom stays empty");
        check(player.keys.contains("tcgpacks.binder.fill.not_ordered"), "Custom message, got " + player.keys);

        // A binder that was never set up has no data and is left alone.
        final ItemStack unset = new ItemStack(ModItems.BINDER.get());
        // With no data the fill returns 0 and does not create data.
        check(BinderItem.fillFromBox(player, unset, box) == 0 && Binder.data(unset) == null,
                "unset binder stays unset");
        // Neither the Custom nor the unset binder took a card.
        check(box.count(ref("base1", 4, Variant.UNLIMITED)) == 3, "box untouched");

        // A player who does not own the box may not fill from it.
        final Listener stranger = player(helper, false);
        // This listener has its own UUID, not the one the box was given.
        final ItemStack master = binder(BinderItem.Size.SMALL, BinderMode.MASTER, "base1");
        check(BinderItem.fillFromBox(stranger, master, box) == 0
                && Binder.filled(Binder.data(master)) == 0, "stranger: nothing");
        check(stranger.keys.contains("tcgpacks.card_box.not_owner"), "not-owner message, got " + stranger.keys);
        check(box.count(ref("base1", 4, Variant.UNLIMITED)) == 3, "box untouched by the stranger");
        helper.succeed();
    }

    // ---- completing the set: celebrate, and only once ----

    @GameTest(template = TEMPLATE)
    public static void fullSetCelebrates(final GameTestHelper helper) {
        final Listener player = player(helper, true);            // creative still takes the cards from the box
        final ItemStack binder = binder(BinderItem.Size.SMALL, BinderMode.MASTER, "si1");
        final Map<CardRef, Integer> in = new HashMap<>();
        for (BinderLayout.Place p : Binder.layout(Binder.data(binder))) {
            // Two of each, so a spare of every card is still in the box on the second run, but
            // with every sleeve full it must not celebrate again.
            in.put(CardRef.of(p.card(), Variant.UNLIMITED), 2);  // one spare of each
        }
        final CardBoxBlockEntity box = box(helper, player.getUUID(), in);
        final long total = box.total();
        // Number of sleeves in the binder; each takes one card.
        final int n = Binder.total(Binder.data(binder));

        check(BinderItem.fillFromBox(player, binder, box) == n, "all " + n + " filed");
        check(Binder.complete(Binder.data(binder)), "binder complete");
        // Creative mode gets no free copies: the box loses exactly one card per sleeve.
        check(box.total() == total - n, "creative takes from the box as well: " + box.total());
        check(player.keys.contains("tcgpacks.binder.complete"), "celebrated, got " + player.keys);

        player.keys.clear();
        // The count is not checked here; only the messages matter.
        BinderItem.fillFromBox(player, binder, box);
        check(!player.keys.contains("tcgpacks.binder.complete"), "no second celebration");
        helper.succeed();
    }

    // ---- the loose way and the binder way land the same ----

    @GameTest(template = TEMPLATE)
    public static void sameAsByHand(final GameTestHelper helper) {
        final Listener player = player(helper, false);
        final Map<CardRef, Integer> in = new HashMap<>();
        // Charizard twice in every print, and eleven more cards across the set.
        final CardData charizard = CardSets.card("base1", 4);
        for (Variant v : charizard.variants()) in.put(CardRef.of(charizard, v), 2);
        // Numbers 10, 13, … 40 give eleven cards (10 + 3k for k = 0..10), none of them card 4, so
        // they never share a key with the prints above.
        for (int number = 10; number <= 40; number += 3) {
            in.put(ref("base1", number, Variant.UNLIMITED), 1);
        }
        final ItemStack filled = binder(BinderItem.Size.LARGE, BinderMode.GRANDMASTER, "base1");
        final CardBoxBlockEntity box = box(helper, player.getUUID(), in);
        BinderItem.fillFromBox(player, filled, box);

        // By hand: one of each, each into its free sleeve.
        final ItemStack byHand = binder(BinderItem.Size.LARGE, BinderMode.GRANDMASTER, "base1");
        // HashMap order is arbitrary; the equality below holds only because each card has its own
        // sleeve, so the order of placing does not matter.
        for (CardRef r : in.keySet()) {
            final ItemStack one = Binder.cardStack(r);
            final int slot = Binder.freeSlotFor(Binder.data(byHand), r);
            check(slot >= 0 && Binder.place(byHand, slot, one), "by hand: " + r);
        }
        final BinderData a = Binder.data(filled);
        check(a.equals(Binder.data(byHand)), "same as by hand:\n" + a + "\n" + Binder.data(byHand));

        // A round trip through the codec changes nothing.
        final BinderData loaded = BinderData.CODEC.parse(JsonOps.INSTANCE,
                BinderData.CODEC.encodeStart(JsonOps.INSTANCE, a).getOrThrow()).getOrThrow();
        check(loaded.equals(a), "saves and loads unchanged");
        // Grandmaster keeps one of each print, so the second copy of every print stays in the box.
        check(Binder.filled(a) == charizard.variants().size() + 11,
                "every print once and the eleven cards: " + Binder.filled(a));
        helper.succeed();
    }

    // ---- right-click on the box with the held binder ----

    @GameTest(template = TEMPLATE)
    public static void sneakClickOnBox(final GameTestHelper helper) {
        final Listener player = player(helper, false);       // survival player
        final ItemStack binder = binder(BinderItem.Size.SMALL, BinderMode.MASTER, "base1");
        player.setItemInHand(InteractionHand.MAIN_HAND, binder);
        final CardBoxBlockEntity box = box(helper, player.getUUID(),
                Map.of(ref("base1", 4, Variant.UNLIMITED), 1));

        final BlockPos at = helper.absolutePos(BOX);
        // A hit on the top face at the centre of the box block.
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        InteractionResult plain = binder.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        // A plain right-click passes and leaves the box as it was.
        check(plain == InteractionResult.PASS && box.total() == 1L, "without sneaking: pass, box keeps its card");

        // Sneaking is what turns the right-click into a fill.
        player.setShiftKeyDown(true);
        // The held stack is read again, so the checks see what the player actually holds after the
        // use.
        final InteractionResult sneak = player.getMainHandItem()
                .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        // consumesAction is true for a handled use, which covers both success results.
        check(sneak.consumesAction(), "sneaking: consumed, was " + sneak);
        check(box.isEmpty() && Binder.filled(Binder.data(player.getMainHandItem())) == 1,
                "card went into the held binder");
        helper.succeed();
    }
}
