/*
 * Game tests check the arcane_leg set as loaded from the mod's data. They check its card counts
 * per rarity and sheet group, its single print run, its distributor and booster price, how 20000
 * seeded packs compare with print-sheet odds, and its display, case and binders. Each test gets
 * the set through set(), which itself asserts that the set exists and is arcane. It then asserts
 * with check, so the first false condition fails the test.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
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
 * The arcane_leg set from the mod's data: its cards and sheet groups, the print sheets of
 * its packs, its prices, displays, case and binders.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ArcaneLegendsGameTests {
    private ArcaneLegendsGameTests() {}

    private static final String TEMPLATE = "gametest_platform";
    private static final String ID = "arcane_leg";
    /**
     * Sample size for the pack test: large enough that the rarest expectation, a rare at about 165
     * copies, can be held to a fixed tolerance.
     */
    private static final int PACKS = 20000;

    private static void check(boolean ok, String what) {
        if (!ok) throw new GameTestAssertException(what);
    }

    private static CardSet set() {
        // CardSets.get returns null for an unknown id; the check below throws before a null can
        // reach the callers.
        CardSet set = CardSets.get(ID);
        check(set != null && set.arcane(), "arcane_leg is an arcane set in the mod");
        return set;
    }

    /** The group mechanic: two slot places, two chances, one card. */
    private static int places(CardSet set, CardData card) {
        // A card in group x2 takes two places on its sheet and turns up twice as often; x1 and
        // ungrouped cards take one. Each sheet has 121 places: commons 29 + 46 × 2, uncommons 107
        // + 7 × 2, rares 121 × 1.
        return "x2".equals(set.groupOf(card.number())) ? 2 : 1;
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        // Every card carries the arcane block and no other game's data.
        Map<Rarity, Integer> n = new HashMap<>();
        Map<String, Integer> groups = new HashMap<>();
        // Walking numbers 1 to 310 also checks that numbering has no gaps.
        for (int nr = 1; nr <= 310; nr++) {
            CardData c = set.card(nr);
            check(c != null && c.arcane() != null && c.duel() == null && c.sport() == null,
                    "#" + nr);
            n.merge(c.rarity(), 1, Integer::sum);
            String g = set.groupOf(nr);
            // Sheet groups are x1 or x2 only, and never on a rare.
            check(g == null || ("x1".equals(g) || "x2".equals(g)) && c.rarity() != Rarity.RARE,
                    "#" + nr + ": group " + g);
            // The key joins the rarity with the group, so an ungrouped card counts under "…:null".
            groups.merge(c.rarity() + ":" + g, 1, Integer::sum);
        }
        // 121 rares + 114 uncommons + 75 commons = 310 cards, with no basic lands.
        check(set.cards().size() == 310 && n.getOrDefault(Rarity.RARE, 0) == 121
                        && n.getOrDefault(Rarity.UNCOMMON, 0) == 114 && n.getOrDefault(Rarity.COMMON, 0) == 75
                        && !n.containsKey(Rarity.BASIC_LAND),
                "counts " + n);
        // Cards per rarity and sheet group.
        check(groups.getOrDefault(Rarity.COMMON + ":x1", 0) == 29
                        && groups.getOrDefault(Rarity.COMMON + ":x2", 0) == 46
                        && groups.getOrDefault(Rarity.UNCOMMON + ":x1", 0) == 107
                        && groups.getOrDefault(Rarity.UNCOMMON + ":x2", 0) == 7,
                "sheet groups C1 29 / C2 46 / U1 107 / U2 7, got " + groups);
        // Release, the single print run, the distributor and the booster price.
        check(set.release().equals(LocalDate.of(1994, 6, 10)),
                "release " + set.release());
        check(set.variants().size() == 1
                        && set.print(Variant.UNLIMITED) != null
                        && set.print(Variant.UNLIMITED).until().equals(LocalDate.of(1994, 6, 30)),
                "one print until 30.06.1994");
        check(ShopTrade.sells(TcgShopBlock.Counter.ARCANE, set)
                        && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set),
                "only at the arcane distributor");
        // Prices are whole cents, so 245 is the 2.45 $ in the message.
        check(Market.boosterPrice(set.release(), set, Variant.UNLIMITED) == 245L,
                "2.45 $ on release, got " + Market.boosterPrice(set.release(), set, Variant.UNLIMITED));
        // One day inside the print window and one after its end.
        check(set.print(Variant.UNLIMITED).inStores(LocalDate.of(1994, 6, 20))
                        && !set.print(Variant.UNLIMITED).inStores(LocalDate.of(1994, 7, 15)),
                "in stores only in June 1994");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void packsFollowThePrintSheets(GameTestHelper helper) {
        CardSet set = set();
        // Seeding from the hash of the fixed id makes the 20000 packs the same on every run.
        RandomSource random = RandomSource.create(ID.hashCode());
        Map<Integer, Integer> seen = new HashMap<>();
        // Every pack 11+3+1, the last slot always a rare.
        for (int i = 0; i < PACKS; i++) {
            List<CardSet.Pull> pack = set.openPack(random);
            check(pack.size() == 15, "15 cards, got " + pack.size());
            int r = 0, u = 0, c = 0;
            for (CardSet.Pull p : pack) {
                Rarity rar = p.card().rarity();
                r += rar == Rarity.RARE ? 1 : 0;
                u += rar == Rarity.UNCOMMON ? 1 : 0;
                c += rar == Rarity.COMMON ? 1 : 0;
                seen.merge(p.card().number(), 1, Integer::sum);
            }
            check(r == 1 && u == 3 && c == 11, "sheets 1/3/11, got " + r + "/" + u + "/" + c);
            // Index 14 is the last of the 15 pulls, so the rare is expected in the final slot.
            check(pack.get(14).card().rarity() == Rarity.RARE, "the rare slot holds a rare");
        }
        // Every card turns up.
        check(seen.size() == 310, "every card drawn, got " + seen.size());
        // Expected count: packs × slots of its rarity × its group places / 121 places on each sheet.
        for (CardData card : set.cards()) {
            int slots = card.rarity() == Rarity.COMMON ? 11
                    : card.rarity() == Rarity.UNCOMMON ? 3 : 1;
            // Example: an x2 common gives 20000 × 11 × 2 / 121 ≈ 3636.4, and a rare gives 20000 ×
            // 1 × 1 / 121 ≈ 165.3.
            double want = PACKS * slots * places(set, card) / 121.0;
            int got = seen.getOrDefault(card.number(), 0);
            // Rares have the smallest expected counts and so the widest relative spread. With
            // these tolerances a rare may land within about ±66 of 165.3, and an x2 common within
            // about ±545 of 3636.4.
            double tolerance = card.rarity() == Rarity.RARE ? 0.4 : 0.15;
            check(Math.abs(got - want) < want * tolerance,
                    "#" + card.number() + ": " + got + " in 20000 packs, expected " + want);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void displayCaseAndBinder(GameTestHelper helper) {
        CardSet set = set();
        check(set.box() != null && set.box().packs() == 36, "36 boosters a display");
        // boxPacks(7) yields one long per pack in a display, and all 36 must differ.
        List<Long> packs = set.boxPacks(7);
        check(packs.size() == 36 && new HashSet<>(packs).size() == 36, "36 different packs");
        // Six displays to a case.
        SealedProduct c = CardSets.product("arcane_leg_case_unlimited");
        check(c != null && "case".equals(c.kind()) && c.boxCount() == 6, "a case of 6 displays");
        // Five days after the print run opens is a day with a box price.
        LocalDate day = set.print(Variant.UNLIMITED).from().plusDays(5);
        long box = Market.boxPrice(day, set, Variant.UNLIMITED);
        // Case price is six displays plus 15 %, rounded: a box of 1000 would give a case of 6900.
        check(box > 0 && Market.productPrice(day, c) == Math.round(6L * box * 1.15),
                c.id() + ": 6 displays + 15 %");
        List<ItemStack> got = SealedProductItem
                .contents(SealedProductItem.stack(c, RandomSource.create(5)),
                        RandomSource.create(6));
        Set<Long> seeds = new HashSet<>();
        for (var s : got) {
            check(BoosterBoxItem.setOf(s) == set
                            && BoosterPackItem.variantOf(s) == Variant.UNLIMITED,
                    c.id() + ": " + s);
            // Distinct BOOSTER_SEED values make the six displays open differently.
            seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
        }
        check(got.size() == 6 && seeds.size() == 6, "six displays with six seeds");
        // No starter deck; both binders hold all 310 cards.
        check(CardSets.product("arcane_leg_starter") == null, "no starter deck");
        check(BinderLayout.size(BinderMode.MASTER, ID) == 310
                && BinderLayout.size(BinderMode.GRANDMASTER, ID) == 310, "binders 310");
        helper.succeed();
    }
}
