/*
 * Game tests that hold every sports set to its entry in the steckbriefe.json resource. sportSoll()
 * reads that file and keeps, by set id, the "sport" object of each entry that has one; both tests
 * here and SportCardGameTests use it to know which sets are sports sets. The first test compares
 * each set's metadata, prices, distribution and cards with the counts and print lists in that
 * object, and the second opens seeded packs and compares drawn rates with its "gruppen" table.
 */
package com.obnerel.tcgpacks.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks every sports set against its Steckbrief in "steckbriefe.json":
 * a sports set has to be exactly as its Steckbrief says.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SportPipelineGameTests {
  private static final String TEMPLATE = "gametest_platform";

  /** Packs for the odds, as in the other game tests. */
  private static final int PACKS = 20_000;

  private SportPipelineGameTests() {}

  private static void check(final boolean condition, final String message) {
    if (!condition) {
      throw new GameTestAssertException(message);
    }
  }

  /** The "sport" part of each Steckbrief, by set id. */
  static Map<String, JsonObject> sportSoll() {
    // The resource is read anew on each call. A missing file fails the check inside the try, whose
    // close is skipped for a null resource; a read error becomes a test failure, while Gson parse
    // errors and a non-object top level throw unchecked exceptions.
    try (InputStream in = SportPipelineGameTests.class.getResourceAsStream("/tcgpacks/steckbriefe.json")) {
      check(in != null, "/tcgpacks/steckbriefe.json missing");
      final var all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      final var out = new HashMap<String, JsonObject>();
      for (final var e : all.entrySet()) {
        // Top-level entries that are not objects or have no "sport" member are left out, so only
        // sports sets reach the map.
        if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("sport")) {
          out.put(e.getKey(), e.getValue().getAsJsonObject().getAsJsonObject("sport"));
        }
      }
      return out;
    } catch (final IOException e) {
      throw new GameTestAssertException("steckbriefe.json: " + e);
    }
  }

  private static String groupOf(final CardData c) {
    // Cards without sports data or without a group all fall under the key "base", which both tests
    // use for counts and rate keys.
    return c.sport() == null || c.sport().group() == null ? "base" : c.sport().group();
  }

  /** Every sports set is exactly as its Steckbrief says, card by card. */
  @GameTest(template = TEMPLATE)
  public static void sportSetsMatchTheirSteckbrief(final GameTestHelper helper) {
    final var soll = sportSoll();
    check(!soll.isEmpty(), "at least one sports set");

    for (final var set : CardSets.all()) {
      // The sports flag of every loaded set must agree with whether the file lists it, in both
      // directions.
      check(set.sport() == soll.containsKey(set.id()),
          set.id() + ": sports set exactly when its Steckbrief says so");
    }

    for (final var e : soll.entrySet()) {
      final var id = e.getKey();
      final var s = e.getValue();
      final var set = CardSets.get(id);
      check(set != null, id + " loaded");
      check(set.game().equals(s.get("game").getAsString()), id + ": game " + set.game());
      // Release is compared as text, so "erscheinen" must match the toString form of the release
      // exactly.
      check(set.release().toString().equals(s.get("erscheinen").getAsString()), id + ": release " + set.release());

      final var uvp = s.get("uvp").getAsLong();
      // Release-day box price is packs times the "uvp" value; for a 24-pack box at 300 that is
      // 7200.
      check(set.boosterPrices().at(set.release()) == uvp, id + ": pack at its MSRP on release day");
      check(set.box() != null && set.box().prices().at(set.release()) == uvp * set.box().packs(),
          id + ": box = packs x MSRP on release day");
      check(set.variants().equals(List.of(Variant.UNLIMITED)), id + ": only the regular print as packs");
      // Only a "vertrieb" value of "verkaeuferinnen" marks a set as not in shops; a missing key or
      // any other value means it must be in shops.
      final var sellersOnly = s.has("vertrieb") && "verkaeuferinnen".equals(s.get("vertrieb").getAsString());
      check(set.inShops() != sellersOnly,
          id + ": distribution " + set.distribution() + " as the Steckbrief says");

      final var prints = new HashSet<Variant>();
      // The "drucke" ids give the parallels every non-insert card must have, and the only prints
      // besides the regular one that any card may carry.
      for (final var p : s.getAsJsonArray("drucke")) {
        prints.add(Variant.byId(p.getAsString()));
      }
      final var insertRefractor = new HashSet<String>();
      for (final var g : s.getAsJsonArray("insertRefractor")) {
        insertRefractor.add(g.getAsString());
      }
      // Both objects map a group name to its expected card count; a card whose group is a key of
      // inserts is an insert, and any other must be base or a subset.
      final var inserts = s.getAsJsonObject("inserts");
      final var subsets = s.getAsJsonObject("basisGruppen");

      final var groups = new HashMap<String, Integer>();
      final var codes = new HashSet<String>();
      var base = 0;
      for (final var c : set.cards()) {
        final var si = c.sport();
        final var where = id + " #" + c.number();
        check(si != null && si.player() != null && !si.player().isEmpty(), where + " has a player");
        // Only a name prefix is required here, looser than the exact match the baseball set test
        // asks for.
        check(c.name().startsWith(si.player()), where + " is named after its player");
        // Printed numbers, not insert codes, must be unique across the whole set; add returns
        // false on a repeat.
        check(codes.add(c.printedNumber()), where + ": printed number " + c.printedNumber() + " once");
        final var g = groupOf(c);

        if (inserts.has(g)) {
          check(c.rarity() == Rarity.SPORT_INSERT, where + " is an insert");
          check(si.code() != null, where + " has its printed code");
          // Insert refractors exist exactly for the groups in "insertRefractor": a refractor in an
          // unlisted group fails, as does a missing one in a listed group.
          check(c.has(Variant.REFRACTOR) == insertRefractor.contains(g), where + ": insert refractor as the Steckbrief says");
          for (final var v : c.variants()) {
            check(v == Variant.UNLIMITED || v == Variant.REFRACTOR, where + ": inserts only as refractor");
          }
          groups.merge(g, 1, Integer::sum);
        } else {
          check("base".equals(g) || subsets.has(g), where + ": unknown group " + g);
          check(c.rarity() == (si.rookie() ? Rarity.SPORT_ROOKIE : Rarity.SPORT_BASE), where + " rarity");
          for (final var v : prints) {
            check(c.has(v), where + " has " + v.id());
          }
          if (!"base".equals(g)) {
            groups.merge(g, 1, Integer::sum);
          }
          // Subset cards count toward the base total as well as toward their group; plain base
          // cards count only toward the total.
          base++;
        }
        for (final var v : c.variants()) {
          check(v == Variant.UNLIMITED || prints.contains(v), where + ": print " + v.id() + " not of its brand");
          check(!c.prices(v).isEmpty(), where + " " + v.id() + " priced");
        }
      }
      check(base == s.get("basis").getAsInt(), id + ": " + base + " base cards, Steckbrief " + s.get("basis"));
      // Each listed group must reach its count, an absent group counting as zero; groups outside
      // both lists cannot appear, having already failed the unknown-group check.
      for (final var o : List.of(inserts, subsets)) {
        for (final var g : o.entrySet()) {
          check(groups.getOrDefault(g.getKey(), 0) == g.getValue().getAsInt(),
              id + ": group " + g.getKey() + " " + groups.get(g.getKey()) + " cards, Steckbrief " + g.getValue());
        }
      }
    }
    helper.succeed();
  }

  /** Tens of thousands of sports packs pin down the generated odds. */
  @GameTest(template = TEMPLATE, timeoutTicks = 1200)
  public static void sportPacksFollowTheOdds(final GameTestHelper helper) {
    for (final var e : sportSoll().entrySet()) {
      final var id = e.getKey();
      final var set = CardSets.get(id);
      final var count = new HashMap<String, Integer>();
      // The id's hash is widened to long before multiplying, so each set gets a repeatable stream
      // tied to its id without int overflow; each pack again gets a fresh RandomSource.
      final var random = RandomSource.create(id.hashCode() * 31L);
      for (var n = 0; n < PACKS; n++) {
        for (final var p : set.openPack(RandomSource.create(random.nextLong()))) {
          final var v = p.variantIn(Variant.UNLIMITED);
          check(p.card().has(v), id + " #" + p.card().number() + " drawn as " + v.id());
          count.merge(groupOf(p.card()) + "/" + v.id(), 1, Integer::sum);
        }
      }
      final var want = e.getValue().getAsJsonObject("gruppen");
      // Any drawn key that "gruppen" lacks fails, and every key it lists is checked for rate, with
      // a missing one counted as zero.
      for (final var k : count.keySet()) {
        check(want.has(k), id + ": " + k + " drawn, not in the Steckbrief");
      }
      for (final var w : want.entrySet()) {
        final var soll = w.getValue().getAsDouble();
        final var got = (double) count.getOrDefault(w.getKey(), 0) / PACKS;
        // Same 4.5-sigma band as the baseball test but with a floor of 0.002: a listed rate of
        // 0.01 a pack allows 4.5 x sqrt(0.01/20000) + 0.002, about 0.0052 either way.
        final var tolerance = 4.5 * Math.sqrt(soll / PACKS) + 0.002;
        check(Math.abs(got - soll) <= tolerance,
            id + ": " + w.getKey() + " " + got + " a pack, Steckbrief " + soll);
      }
    }
    helper.succeed();
  }

}
