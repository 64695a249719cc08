/*
 * Game tests that load the baseball set bb2000bc through CardSets and check it from several sides:
 * the card data and set prices, that non-sports critter sets carry no sports data, the drawn rates
 * of parallels and inserts over many seeded packs, the box seeds and hit tiers, and the price
 * calendar. Each test gets the set through set() and reports failures through check(), which
 * throws the framework's assertion exception, so the first broken rule ends the test. The critter
 * test takes its list of sports ids from SportPipelineGameTests.sportSoll(), so both classes
 * depend on the same JSON resource.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.open.PackOpening;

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
 * The baseball set bb2000bc, checked in the game: the set file, the pack
 * odds, the box and its hits, and the prices along the calendar.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SportCardGameTests {
  private static final String TEMPLATE = "gametest_platform";
  private static final String SET = "bb2000bc";

  /**
   * Packs opened by packsFollowTheOdds; the tolerances there scale with one over its square root,
   * so lowering it widens every accepted band.
   */
  private static final int PACKS = 20_000;

  /** Pack odds of each insert group: one in so many packs. */
  private static final Map<String, Integer> INSERTS = Map.of(
      "bidding_for_the_call", 16, "teen_idols", 16,
      "meteoric_rise", 24, "rookie_class_2000", 24);

  /** Number of cards in each insert group. */
  private static final Map<String, Integer> INSERT_SIZE = Map.of(
      "bidding_for_the_call", 15, "teen_idols", 15,
      "meteoric_rise", 10, "rookie_class_2000", 10);

  private SportCardGameTests() {}

  private static void check(boolean condition, String message) {
    if (!condition) {
      throw new GameTestAssertException(message);
    }
  }

  /**
   * Fails the test instead of returning null, so callers can use the result directly.
   */
  private static CardSet set() {
    final var set = CardSets.get(SET);
    check(set != null, "bb2000bc loaded");
    return set;
  }

  @GameTest(template = TEMPLATE)
  public static void setFileIsComplete(final GameTestHelper helper) {
    final var set = set();
    check(set.sport() && "baseball".equals(set.game()), "a baseball set");
    check(set.release().getYear() == 2000 && set.release().getMonthValue() == 7,
        "released July 2000");

    var veterans = 0;
    var prospects = 0;
    var rookies = 0;
    final var groups = new HashMap<String, Integer>();
    final var codes = new HashSet<String>();
    // Every card is checked for sports data, prices and a refractor; base cards and insert cards
    // then follow separate rules and tallies.
    for (final var c : set.cards()) {
      final var s = c.sport();
      check(s != null && s.player() != null && !s.player().isEmpty(), "#" + c.number() + " has a player");
      check(c.name().equals(s.player()), "#" + c.number() + " is named after its player");
      check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
      check(c.has(Variant.REFRACTOR), "#" + c.number() + " has a Refractor");
      // Every print a card has must be priced and be either the regular print or a parallel.
      for (final var v : c.variants()) {
        check(!c.prices(v).isEmpty(), "#" + c.number() + " " + v.id() + " priced");
        check(v == Variant.UNLIMITED || v.parallel(), "#" + c.number() + " only sports prints");
      }

      // A null group marks a base card; these must lie in numbers 1 to 440 and carry both
      // Retro/Future prints.
      if (s.group() == null) {
        check(c.number() >= 1 && c.number() <= 440, "base #" + c.number() + " in 1-440");
        check(c.has(Variant.RETRO) && c.has(Variant.RETRO_REFRACTOR), "#" + c.number() + " in Retro/Future");
        check(c.rarity() == (s.rookie() ? Rarity.SPORT_ROOKIE : Rarity.SPORT_BASE), "#" + c.number() + " rarity");
        check(c.printedNumber().equals(Integer.toString(c.number())), "#" + c.number() + " printed as such");
        // Any category other than Veteran counts as a prospect; veterans may only sit at numbers
        // up to 140.
        if ("Veteran".equals(c.category())) {
          veterans++;
          check(c.number() <= 140, "veterans are 1-140");
        } else {
          prospects++;
        }
        if (s.rookie()) {
          rookies++;
        }
      } else {
        check(c.rarity() == Rarity.SPORT_INSERT, c.printedNumber() + " is an insert");
        check(!c.has(Variant.RETRO), c.printedNumber() + " has no Retro/Future");
        // A null code fails before add runs; a repeated code fails because add returns false.
        check(s.code() != null && codes.add(s.code()), "insert code " + s.code() + " once");
        check(c.number() > 500, "insert number " + c.number() + " apart from the base numbers");
        groups.merge(s.group(), 1, Integer::sum);
      }
    }
    // Together 140 + 300 = 440 base cards, the size of the 1-440 range, and the tally must equal
    // INSERT_SIZE exactly, 15 + 15 + 10 + 10 = 50 inserts.
    check(veterans == 140 && prospects == 300, veterans + " veterans, " + prospects + " rookies/prospects");
    check(rookies > 30, rookies + " cards with the RC mark");
    check(groups.equals(INSERT_SIZE), "insert groups " + groups);

    // The release-day box price is 24 packs at the release-day pack price: 24 x 300 = 7200.
    check(set.box() != null && set.box().packs() == 24, "hobby box of 24 packs");
    check(set.boosterPrices().at(set.release()) == 300L, "pack $3 on release day");
    check(set.box().prices().at(set.release()) == 7200L, "box $72 on release day");
    check(set.variants().equals(List.of(Variant.UNLIMITED)), "only the regular print is sold as packs");
    check(set.modern(), "one print, no 'Unlimited' in its names");

    // Card 419 spot-checks one known player, and the name from CardItem.displayName must carry the
    // print.
    final var zito = set.card(419);
    check(zito != null && zito.sport().player().contains("Zitano"), "#419 Barney Zitano");
    check(CardItem.displayName(zito, Variant.REFRACTOR).getString().contains("Refractor"), "print in the name");
    helper.succeed();
  }

  /** The trading card games must not inherit athletes. */
  @GameTest(template = TEMPLATE)
  public static void critterSetsStayCritters(final GameTestHelper helper) {
    var pokemon = 0;
    // Sets listed as sports sets, and duel, arcane or antique sets, are skipped; every other set
    // must be a critter set whose cards all lack sports data.
    final var sports = SportPipelineGameTests.sportSoll().keySet();
    check(sports.contains("bb2000bc"), "bb2000bc has a Sport-Steckbrief");
    for (final var s : CardSets.all()) {
      if (sports.contains(s.id()) || s.duel() || s.arcane() || s.antique()) {
        continue;
      }
      check(!s.sport() && s.critters() && "critters".equals(s.game()), s.id() + " is a critter set");
      for (final var c : s.cards()) {
        check(c.sport() == null, s.id() + " #" + c.number() + " has no sports data");
      }
      pokemon++;
    }
    // More than five sets must reach the checks, so the loop cannot pass by skipping everything.
    check(pokemon > 5, "critter sets present");
    helper.succeed();
  }

  /** Twenty thousand packs pin down the odds of the parallels and inserts. */
  @GameTest(template = TEMPLATE, timeoutTicks = 600)
  public static void packsFollowTheOdds(final GameTestHelper helper) {
    final var set = set();
    final var count = new HashMap<String, Integer>();
    // A fixed master seed gives each pack its own RandomSource from nextLong, so the run repeats
    // exactly and the values one pack consumes do not shift the seeds of later packs.
    final var random = RandomSource.create(2000L);

    for (var n = 0; n < PACKS; n++) {
      final var pulls = set.openPack(RandomSource.create(random.nextLong()));
      check(pulls.size() == 4, "pack of " + pulls.size());
      for (final var p : pulls) {
        final var v = p.variantIn(Variant.UNLIMITED);
        check(p.card().has(v), "#" + p.card().number() + " drawn as " + v.id());
        final var s = p.card().sport();
        // Pulls are tallied under keys such as base/refractor or teen_idols/unlimited: the group,
        // or base, then the print id.
        final var key = s.group() == null ? "base/" + v.id() : s.group() + "/" + v.id();
        count.merge(key, 1, Integer::sum);
      }
    }

    // Expected rates per pack; each insert refractor is ten times rarer than its group, so
    // teen_idols at 1 in 16 gives 0.0625 regular and 0.00625 refractor.
    final var want = new HashMap<String, Double>();
    want.put("base/retro", 1.0 / 6);
    want.put("base/refractor", 1.0 / 12);
    want.put("base/retro_refractor", 1.0 / 60);
    for (final var e : INSERTS.entrySet()) {
      want.put(e.getKey() + "/unlimited", 1.0 / e.getValue());
      want.put(e.getKey() + "/refractor", 1.0 / (e.getValue() * 10));
    }

    for (final var e : want.entrySet()) {
      final var got = (double) count.getOrDefault(e.getKey(), 0) / PACKS;
      // About 4.5 standard deviations of a per-pack rate, sqrt(p/N), plus a small floor: for
      // base/retro, p = 1/6 gives 4.5 x sqrt(1/120000) + 0.001, about 0.014, so the rate must fall
      // between roughly 0.153 and 0.181.
      final var tolerance = 4.5 * Math.sqrt(e.getValue() / PACKS) + 0.001;
      check(Math.abs(got - e.getValue()) <= tolerance,
          e.getKey() + ": " + got + " a pack, odds " + e.getValue());
    }

    // Base refractors per 24-pack box: 1/12 a pack gives 2.0, with 0.15 allowed either way.
    final var perBox = (double) count.getOrDefault("base/refractor", 0) * 24 / PACKS;
    check(Math.abs(perBox - 2.0) < 0.15, perBox + " refractors a box");
    // The regular base print must average more than three of the four cards a pack.
    check(count.getOrDefault("base/unlimited", 0) > PACKS * 3, "at least three base cards a pack");
    helper.succeed();
  }

  @GameTest(template = TEMPLATE)
  public static void boxAndHits(final GameTestHelper helper) {
    final var set = set();
    // boxPacks must give 24 entries and be deterministic: the same seed has to yield an equal
    // list.
    final var seeds = set.boxPacks(7L);
    check(seeds.size() == 24, seeds.size() + " packs in a box");
    check(seeds.equals(set.boxPacks(7L)), "same box seed, same packs");

    final var box = BoosterBoxItem.stack(set, Variant.UNLIMITED, RandomSource.create(3));
    check(!box.isEmpty(), "a hobby box item");

    // Card 1 stands for a plain base card; the first SPORT_ROOKIE and SPORT_INSERT cards in set
    // order stand for their rarities.
    final var veteran = set.card(1);
    final var rookie = set.cards().stream().filter(c -> c.rarity() == Rarity.SPORT_ROOKIE).findFirst().orElseThrow();
    final var insert = set.cards().stream().filter(c -> c.rarity() == Rarity.SPORT_INSERT).findFirst().orElseThrow();
    check(HitTier.byRarity(veteran.rarity(), Variant.UNLIMITED) == HitTier.NONE, "base card: no hit");
    check(HitTier.byRarity(veteran.rarity(), Variant.REFRACTOR).hit(), "refractor: a hit");
    check(HitTier.byRarity(rookie.rarity(), Variant.REFRACTOR) == HitTier.BIG, "rookie refractor: big");
    check(HitTier.byRarity(veteran.rarity(), Variant.RETRO_REFRACTOR) == HitTier.BIG, "Retro/Future Refractor: big");
    check(HitTier.byRarity(insert.rarity(), Variant.UNLIMITED) == HitTier.NICE, "insert: nice");
    check(HitTier.byRarity(insert.rarity(), Variant.REFRACTOR) == HitTier.BIG, "insert refractor: big");
    // Unlike byRarity, of takes two more amounts; with 7500 and 300 even the rookie's regular
    // print must rate HUGE.
    check(HitTier.of(rookie, Variant.UNLIMITED, 7500, 300) == HitTier.HUGE, "dear rookie by value");

    // Pack display order: a pull with no print ranks below Retro/Future, which ranks below a
    // refractor.
    check(PackOpening.rank(new CardSet.Pull(veteran, null))
        < PackOpening.rank(new CardSet.Pull(veteran, Variant.RETRO)), "Retro/Future after base");
    check(PackOpening.rank(new CardSet.Pull(veteran, Variant.RETRO))
        < PackOpening.rank(new CardSet.Pull(veteran, Variant.REFRACTOR)), "refractor after Retro/Future");
    helper.succeed();
  }

  /** Pack and card prices follow the release date and the years after. */
  @GameTest(template = TEMPLATE)
  public static void pricesFollowTheCalendar(final GameTestHelper helper) {
    final var set = set();
    // Dates around the release month: a price below zero means none yet, a pack sells at 300 two
    // months in, and the print has left the shops two and a half years after release.
    check(Market.boosterPrice(LocalDate.of(2000, 6, 1), set, Variant.UNLIMITED) < 0, "no pack before release");
    check(Market.boosterPrice(LocalDate.of(2000, 9, 1), set, Variant.UNLIMITED) == 300L, "$3 while in the shops");
    check(set.print(Variant.UNLIMITED).inStores(LocalDate.of(2000, 9, 1)), "in the shops autumn 2000");
    check(!set.print(Variant.UNLIMITED).inStores(LocalDate.of(2003, 1, 1)), "gone by 2003");
    // Every print of every card must be unpriced before release and priced more than two decades
    // later.
    for (final var c : set.cards()) {
      for (final var v : c.variants()) {
        check(Market.cardPrice(LocalDate.of(2000, 6, 1), c, v) < 0, "#" + c.number() + " not before release");
        check(Market.cardPrice(LocalDate.of(2024, 1, 1), c, v) > 0, "#" + c.number() + " " + v.id() + " priced 2024");
      }
    }
    helper.succeed();
  }

}
