/*
 * Game tests for the tin set, covering its card data, the six sealed tins and what opening one
 * yields, and when shops sell them and at what price. Every test goes through check, which throws
 * on a false condition so the framework fails the test with that message; helper.succeed() is
 * reached only after every check passes. set() resolves the card set or fails, and tins() selects
 * the sealed products belonging to it. The tests share only the static dates FROM and UNTIL, which
 * bound the shop window.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Collector's Tins: six of them, each holding boosters and one card of the
 * set — {@link #tinsHoldBoostersAndTheirCard}. They are sold at the duel
 * distributor during their shop period —
 * {@link #tinsAtTheDuelDistributor}.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CollectorTinsGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "duel_bpt";

    /** The period the tins are in the shops. */
    static final LocalDate FROM = LocalDate.of(2002, 10, 4);
    /**
     * Last shop day; the tests probe one day before FROM and ten days after UNTIL to bracket the
     * window.
     */
    static final LocalDate UNTIL = LocalDate.of(2003, 8, 31);

    private CollectorTinsGameTests() {}

    /**
     * Returns nothing; a false assertion ends the running test at once with the message.
     */
    private static void check(boolean assertion, String message) {
        if (!assertion) throw new GameTestAssertException(message);
    }

    /**
     * Fails instead of returning null, so callers can dereference the result directly.
     */
    private static CardSet set() {
        CardSet set = CardSets.get(SET);
        check(set != null, SET + " loaded");
        return set;
    }

    private static List<SealedProduct> tins() {
        // Compares by identity with the instance CardSets.get returns, calling set() once per
        // product; the result is empty if no product matches.
        return CardSets.products().stream().filter(p -> p.set() == set()).toList();
    }

    /** The set file stands on its own: a duel set with no boosters of its own. */
    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        // A null box() means the set has no display, as a booster-less duel set should.
        check(set.duel() && !set.hasBoosters() && set.box() == null, "a duel set without boosters or display");
        check(set.release().equals(FROM), "released " + FROM + ": " + set.release());

        // the tin contents: six cards, all Secret Rares in a single print
        check(set.cards().size() == 6, "six cards, not " + set.cards().size());
        for (CardData c : set.cards()) {
            check(c.rarity() == Rarity.RARE_SECRET, "#" + c.number() + " Secret Rare");
            // For example, number 3 must be printed "BPT-003".
            check(("BPT-%03d").formatted(c.number()).equals(c.printedNumber()), "#" + c.number() + " " + c.printedNumber());
            check(c.duel() != null && c.has(Variant.UNLIMITED) && !c.has(Variant.FIRST_EDITION), "#" + c.number() + ": one print");
            // prices() with no variant is read on release day and must already be positive.
            check(c.prices().at(FROM) > 0, "#" + c.number() + " priced from release");
        }
        check(set.variants().equals(java.util.List.of(Variant.UNLIMITED)), "one print: " + set.variants());

        // the set id is appended behind duel_mrl
        check(CardSets.ids().indexOf(SET) > CardSets.ids().indexOf("duel_mrl"), "appended behind duel_mrl");

        // The Master binder must have exactly one slot per card, matching the six cards above.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 6, "Master 6: " + BinderLayout.size(BinderMode.MASTER, SET));
        helper.succeed();
    }

    /** Six tins; each holds boosters (2 LOB / 2 MRD / 1 MRL) and its card. */
    @GameTest(template = TEMPLATE)
    public static void tinsHoldBoostersAndTheirCard(GameTestHelper helper) {
        List<SealedProduct> tins = tins();
        check(tins.size() == 6, "six tins, not " + tins.size());
        // Copies per card number, summed across every tin, for the cross-tin check below.
        Map<Integer, Integer> cardsSeen = new HashMap<>();
        for (SealedProduct tin : tins) {
            check("tin_large".equals(tin.kind()), tin.id() + " is a tin");
            check(tin.from().equals(FROM) && tin.until().equals(UNTIL), tin.id() + " in the shops " + FROM + " - " + UNTIL);
            // Fixed seeds make both the tin stack and its opening repeatable, and every tin uses
            // the same pair.
            List<ItemStack> got = SealedProductItem.contents(SealedProductItem.stack(tin, RandomSource.create(9)), RandomSource.create(10));
            Map<String, Integer> boosters = new HashMap<>();
            int cards = 0;
            for (ItemStack s : got) {
                if (s.getItem() instanceof BoosterPackItem) {
                    check(BoosterPackItem.variantOf(s) == Variant.UNLIMITED, tin.id() + ": Unlimited boosters");
                    // Counts are summed per set id, so two stacks of one pack count the same as
                    // one stack of two.
                    boosters.merge(BoosterPackItem.setOf(s).id(), s.getCount(), Integer::sum);
                } else {
                    // Any stack that is not a booster must be a card of this set; a null ref fails
                    // the check before ref.number() is reached.
                    CardRef ref = CardItem.refOf(s);
                    check(ref != null && SET.equals(ref.set()), tin.id() + ": " + s);
                    cards += s.getCount();
                    cardsSeen.merge(ref.number(), s.getCount(), Integer::sum);
                }
            }
            // Exact map equality, so an extra set or a wrong count fails.
            check(boosters.equals(Map.of("duel_lob", 2, "duel_mrd", 2, "duel_mrl", 1)), tin.id() + ": " + boosters);
            check(cards == 1, tin.id() + ": one card, got " + cards);
        }
        // six tins, six distinct cards between them
        check(cardsSeen.keySet().equals(java.util.Set.of(1, 2, 3, 4, 5, 6)) && cardsSeen.values().stream().allMatch(n -> n == 1),
                "every card in exactly one tin: " + cardsSeen);
        helper.succeed();
    }

    /** They belong to the distributor's counter while the shops stock them. */
    @GameTest(template = TEMPLATE)
    public static void tinsAtTheDuelDistributor(GameTestHelper helper) {
        check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, set()) && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set()),
                "duel distributor only");
        for (SealedProduct tin : tins()) {
            // A negative shop price means not on offer; here that is the day before release.
            check(ShopTrade.productPrice(FROM.minusDays(1), tin, false) < 0, tin.id() + ": nothing before release");
            // Prices are in cents: 1_999 is 19.99 $, read from the market rather than from the
            // shop offer.
            check(Market.productPrice(FROM, tin) == 1_999, tin.id() + ": 19.99 $ on release, got " + Market.productPrice(FROM, tin));
            check(ShopTrade.productPrice(FROM.plusDays(30), tin, false) > 0, tin.id() + " in the shops");
            // Ten days past UNTIL, the tins must be off the shelves.
            check(ShopTrade.productPrice(UNTIL.plusDays(10), tin, false) < 0, tin.id() + ": gone after " + UNTIL);
            // 99_950 cents is 999.50 $.
            check(Market.productPrice(LocalDate.of(2026, 9, 1), tin) > 99_950, tin.id() + " a collectors' piece today");
        }

        // each card alone is worth less than a whole tin while it is in trade
        LocalDate inTrade = LocalDate.of(2003, 1, 15);
        for (CardData c : set().cards()) {
            // The date lies inside the shop window, and each single card must stay below the 1_999
            // tin price.
            check(Market.cardPrice(inTrade, c, Variant.UNLIMITED) < 1_999,
                    "#" + c.number() + " worth less than a tin in trade: " + Market.cardPrice(inTrade, c, Variant.UNLIMITED));
        }
        helper.succeed();
    }
}
