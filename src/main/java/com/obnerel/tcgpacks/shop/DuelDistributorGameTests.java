/*
 * Game tests that check the duel distributor counter of the card shop. They cover which sets and
 * sealed products each counter sells, that duel goods cost exactly the wholesale price, that a
 * shop menu stays valid only at its own counter block and buys only that counter's goods, the
 * distributor's stock rules, the booster buyer's list and the "next goods" date shown by an empty
 * counter. Each test asserts through check, which throws to fail the test, and ends with
 * helper.succeed(). The one test that changes a shared config value restores it in a finally
 * block.
 */
package com.obnerel.tcgpacks.shop;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.automat.BoosterBuyerBlockEntity;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.shop.TcgShopBlock.Counter;
import com.obnerel.tcgpacks.store.Product;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game-Tests für den Duel-Verteiler. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class DuelDistributorGameTests {

    /**
     * The class only holds static tests and is never instantiated.
     */
    private DuelDistributorGameTests() {}

    /**
     * Every test runs on this structure template; SHOP and STAND are positions relative to it.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final BlockPos SHOP = new BlockPos(6, 2, 6);
    /**
     * The stand is one block beside the shop along z, so the fake player is right next to the
     * counter when a menu's validity is checked.
     */
    private static final BlockPos STAND = new BlockPos(6, 2, 7);
    private static final Counter DUEL = Counter.DUEL;
    private static final Counter SPORT = Counter.SPORT;
    private static final Counter CRITTERS = Counter.CRITTERS;

    /**
     * Throwing GameTestAssertException fails the running game test with the given message.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new GameTestAssertException(message);
    }

    /**
     * Looks up the duel booster set used by several tests and fails at once if it is missing or
     * not flagged as duel.
     */
    private static CardSet lob() {
        CardSet set = CardSets.get("duel_lob");
        check(set != null && set.duel(), "the first duel set is there");
        return set;
    }

    @GameTest(template = TEMPLATE)
    public static void onlyDuelGoods(GameTestHelper helper) {
        // Counts the sets flagged duel, whether or not they are sold in shops.
        int duel = 0;
        for (CardSet set : CardSets.all()) {
            // Jedes Set gehört in genau einen Verteiler – und in den richtigen.
            check(ShopTrade.sells(DUEL, set) == (set.duel() && set.inShops()),
                    set.id() + " at the duel distributor");
            check(ShopTrade.sells(SPORT, set) == (set.sport() && set.inShops()),
                    set.id() + " at the sports distributor");
            check(ShopTrade.sells(CRITTERS, set) == (set.critters() && set.inShops()),
                    set.id() + " at the critter distributor");
            // The boolean overload is the older form: true must behave like the sports counter and
            // false like the critter counter.
            check(ShopTrade.sells(true, set) == ShopTrade.sells(SPORT, set)
                            && ShopTrade.sells(false, set) == ShopTrade.sells(CRITTERS, set),
                    set.id() + ": the old flag means the same");
            // Und genau EINEN.
            int at = (ShopTrade.sells(DUEL, set) ? 1 : 0)
                    + (ShopTrade.sells(SPORT, set) ? 1 : 0)
                    + (ShopTrade.sells(CRITTERS, set) ? 1 : 0)
                    + (ShopTrade.sells(Counter.ARCANE, set) ? 1 : 0);
            // A set sold in shops must be at exactly one of the four counters and a set not in
            // shops at none, so a set with two game flags, or none, shows up here as a count of 2
            // or 0.
            check(at == (set.inShops() ? 1 : 0), set.id() + ": exactly one counter, got " + at);
            if (set.duel()) duel++;
        }
        // At least three duel sets are expected: one with boosters and two starter decks.
        check(duel >= 3, duel + " duel sets (booster set and two starter decks)");

        // Versiegelte Ware folgt ihrem Set.
        for (SealedProduct p : CardSets.products()) {
            // A sealed product is sold at the duel counter exactly when its set is.
            check(ShopTrade.sells(DUEL, p.set()) == (p.set().duel() && p.set().inShops()),
                    p.id() + " at the duel distributor");
            if (p.set().duel()) {
                check(!ShopTrade.sells(CRITTERS, p.set()) && !ShopTrade.sells(SPORT, p.set()),
                        p.id() + ": not elsewhere");
            }
        }

        // Ohne Set oder ohne Verteiler ist nichts zu haben.
        check(!ShopTrade.sells(DUEL, null) && !ShopTrade.sells((Counter) null, lob()),
                "nothing without set or counter");

        // Der Verteiler überlebt das Netz; eine unbekannte Zahl wird der Critter-Verteiler.
        for (Counter c : Counter.values()) {
            // Counters are sent over the network as ordinals, so each ordinal must map back to the
            // same counter.
            check(Counter.byOrdinal(c.ordinal()) == c, c + " survives the network");
        }
        // Out-of-range ordinals, both above and below, fall back to the critter counter instead of
        // failing.
        check(Counter.byOrdinal(99) == CRITTERS && Counter.byOrdinal(-1) == CRITTERS,
                "an unknown counter is the critter distributor");

        // All checks passed, so the test is marked successful explicitly.
        helper.succeed();
    }

    /** Am Duel-Verteiler kostet die Ware genau den Großhandelspreis. */
    @GameTest(template = TEMPLATE)
    public static void priceIsExactlyWholesale(GameTestHelper helper) {
        CardSet set = lob();
        // The 24 boosters per display are used again in the stock test, where boosters equal
        // displays × 24.
        check(set.box() != null && set.box().packs() == 24, "a display holds 24 boosters");

        // Preis = Tagespreis × Großhandelsfaktor, zwanzig Tage nach dem Verkaufsstart.
        for (Variant v : new Variant[] { Variant.FIRST_EDITION, Variant.UNLIMITED }) {
            CardSet.Print print = set.print(v);
            check(print != null, v.id() + " print");
            // Prices are read twenty days after the print's sales start, a day on which the print
            // must be on sale.
            LocalDate day = print.from().plusDays(20);
            long pack = Market.boosterPrice(day, set, v);
            long box = Market.boxPrice(day, set, v);
            check(pack > 0 && box > 0, v.id() + ": shelf prices on " + day);

            // The false argument asks for the price as it is offered here, and that price must
            // equal the wholesale value of the market shelf price.
            check(ShopTrade.boosterPrice(day, set, v, false) == Market.wholesale(pack),
                    v.id() + ": booster = wholesale");
            check(ShopTrade.boxPrice(day, set, v, false) == Market.wholesale(box),
                    v.id() + ": display = wholesale");
            // Wholesale is the shelf price times the configured factor, rounded to the nearest
            // whole unit; for example, a shelf price of 400 with a factor of 0.5 would give 200.
            check(Market.wholesale(pack) == Math.round(pack * Config.WHOLESALE_FACTOR.get()),
                    v.id() + ": wholesale = market x factor");

            // Nicht vor dem Verkaufsstart, nicht nach dem Ende des Drucks.
            check(ShopTrade.boosterPrice(print.from().minusDays(1), set, v, false) < 0,
                    v.id() + ": not before release");
            // Only prints with an end date are checked after their run; an open-ended print has no
            // such day.
            if (print.until() != null) {
                check(ShopTrade.boxPrice(print.until().plusDays(1), set, v, false) < 0,
                        v.id() + ": not after the run");
            }
        }

        // Die Starter-Decks kosten ebenso den Großhandelspreis ihres Tagespreises.
        int decks = 0;
        // Both starter-deck sets must be duel sets without boosters.
        for (String id : new String[] { "duel_sdy", "duel_sdk" }) {
            CardSet deckSet = CardSets.get(id);
            check(deckSet != null && deckSet.duel() && !deckSet.hasBoosters(),
                    id + ": a duel set without boosters");
            for (SealedProduct p : CardSets.products()) {
                // Only the products that belong to the current deck set are priced.
                if (p.set() != deckSet) continue;
                LocalDate day = p.from().plusDays(10);
                long price = ShopTrade.productPrice(day, p, false);
                check(price > 0 && price == Market.wholesale(Market.productPrice(day, p)),
                        p.id() + ": deck at the wholesale price, got " + price);
                decks++;
            }
        }
        // Two deck sets with two products each give four.
        check(decks == 4, "four starter decks (two decks, two prints): " + decks);

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void menuBelongsToItsCounter(GameTestHelper helper) {
        // The block must be placed first, because menu validity is checked against the block at
        // this position.
        helper.setBlock(SHOP, ModBlocks.DUEL_DISTRIBUTOR.get());
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "duel_test"));
        BlockPos stand = helper.absolutePos(STAND);
        // The player stands centred on the stand block, next to the shop.
        player.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
        ContainerLevelAccess access = ContainerLevelAccess.create(
                helper.getLevel(), helper.absolutePos(SHOP));

        // Das Duel-Menü trägt nur die Duel-Flags.
        ShopMenu duelMenu = new ShopMenu(1, player.getInventory(), access, false, DUEL);
        // A duel menu sets only the duel flag; sport, critters and unlimited stay false.
        check(duelMenu.duel() && !duelMenu.sport() && !duelMenu.critters()
                && !duelMenu.unlimited(), "duel menu flags");
        check(duelMenu.counter() == DUEL, "the counter");
        check(duelMenu.stillValid(player), "valid at the duel distributor");
        // Ein Critter- oder Sport-Menü passt dort nicht hin.
        check(!new ShopMenu(2, player.getInventory(), access).stillValid(player),
                "a critter menu is not valid here");
        check(!new ShopMenu(3, player.getInventory(), access, false, SPORT).stillValid(player),
                "a sports menu is not valid here");

        // Gekauft wird nur, was am Tresen steht.
        player.containerMenu = duelMenu;
        // The inventory is measured as the sum of all stack counts, so any item received from a
        // purchase raises the total.
        int before = player.getInventory().items.stream().mapToInt(s -> s.getCount()).sum();
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER, "base1", 0, 1, Variant.UNLIMITED));
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER, "bb2000bc", 0, 1, Variant.UNLIMITED));
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_FURNISHING, "shelf", 0, 1, Variant.UNLIMITED));
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BINDER, "", 0, 1, Variant.UNLIMITED));
        int after = player.getInventory().items.stream().mapToInt(s -> s.getCount()).sum();
        // None of the four requests above, for those two set ids, a furnishing and a binder, may
        // add an item at the duel counter.
        check(before == after, "nothing but duel cards at the duel counter");

        // Am Critter-Verteiler ist das Duel-Menü ungültig, und sein Tresen verkauft keine Duel-Ware.
        helper.setBlock(SHOP, ModBlocks.TCG_SHOP.get());
        check(!duelMenu.stillValid(player), "the duel menu is not valid at the critter distributor");
        ShopMenu critterMenu = new ShopMenu(4, player.getInventory(), access);
        player.containerMenu = critterMenu;
        // Paying a large sum first means that a refused purchase below cannot be put down to a
        // lack of money.
        MoneyAPI.pay(player, MoneyAPI.dollars(1_000_000L));
        before = player.getInventory().items.stream().mapToInt(s -> s.getCount()).sum();
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER, "duel_lob", 0, 1, Variant.UNLIMITED));
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_PRODUCT, "duel_sdy_deck", 0, 1, Variant.UNLIMITED));
        after = player.getInventory().items.stream().mapToInt(s -> s.getCount()).sum();
        check(before == after, "no duel goods at the critter distributor");

        // Der Sport-Verteiler behält sein Menü über das alte Flag.
        helper.setBlock(SHOP, ModBlocks.SPORTS_DISTRIBUTOR.get());
        // The boolean constructor with true is the older sports form, and it must still be valid
        // at the sports distributor block.
        check(new ShopMenu(5, player.getInventory(), access, false, true).stillValid(player),
                "the sports distributor keeps its menu (and its registry id)");

        helper.succeed();
    }

    /** Der Vorrat des Duel-Verteilers richtet sich nach der Gruppe duel. */
    @GameTest(template = TEMPLATE)
    public static void stockOfTheDuelGroup(GameTestHelper helper) {
        // The stock factor is a shared config value, so it is saved here and restored in the
        // finally block; without that, later tests would see 1.0.
        double before = Config.STOCK_FACTOR.get();
        try {
            // A factor of 1.0 leaves the rule numbers unscaled, so the display counts below can be
            // compared directly.
            Config.STOCK_FACTOR.set(1.0);
            CardSet set = lob();
            // Das Set gehört zur Gruppe duel.
            check("duel".equals(DistributorStock.group(set)), "group duel, got " + DistributorStock.group(set));
            // 1st Edition hat mindestens sechs Displays, Unlimited mehr als viermal so viele.
            long first = DistributorStock.ruleDisplays(set, Variant.FIRST_EDITION);
            long unlimited = DistributorStock.ruleDisplays(set, Variant.UNLIMITED);
            // For example, if the first edition has 6 displays, the unlimited print needs more
            // than 24.
            check(first >= 6 && first * 4 < unlimited, "1st Edition " + first + " displays, Unlimited " + unlimited);
            // Stock is counted in boosters, so 30 unlimited displays would have to give a total of
            // 720.
            check(DistributorStock.total(DistributorStock.printKey(set, Variant.UNLIMITED)) == unlimited * 24,
                    "in boosters: 24 a display");
            // Und JEDE Duel-Ware hat ihren Vorrat, nicht einer für alle.
            for (SealedProduct p : CardSets.products()) {
                // Only duel products that are sold in shops and do not contain boxes are required
                // to have a stock of at least five under their own product key.
                if (p.set().duel() && p.boxes().isEmpty() && p.inShops()) {
                    check(DistributorStock.total(DistributorStock.productKey(p)) >= 5,
                            p.id() + ": a stock of its own");
                }
            }
        } finally {
            Config.STOCK_FACTOR.set(before);
        }
        helper.succeed();
    }

    /** Der Booster-Käufer kauft Duel-Booster. */
    @GameTest(template = TEMPLATE)
    public static void boosterBuyerBuysDuelBoosters(GameTestHelper helper) {
        // The list is built for a fixed day on which both prints of the duel booster set are
        // expected to be buyable.
        List<Product> list = BoosterBuyerBlockEntity.buyable(LocalDate.of(2002, 6, 1));
        check(list.contains(new Product("duel_lob", Variant.FIRST_EDITION)), "1st Edition on the list");
        check(list.contains(new Product("duel_lob", Variant.UNLIMITED)), "Unlimited on the list");
        // Die Starter-Decks haben keine Booster, also stehen sie nicht auf der Liste.
        check(list.stream().noneMatch(p -> p.setId().equals("duel_sdy")
                        || p.setId().equals("duel_sdk")),
                "starter decks have no boosters");
        helper.succeed();
    }

    /**
     * Ein leerer Verteiler nennt seine nächste Ware, und zwar die seines eigenen Tresens.
     */
    @GameTest(template = TEMPLATE)
    public static void emptyCounterNamesItsNextGoods(GameTestHelper helper) {
        // Der früheste Druck, den der Duel-Verteiler führt.
        LocalDate first = null;
        // Finds the earliest start date among all prints of sets that the duel counter sells.
        for (CardSet set : CardSets.all()) {
            if (!ShopTrade.sells(DUEL, set)) continue;
            for (Variant v : set.variants()) {
                var from = set.print(v).from();
                // The first date found is taken as is; after that a date replaces it only if it is
                // earlier.
                first = first == null || from.isBefore(first) ? from : first;
            }
        }
        // If no duel set has any print, first stays null and the test fails here instead of
        // throwing a null pointer error below.
        check(first != null, "duel prints exist");
        // On a day before any duel print, the next goods must be the earliest duel print found
        // above.
        check(first.equals(ShopTrade.nextGoods(DUEL, LocalDate.of(2001, 10, 20))),
                "duel distributor in Oct 2001: next goods " + ShopTrade.nextGoods(DUEL, LocalDate.of(2001, 10, 20))
                + ", first print " + first);
        // Nach dem letzten Set gibt es nichts mehr, und dann sagt er es auch.
        check(ShopTrade.nextGoods(DUEL, LocalDate.of(2100, 1, 1)) == null, "nothing after the last set");
        // Der Critter-Verteiler kennt seine eigenen Drucke, nicht die der anderen Spiele.
        LocalDate critters = ShopTrade.nextGoods(CRITTERS, LocalDate.of(1998, 12, 31));
        // The critter counter's next goods must fall strictly after the day asked about, taken
        // from its own prints.
        check(critters != null && critters.isAfter(LocalDate.of(1998, 12, 31)),
                "critter goods after 1998: " + critters);
        helper.succeed();
    }
}
