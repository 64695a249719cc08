/*
 * GameTests covering how cards of the "svp" promo set attach to the sets they were sold with.
 * Ownership comes from the sealed products. Grandmaster layouts append a set's promos after its
 * prints, and Master layouts leave them out. A binder saved before the promo sleeves existed must
 * keep its cards and gain the new sleeves, and "svp" can be filed as a set of its own. Each test
 * throws through `check` on the first failed condition, so `helper.succeed` is reached only when
 * all checks pass. The expected counts depend on the card data the game loads.
 */
package com.obnerel.tcgpacks.binder;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Promo cards in set binders.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class PromoBinderGameTests {

    /**
     * With `PrefixGameTestTemplate(false)`, every test loads this structure by its bare name,
     * without the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final String S151 = "sv3pt5";

    private PromoBinderGameTests() {
    }

    /** Fails the test with {@code message} unless {@code condition} holds. */
    private static void check(boolean condition, String message) {
        // The thrown exception fails the running test at once.
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** A set's cards' variants, the order sleeves are written in. */
    private static List<BinderLayout.Place> setOnly(String setId) {
        // The list is sorted on a copy, so the set's own card list keeps its order.
        List<CardData> cards = new ArrayList<>(CardSets.get(setId).cards());
        // Cards go in number order, and each card's variants go in the order the card lists them.
        // This is the order the Grandmaster layout must match for its first sleeves.
        cards.sort(Comparator.comparingInt(CardData::number));
        List<BinderLayout.Place> out = new ArrayList<>();
        for (CardData c : cards) {
            for (Variant v : c.variants()) {
                out.add(new BinderLayout.Place(c, v));
            }
        }
        return out;
    }

    /** Each promo belongs to the set of the products it came in. */
    @GameTest(template = TEMPLATE)
    public static void promosBelongToTheirSet(GameTestHelper helper) {
        // The first product listing an svp card names the set it belongs to.
        Map<Integer, String> fromProducts = new HashMap<>();
        // Products are read in `CardSets.products()` order, and `putIfAbsent` keeps the first set
        // seen for each promo number.
        for (SealedProduct p : CardSets.products()) {
            for (SealedProduct.CardEntry c : p.cards()) {
                if (c.set().equals("svp")) {
                    fromProducts.putIfAbsent(c.number(), p.set().id());
                }
            }
        }
        // A promo that no product lists maps to null, so `Objects.equals` passes only if its
        // `belongsTo` is null as well.
        for (CardData c : CardSets.get("svp").cards()) {
            check(Objects.equals(c.belongsTo(), fromProducts.get(c.number())),
                            "svp " + c.number() + " belongs to " + c.belongsTo()
                            + ", products say " + fromProducts.get(c.number()));
        }

        // 151's promos are SVP 046-053.
        List<Integer> of151 = CardSets.promosOf("sv3pt5").stream().map(CardData::number).toList();
        // List equality checks both the numbers and their order.
        check(of151.equals(List.of(46, 47, 48, 49, 50, 51, 52, 53)),
                        "151 promos: " + of151);

        // Solerian Fortunes' promos are SVP 069-084.
        List<CardData> pf = CardSets.promosOf("sv4pt5");
        // Only the size and the two ends are checked: 16 entries from 69 to 84.
        check(pf.size() == 16 && pf.get(0).number() == 69 && pf.get(15).number() == 84,
                        "Solerian Fortunes promos SVP 069-084");

        // Other sets: base1's promos come from basep, svp has none, and deck cards are no promos.
        check(CardSets.promosOf("base1").size() == 2
                        && CardSets.promosOf("base1").stream().allMatch(c1
                                        -> c1.set().id().equals("basep") && c1.number() > 100)
                        && CardSets.promosOf("svp").isEmpty(),
                        "no promos elsewhere");
        // Card 4 of base1 must report no owning set.
        check(CardSets.card("base1", 4).belongsTo() == null,
                        "Wildwood decks do not make First Tide cards promos");
        helper.succeed();
    }

    /** Grandmaster 151 is the set's 360 prints followed by its 8 promos. */
    @GameTest(template = TEMPLATE)
    public static void grandmaster151HoldsItsPromos(GameTestHelper helper) {
        // `grand` is the real layout, and `master` is the set-only order built by `setOnly`, which
        // it is compared against.
        List<BinderLayout.Place> grand = BinderLayout.of(BinderMode.GRANDMASTER, S151);
        List<BinderLayout.Place> master = setOnly(S151);

        // 368 = 360 prints + 8 promos.
        check(master.size() == 360 && grand.size() == 368,
                "360 + 8 sleeves, was " + grand.size());
        for (int i = 0; i < master.size(); i++) {
            check(grand.get(i).equals(master.get(i)) && !grand.get(i).promo(),
                            "sleeve " + i + " unchanged");
        }
        // Promo i sits at sleeve 360 + i and is svp 46 + i. For example, i = 5 gives sleeve 365
        // holding svp 51, which the `slotOf` check below confirms.
        for (int i = 0; i < 8; i++) {
            BinderLayout.Place p = grand.get(360 + i);
            check(p.promo() && p.card().set().id().equals("svp") && p.card().number() == 46 + i,
                            "promo sleeve " + (360 + i));
        }

        // The promos follow the set in number order.
        check(BinderLayout.slotOf(grand, new CardRef("svp", 51)) == 365,
                        "svp 51 in sleeve 365");

        // Another set's promo has no sleeve here.
        check(BinderLayout.slotOf(grand, new CardRef("svp", 75)) < 0,
                        "a Solerian Fortunes promo has no sleeve in 151");

        // A large binder gets 40 pages for the set and 1 for the promos.
        BinderData data = BinderSetup.create(BinderItem.Size.LARGE, BinderMode.GRANDMASTER, S151);
        // The stored page count must cover all 368 sleeves. The 360 prints alone take 40 pages, so
        // the promos add one more.
        check(data != null && data.pages() == 41,
                        "large binder: 41 pages (40 for the set + 1 for promos)");

        // Only the set's cards in it: not complete.
        for (int i = 0; i < 360; i++) {
            BinderLayout.Place p = grand.get(i);
            // `with` returns a new record, so `data` is reassigned. Each sleeve gets exactly the
            // card and variant its layout place names.
            data = data.with(i, CardRef.of(p.card(), p.variant()));
        }
        // Filling every print without any promo leaves the binder incomplete.
        check(Binder.filled(data) == 360 && !Binder.complete(data),
                        "all set cards, no promos: not complete");

        ItemStack stack = new ItemStack(ModItems.BINDER_LARGE.get());
        Binder.store(stack, data);

        // The binder sits in inventory slot 0, and the menu is built for that slot. Setting it as
        // `containerMenu` mirrors the state the network handler expects when it handles an action.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Inventory inv = player.getInventory();
        inv.setItem(0, stack);
        BinderMenu menu = new BinderMenu(1, inv, 0);
        player.containerMenu = menu;

        // Eight 151 promos and one from another set; sorting files only the 151 ones.
        for (int i = 0; i < 8; i++) {
            // Slots 1 to 8 hold svp 46 to 53, the promos of this set.
            inv.setItem(1 + i, CardItem.stack(CardSets.card("svp", 46 + i), Variant.UNLIMITED));
        }
        // Slot 9 holds a promo owned by sv4pt5, which has no sleeve in this layout.
        inv.setItem(9, CardItem.stack(CardSets.card("svp", 75), Variant.UNLIMITED));

        menu.handle(player, BinderMenu.Action.SORT, -1);
        // After sorting, all 368 places are filled, 360 prints plus the 8 promos.
        check(Binder.filled(menu.data()) == 368 && Binder.complete(menu.data()),
                        "368/368 complete, was " + Binder.filled(menu.data()));
        // The card with no matching sleeve must stay where it was.
        check(!inv.getItem(9).isEmpty(), "the Solerian Fortunes promo stays in the inventory");
        helper.succeed();
    }

    /**
     * Master lists only the set's own cards.
     */
    @GameTest(template = TEMPLATE)
    public static void masterHasNoPromos(GameTestHelper helper) {
        List<BinderLayout.Place> master = BinderLayout.of(BinderMode.MASTER, S151);
        // 207 places with no promo flag; svp 51 finds no slot below.
        check(master.size() == 207 && master.stream().noneMatch(BinderLayout.Place::promo),
                        "Master 151: 207, no promos");
        check(BinderLayout.slotOf(master, new CardRef("svp", 51)) < 0, "no sleeve for svp 51");
        check(BinderLayout.size(BinderMode.MASTER, "sv4pt5") == 245,
                        "Master Solerian Fortunes: 245");

        // A Master binder gets no promo sleeves, so the stored and computed page counts agree at
        // 23.
        BinderData data = BinderSetup.create(BinderItem.Size.LARGE, BinderMode.MASTER, S151);
        check(data.pages() == 23 && Binder.pages(data) == 23, "23 pages");
        check(Binder.freeSlotFor(data, new CardRef("svp", 51)) < 0, "the promo does not go in");
        helper.succeed();
    }

    /**
     * A binder saved with 40 pages keeps its cards and gains the promo sleeves.
     */
    @GameTest(template = TEMPLATE)
    public static void oldBinderKeepsItsCards(GameTestHelper helper) {
        // The saved record stores 40 pages and three cards: number 1 in slot 0 with no variant
        // key, number 1 reverse in slot 1, and number 207 in slot 359.
        String saved = "{\"mode\":\"grandmaster\",\"set\":\"" + S151 + "\","
                + "\"pages\":40,\"cards\":["
                + "{\"slot\":0,\"card\":{\"set\":\"" + S151 + "\",\"number\":1}},"
                + "{\"slot\":1,\"card\":{\"set\":\"" + S151 + "\",\"number\":1,\"variant\":\"reverse\"}},"
                + "{\"slot\":359,\"card\":{\"set\":\"" + S151 + "\",\"number\":207}}]}";

        // `getOrThrow` throws if the JSON does not decode, which fails the test.
        BinderData old = BinderData.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(saved))
                .getOrThrow();
        // The layout is rebuilt from the mode and set, not from the stored page count, so it
        // already includes the promo places.
        List<BinderLayout.Place> layout = Binder.layout(old);
        for (BinderData.Entry e : old.cards()) {
            check(Binder.accepts(old, e.slot(), e.card()),
                        "sleeve " + e.slot() + " still takes " + e.card());
            check(layout.get(e.slot()).accepts(e.card()) && !layout.get(e.slot()).promo(),
                            "and it is its sleeve");
        }
        // `Binder.pages` and `sleeves` derive the larger size while `old.pages()` still reads 40.
        // The stored value is not rewritten on read.
        check(Binder.pages(old) == 41 && Binder.sleeves(old) == 369
                        && old.pages() == 40,
                        "grows to 41 pages, stored 40");
        // 3 filled of the 368 layout places.
        check(Binder.total(old) == 368 && Binder.filled(old) == 3, "3/368");

        // A promo goes into one of the new sleeves.
        ItemStack stack = new ItemStack(ModItems.BINDER_LARGE.get());
        Binder.store(stack, old);
        ItemStack promo = CardItem.stack(CardSets.card("svp", 53), Variant.UNLIMITED);
        // Sleeve 367 = 360 + 7, the place for svp 53. An emptied stack shows `place` consumed the
        // card.
        check(Binder.place(stack, 367, promo) && promo.isEmpty(),
                        "svp 53 goes into the new last sleeve");
        // The data is read back from the stack to see what `place` stored.
        BinderData after = Binder.data(stack);
        check(after.at(367).equals(new CardRef("svp", 53)), "svp 53 at 367");
        for (BinderData.Entry e : old.cards()) {
            // Each of the three saved cards stays in its sleeve.
            check(e.card().equals(after.at(e.slot())), "sleeve " + e.slot() + " unchanged");
        }
        // The stored page count is left as it was.
        check(after.pages() == 40, "stored pages unchanged");

        // Encoding and decoding must give back an equal record, including the stored 40 pages.
        JsonElement json = BinderData.CODEC.encodeStart(JsonOps.INSTANCE, after).getOrThrow();
        check(BinderData.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(after),
                        "round trip");

        // Taking sleeve 367 returns svp 53 and drops the count back to the original 3.
        ItemStack back = Binder.take(stack, 367);
        check(CardItem.refOf(back).equals(new CardRef("svp", 53))
                        && Binder.filled(Binder.data(stack)) == 3, "and out again");
        helper.succeed();
    }

    /** The promo set can be filed as a binder set of its own. */
    @GameTest(template = TEMPLATE)
    public static void promoSetIsItsOwnBinderSet(GameTestHelper helper) {
        CardSet svp = CardSets.get("svp");
        // svp has no boosters yet is still listed in `all()`, so the setup screen offers it.
        check(svp != null && !svp.hasBoosters(), "svp without boosters");
        check(CardSets.all().contains(svp), "offered in the setup screen (all sets)");

        int cards = svp.cards().size();
        // Master counts one place per card, and Grandmaster counts one place per variant, as
        // `setOnly` does.
        check(BinderLayout.size(BinderMode.MASTER, "svp") == cards,
                        "Master svp: all " + cards);
        check(BinderLayout.size(BinderMode.GRANDMASTER, "svp")
                        == setOnly("svp").size(),
                        "Grandmaster svp: all prints");

        // A small binder holds the whole promo set.
        check(BinderSetup.fits(BinderItem.Size.SMALL, BinderMode.MASTER, "svp")
                        && BinderSetup.fits(BinderItem.Size.SMALL, BinderMode.GRANDMASTER, "svp"),
                        "fits a small binder");

        // A small Master binder for svp is set up and stored in a stack before anything is placed.
        BinderData data = BinderSetup.create(BinderItem.Size.SMALL, BinderMode.MASTER, "svp");
        ItemStack stack = new ItemStack(ModItems.BINDER.get());
        Binder.store(stack, data);
        // svp 51 is owned by sv3pt5, yet it still has a free sleeve here because this binder files
        // svp itself.
        int slot = Binder.freeSlotFor(data, new CardRef("svp", 51));
        check(slot >= 0 && Binder.place(stack, slot,
                        CardItem.stack(CardSets.card("svp", 51), Variant.UNLIMITED)),
                        "a 151 promo also goes into the promo set's own binder");
        // Reached only after every check above has passed.
        helper.succeed();
    }
}
