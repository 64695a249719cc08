/*
 * Game tests for the duel_ct03 set, covering its card data, the contents of its six tin products
 * and their shop sale and prices. set() looks up the set and fails the test if it is missing.
 * tins() collects the registered products that belong to that set. The FROM and UNTIL constants
 * bound the tins' sale window and are shared by the tests here. As in the other tests, any failed
 * check throws, and only a run that passes every check reaches helper.succeed().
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
 * Game tests for the Collectible Tins 2003 set (duel_ct03): six cards, six
 * tins, each with five Unlimited boosters and one card of the set, sold at
 * the duel counter from FROM until UNTIL.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CollectibleTins2003GameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "duel_ct03";

    /**
     * FROM and UNTIL are package-private, so other classes in this package can read them too.
     */
    static final LocalDate FROM = LocalDate.of(2003, 9, 1);
    static final LocalDate UNTIL = LocalDate.of(2004, 8, 31);

    private CollectibleTins2003GameTests() {
    }

    /** Fails the test with the given message unless the condition holds. */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Each call repeats the lookup and the null check, so any caller gets a non-null set or a
     * failed test.
     */
    private static CardSet set() {
        CardSet set = CardSets.get(SET);
        check(set != null, "duel_ct03 loaded");
        return set;
    }

    private static List<SealedProduct> tins() {
        // The filter compares by reference, so a product counts only if it holds the very instance
        // CardSets.get returns. set() runs once per product inside the lambda. toList returns an
        // unmodifiable list.
        return CardSets.products().stream().filter(p -> p.set() == set()).toList();
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        // A duel set with no boosters and no display box; its cards reach players only through the
        // tins checked below.
        check(set.duel() && !set.hasBoosters() && set.box() == null, "a duel set without boosters or display");
        check(set.release().equals(FROM), "released " + FROM + ": " + set.release());

        check(set.cards().size() == 6, "six cards, not " + set.cards().size());
        for (CardData c : set.cards()) {
            check(c.rarity() == Rarity.RARE_SECRET, "#" + c.number() + " Secret Rare");
            // The printed number is the set number plus 6: #1 is BPT-007.
            check(String.format("BPT-%03d", 6 + c.number()).equals(c.printedNumber()),
                    "#" + c.number() + " " + c.printedNumber());
            // Each card must carry duel data and offer UNLIMITED but not FIRST_EDITION.
            check(c.duel() != null && c.has(Variant.UNLIMITED) && !c.has(Variant.FIRST_EDITION),
                    "#" + c.number() + ": one print");
            check(c.prices().at(FROM) > 0, "#" + c.number() + " priced from release");
        }
        // The set as a whole must offer exactly one print, UNLIMITED.
        check(set.variants().equals(List.of(Variant.UNLIMITED)), "one print: " + set.variants());

        // Appended behind duel_pgd.
        check(CardSets.ids().indexOf("duel_ct03") > CardSets.ids().indexOf("duel_pgd"),
                "appended behind duel_pgd");

        // The Master binder holds all six cards.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 6, "Master 6: " + BinderLayout.size(BinderMode.MASTER, SET));

        helper.succeed();
    }

    /**
     * Each tin holds one Unlimited booster of each of five sets and one card
     * of the set.
     */
    @GameTest(template = TEMPLATE)
    public static void tinsHoldBoostersAndTheirCard(GameTestHelper helper) {
        List<SealedProduct> tins = tins();
        check(tins.size() == 6, "six tins, not " + tins.size());

        // Maps card number to the copies found across all tins. It lives outside the loop so the
        // check after it sees every tin.
        Map<Integer, Integer> cardsSeen = new HashMap<>();
        for (SealedProduct tin : tins) {
            check("tin_large".equals(tin.kind()), tin.id() + " is a tin");
            check(tin.from().equals(FROM) && tin.until().equals(UNTIL),
                    tin.id() + " in the shops " + FROM + " - " + UNTIL);

            // Every tin is built with seed 9 and opened with seed 10, so each run sees the same
            // contents.
            List<ItemStack> got = SealedProductItem.contents(
                    SealedProductItem.stack(tin, RandomSource.create(9)), RandomSource.create(10));

            Map<String, Integer> boosters = new HashMap<>();
            int cards = 0;
            for (ItemStack s : got) {
                // Each stack is either a booster pack item or, otherwise, must be a card of this
                // set. Because check throws on a null ref first, ref.number() below is never
                // reached with null.
                if (s.getItem() instanceof BoosterPackItem) {
                    check(BoosterPackItem.variantOf(s) == Variant.UNLIMITED, tin.id() + ": Unlimited boosters");
                    boosters.merge(BoosterPackItem.setOf(s).id(), s.getCount(), Integer::sum);
                } else {
                    CardRef ref = CardItem.refOf(s);
                    check(ref != null && SET.equals(ref.set()), tin.id() + ": " + s);
                    cards += s.getCount();
                    cardsSeen.merge(ref.number(), s.getCount(), Integer::sum);
                }
            }
            // Map.equals requires exactly these five booster sets, one each, and no other booster.
            check(boosters.equals(Map.of("duel_lob", 1, "duel_mrd", 1, "duel_mrl", 1, "duel_psv", 1,
                            "duel_lon", 1)),
                    tin.id() + ": " + boosters);
            check(cards == 1, tin.id() + ": one card, got " + cards);
        }

        // Six tins, six different cards of the set, each card in exactly one tin.
        check(cardsSeen.keySet().equals(Set.of(1, 2, 3, 4, 5, 6)) && cardsSeen.values().stream().allMatch(n -> n == 1),
                "every card in exactly one tin: " + cardsSeen);

        helper.succeed();
    }

    /**
     * The tins sell only at the duel counter, from release until UNTIL, for
     * 19.99 $ on release, and are worth far more today.
     */
    @GameTest(template = TEMPLATE)
    public static void tinsAtTheDuelDistributor(GameTestHelper helper) {
        // The set must be sold at the DUEL counter and not at the CRITTERS counter.
        check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, set())
                && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set()), "duel distributor only");

        for (SealedProduct tin : tins()) {
            // A negative price means the tin is not on sale. The check one day before FROM and the
            // one ten days after UNTIL bracket the sale window from both sides.
            check(ShopTrade.productPrice(FROM.minusDays(1), tin, false) < 0, tin.id() + ": nothing before release");
            // 1999 is in cents, matching the 19.99 $ in the message.
            check(Market.productPrice(FROM, tin) == 1999, tin.id() + ": 19.99 $ on release, got " + Market.productPrice(FROM, tin));
            check(ShopTrade.productPrice(FROM.plusDays(30), tin, false) > 0, tin.id() + " in the shops");
            check(ShopTrade.productPrice(UNTIL.plusDays(10), tin, false) < 0, tin.id() + ": gone after " + UNTIL);
            // 19_990 is ten times the 1_999 release price, so today's price must exceed ten times
            // that.
            check(Market.productPrice(LocalDate.of(2026, 9, 1), tin) > 19_990, tin.id() + " a collectors' piece today");
        }

        // In 2004 each card alone is worth less than a tin.
        LocalDate inTrade = LocalDate.of(2004, 1, 15);
        for (CardData c : set().cards()) {
            // Each card alone, in its UNLIMITED print, must be worth less than the 1_999 tin
            // price.
            check(Market.cardPrice(inTrade, c, Variant.UNLIMITED) < 1_999, "#" + c.number()
                    + " worth less than a tin in trade: " + Market.cardPrice(inTrade, c, Variant.UNLIMITED));
        }

        helper.succeed();
    }

}
