package com.obnerel.tcgpacks.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.tcgpacks.item.CardItem;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * One card set: its cards by rarity, its dated price series, its booster slots, its
 * sealed box and its printings.
 *
 * The booster is declared per slot, in draw order:
 *
 *   "slots": [
 *     {"rarity": "common",  "count": 8},
 *     {"rarity": "rare",    "count": 1, "holo": 0.50},
 *     {"rarity": "foil",    "count": 1}
 *   ]
 *
 * Each slot draws uniformly from its rarity's pool; a rare slot with `holo` first
 * rolls that chance to draw a rare holo instead. Packs are drawn from a seed, so a
 * pack's cards can be drawn again from the same seed.
 */
public final class CardSet {
    /** Game tags. */
    public static final String CRITTERS = "critters";
    public static final String DUEL = "duel";
    public static final String ARCANE = "arcane";
    public static final String ANTIQUE = "antique";

    /** Language tag of English sets. */
    public static final String ENGLISH = "en";

    /** Distribution modes; "sellers" sets are not sold in shops. */
    public static final String STORES = "stores";
    public static final String SELLERS = "sellers";

    /** One booster slot. `holoChance` is the chance a rare slot draws a rare holo
     *  instead. A slot may instead carry a `pool`: a weighted choice over
     *  {rarity, variant, weight} entries, each drawing uniformly over that rarity's
     *  cards (narrowed to a group when it names one) and carrying its variant with it. */
    public record Slot(Rarity rarity, int count, double holoChance, List<Option> pool) {
        public Slot(Rarity rarity, int count, double holoChance) {
            this(rarity, count, holoChance, List.of());
        }

        public boolean weighted() { return !pool.isEmpty(); }
    }

    public record Option(Rarity rarity, Variant variant, double weight, String group) {
        public Option(Rarity rarity, Variant variant, double weight) {
            this(rarity, variant, weight, null);
        }
    }

    /** Sports card details: player, team, position, rookie flag, code and group. */
    public record SportInfo(String player, String team, String position,
                            boolean rookie, String code, String group) {
        /** The team's display name, or null without a team. */
        public MutableComponent teamName() { return team == null ? null : Names.team(team); }

        /** The player's display name. */
        public MutableComponent playerName() { return Names.card(player); }
    }

    /** Duel card details: the kind, and a monster's level, attribute, type and stats.
     *  Missing numbers read as -1. */
    public record DuelInfo(String kind, String attribute, int level, String type,
                           int atk, int def) {
        /** Card kinds. */
        public static final String MONSTER = "monster";
        public static final String SPELL = "spell";
        public static final String TRAP = "trap";

        public boolean monster() { return MONSTER.equals(kind); }

        static DuelInfo of(JsonObject o) {
            return new DuelInfo(o.has("kind") ? o.get("kind").getAsString() : MONSTER,
                text(o, "attribute"), number(o, "level"), text(o, "type"),
                number(o, "atk"), number(o, "def"));
        }

        static String text(JsonObject o, String key) {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
        }

        static int number(JsonObject o, String key) {
            // A missing, null or non-numeric value reads as -1.
            return o.has(key) && !o.get(key).isJsonNull()
                    && o.get(key).isJsonPrimitive()
                    && o.get(key).getAsJsonPrimitive().isNumber()
                ? o.get(key).getAsInt() : -1;
        }
    }

    /** Arcane card details: kind (creature unless given), colour, cost, power and
     *  toughness. */
    public record ArcaneInfo(String kind, String colour, int cost, int power, int toughness) {
        public static final String CREATURE = "creature";
        public static final String LAND = "land";

        /** True for creature cards. */
        public boolean creature() { return CREATURE.equals(kind); }

        static ArcaneInfo of(JsonObject o) {
            return new ArcaneInfo(o.has("kind") && !o.get("kind").isJsonNull()
                    ? o.get("kind").getAsString() : CREATURE,
                DuelInfo.text(o, "colour"), DuelInfo.number(o, "cost"),
                DuelInfo.number(o, "power"), DuelInfo.number(o, "toughness"));
        }
    }

    /** Antique card details: what it shows, its year and whether it is a grail. */
    public record AntiqueInfo(String subject, int year, boolean grail) {
        static AntiqueInfo of(JsonObject o) {
            return new AntiqueInfo(DuelInfo.text(o, "subject"), DuelInfo.number(o, "year"),
                o.has("grail") && !o.get("grail").isJsonNull()
                    && o.get("grail").getAsBoolean());
        }
    }

    /** A misprint: its kind, and the share of pulls of the card that come out
     *  misprinted. */
    public record PackError(String kind, double share) {
        public String translationKey() { return "tcgpacks.misprint." + kind; }
    }

    /** An opened pull: the card and the variant it printed at, or null for the pack's
     *  own variant. */
    public record Pull(CardData card, Variant variant) {
        /**
         * A pull without its own variant takes the pack's variant.
         */
        public Variant variantIn(Variant pack) { return variant == null ? pack : variant; }
    }

    /** Pack weight in grams, the extra weight of a holo pack, and the spread. */
    public record Weight(double grams, double holoExtra, double spread) {
        /** True when a holo pack weighs more than a plain one. */
        public boolean telling() { return holoExtra > 0; }
    }

    /** A sealed box: its pack count, holo packs in a normal and in an error box, the
     *  chance of an error box, its prices and its topper card numbers. */
    public record Box(int packs, int holos, int errorHolos, double errorChance,
                      PriceSeries prices, List<Integer> toppers) {
        /** The topper numbers resolved to this set's cards; unknown numbers are skipped. */
        public List<ItemStack> topperCards(CardSet set) {
            List<ItemStack> out = new ArrayList<>();
            for (int nr : toppers) {
                // Unknown numbers are skipped, so a box can show fewer toppers than listed.
                CardData card = set.card(nr);
                if (card != null) out.add(CardItem.stack(card));
            }
            return out;
        }
    }

    /** A printing of the set: when it was in stores, and its booster and box prices. */
    public record Print(Variant variant, java.time.LocalDate from, java.time.LocalDate until,
                        PriceSeries booster, PriceSeries box) {
        public boolean inStores(java.time.LocalDate day) {
            // Both ends are inclusive, and a null until leaves the range open.
            return !day.isBefore(from) && (until == null || !day.isAfter(until));
        }
    }

    /** Sports sets only: the player attached to a card. */
    private final Map<Integer, SportInfo> sport = new HashMap<>();

    /** Duel card details by card number. */
    private final Map<Integer, DuelInfo> duel = new HashMap<>();

    /** Arcane card details by card number. */
    private final Map<Integer, ArcaneInfo> arcane = new HashMap<>();

    /** Antique card details by card number. */
    private final Map<Integer, AntiqueInfo> antique = new HashMap<>();

    /** Non-sports cards only: the card's group key. */
    private final Map<Integer, String> groups = new HashMap<>();

    private final String id, name, game, lang, distribution;
    private final LocalDate release;
    private final boolean modern;
    private final List<Slot> slots = new ArrayList<>();
    /** Motif count of the pack, at least 1. */
    private final int motifs;
    private final PriceSeries booster;
    /** Null when the pack data gives no weight. */
    private final Weight weight;
    private final Box box;

    private final List<CardData> cards = new ArrayList<>();
    private final Map<Rarity, List<CardData>> byRarity = new EnumMap<>(Rarity.class);

    /** The set's printings by variant. Every set carries at least
     *  {@link Variant#UNLIMITED}; the rest come from {@code variants[]} in the set file. */
    private final Map<Variant, Print> prints = new EnumMap<>(Variant.class);

    /** Sealed products listed by the set. */
    private final List<SealedProduct> products = new ArrayList<>();

    /** Sparse per-card data, keyed by card number. */
    private final Map<Integer, String> belongsTo = new HashMap<>();
    private final Map<Integer, String> printed = new HashMap<>();
    /** A card's pattern per overlay variant it has. */
    private final Map<Integer, Map<Variant, String>> patterns = new HashMap<>();
    /** A card's grade row per variant; null entries read as NaN. */
    private final Map<Integer, Map<Variant, double[]>> grades = new HashMap<>();

    /** A card's misprint per error variant it has. */
    private final Map<Integer, Map<Variant, PackError>> packErrors = new HashMap<>();

    public static final int DEFAULT_MOTIFS = 3;
    private static final long ERROR_SALT = 4354685564936845355L;

    CardSet(JsonObject set) {
        // A missing id, name or release makes the get call return null, and the chained call then
        // throws.
        id = set.get("id").getAsString();
        name = set.get("name").getAsString();
        game = set.has("game") ? set.get("game").getAsString() : CRITTERS;
        lang = set.has("lang") ? set.get("lang").getAsString() : ENGLISH;
        distribution = set.has("distribution")
            ? set.get("distribution").getAsString() : STORES;
        release = LocalDate.parse(set.get("release").getAsString());
        modern = set.has("modern") && set.get("modern").getAsBoolean();

        for (var e : set.getAsJsonObject("pack").getAsJsonArray("slots")) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("pool")) {
                List<Option> pool = new ArrayList<>();
                for (var o : s.getAsJsonArray("pool")) {
                    JsonObject op = o.getAsJsonObject();
                    pool.add(new Option(
                        Rarity.of(op.get("rarity").getAsString()),
                        op.has("variant")
                            ? Variant.byId(op.get("variant").getAsString()) : null,
                        op.get("weight").getAsDouble(),
                        op.has("group") ? op.get("group").getAsString() : null));
                }
                // A pool slot has a null rarity and a holo chance of 0. Its rarity must not be
                // read; weighted() decides which path to take.
                slots.add(new Slot(null, s.get("count").getAsInt(), 0,
                    List.copyOf(pool)));
                continue;
            }
            slots.add(new Slot(Rarity.of(s.get("rarity").getAsString()),
                s.get("count").getAsInt(),
                s.has("holo") ? s.get("holo").getAsDouble() : 0));
        }
        JsonObject pack = set.getAsJsonObject("pack");
        // An absent value reads as DEFAULT_MOTIFS, and 0 or a negative value reads as 1.
        motifs = pack.has("motifs")
            ? Math.max(1, pack.get("motifs").getAsInt()) : DEFAULT_MOTIFS;
        JsonObject w = pack.getAsJsonObject("weight");
        // Without a weight object the weight stays null. A missing holoExtra or spread reads as 0,
        // so such a pack is not telling.
        weight = w == null ? null : new Weight(w.get("grams").getAsDouble(),
            w.has("holoExtra") ? w.get("holoExtra").getAsDouble() : 0,
            w.has("spread") ? w.get("spread").getAsDouble() : 0);
        booster = series(set.getAsJsonArray("booster"));
        JsonObject b = set.getAsJsonObject("box");
        box = b == null ? null : new Box(
            b.get("packs").getAsInt(), b.get("holos").getAsInt(),
            b.has("errorHolos") ? b.get("errorHolos").getAsInt() : b.get("holos").getAsInt(),
            b.has("errorChance") ? b.get("errorChance").getAsDouble() : 0,
            series(b.getAsJsonArray("prices")), toppers(b));

        // The unlimited print uses the set's own booster and box; an UNLIMITED entry
        // only moves its dates. Other printings read their own booster and box.
        LocalDate unlimitedFrom = release;
        LocalDate unlimitedUntil = null;
        // This loop must run before the cards loop, because the per-card variant filter below
        // reads prints.
        if (set.has("variants")) for (var e : set.getAsJsonArray("variants")) {
            JsonObject v = e.getAsJsonObject();
            Variant variant = Variant.byId(v.get("id").getAsString());
            // Unknown ids and card-only variants get no printing. Card-only variants are priced
            // per card.
            if (variant == null || variant.cardOnly()) continue;
            // The from date defaults to the release date. A null until means the printing is still
            // in stores.
            LocalDate from = v.has("from") ? LocalDate.parse(v.get("from").getAsString()) : release;
            LocalDate until = v.has("until") ? LocalDate.parse(v.get("until").getAsString()) : null;
            // The booster and box given in an UNLIMITED entry are ignored.
            if (variant == Variant.UNLIMITED) {
                unlimitedFrom = from;
                unlimitedUntil = until;
                continue;
            }
            // A printing without its own box has null box prices. A printing without a booster
            // gets an empty series.
            PriceSeries boxPrices = v.has("box") ? series(v.getAsJsonArray("box")) : null;
            JsonArray boosterPoints = v.has("booster") ? v.getAsJsonArray("booster") : new JsonArray();
            // If a variant is listed twice, the later entry replaces the earlier one.
            prints.put(variant, new Print(variant, from, until, series(boosterPoints), boxPrices));
        }
        // The UNLIMITED printing is put after the loop, so it is present even when variants is
        // absent.
        prints.put(Variant.UNLIMITED, new Print(Variant.UNLIMITED, unlimitedFrom, unlimitedUntil,
            booster, box == null ? null : box.prices()));

        for (var e : set.getAsJsonArray("cards")) {
            JsonObject c = e.getAsJsonObject();
            // Per-card price series for the set's printings and for card-only variants
            Map<Variant, PriceSeries> others = new EnumMap<>(Variant.class);
            JsonObject cv = c.getAsJsonObject("variants");
            if (cv != null) for (var v : cv.entrySet()) {
                Variant variant = Variant.byId(v.getKey());
                // UNLIMITED is left out because the card's own prices series covers it.
                if (variant != null && variant != Variant.UNLIMITED
                    && (prints.containsKey(variant) || variant.cardOnly()))
                    others.put(variant, series(v.getValue().getAsJsonArray()));
            }
            CardData card = new CardData(this, c.get("number").getAsInt(),
                c.get("name").getAsString(),
                Rarity.of(c.get("rarity").getAsString()),
                c.get("category").getAsString(),
                series(c.getAsJsonArray("prices")), others);
            cards.add(card);
            if (c.has("player"))
                sport.put(card.number(), new SportInfo(c.get("player").getAsString(),
                    c.has("team") && !c.get("team").isJsonNull()
                        ? c.get("team").getAsString() : null,
                    c.has("position") && !c.get("position").isJsonNull()
                        ? c.get("position").getAsString() : null,
                    c.has("rookie") && c.get("rookie").getAsBoolean(),
                    c.has("code") ? c.get("code").getAsString() : null,
                    c.has("group") ? c.get("group").getAsString() : null));
            if (c.has("duel") && c.get("duel").isJsonObject())
                duel.put(card.number(), DuelInfo.of(c.getAsJsonObject("duel")));
            if (c.has("arcane") && c.get("arcane").isJsonObject())
                arcane.put(card.number(), ArcaneInfo.of(c.getAsJsonObject("arcane")));
            if (c.has("antique") && c.get("antique").isJsonObject())
                antique.put(card.number(), AntiqueInfo.of(c.getAsJsonObject("antique")));
            // group key of non-sports cards; sports cards keep theirs in SportInfo
            if (!c.has("player") && c.has("group") && !c.get("group").isJsonNull())
                groups.put(card.number(), c.get("group").getAsString());
            if (c.has("belongsTo"))
                belongsTo.put(card.number(), c.get("belongsTo").getAsString());
            if (c.has("printed"))
                printed.put(card.number(), c.get("printed").getAsString());
            if (c.has("patterns")) {
                Map<Variant, String> pat = new EnumMap<>(Variant.class);
                for (var entry : c.getAsJsonObject("patterns").entrySet()) {
                    Variant variant = Variant.byId(entry.getKey());
                    // only overlay variants the card has
                    if (variant != null && variant.overlay() && card.has(variant))
                        pat.put(variant, entry.getValue().getAsString());
                }
                if (!pat.isEmpty()) patterns.put(card.number(), pat);
            }
            if (c.has("grades")) {
                Map<Variant, double[]> rows = new EnumMap<>(Variant.class);
                for (var entry : c.getAsJsonObject("grades").entrySet()) {
                    Variant variant = Variant.byId(entry.getKey());
                    // Unknown variants are skipped. Rows are kept whether or not the card has that
                    // variant.
                    if (variant == null) continue;
                    var a = entry.getValue().getAsJsonArray();
                    double[] row = new double[a.size()];
                    for (int k = 0; k < row.length; k++)
                        row[k] = a.get(k).isJsonNull() ? Double.NaN : a.get(k).getAsDouble();
                    rows.put(variant, row);
                }
                grades.put(card.number(), rows);
            }
            if (c.has("errors")) {
                Map<Variant, PackError> errs = new EnumMap<>(Variant.class);
                for (var entry : c.getAsJsonObject("errors").entrySet()) {
                    Variant variant = Variant.byId(entry.getKey());
                    JsonObject err = entry.getValue().getAsJsonObject();
                    if (variant == null || !variant.error() || !card.has(variant)) continue;
                    errs.put(variant, new PackError(err.get("kind").getAsString(),
                        err.has("share") ? err.get("share").getAsDouble() : 0));
                }
                // Only non-empty maps are stored, so hasPackErrors is true only when some card
                // kept a misprint.
                if (!errs.isEmpty()) packErrors.put(card.number(), errs);
            }
            // A card with inPacks false stays in cards and keeps all its details above, but it
            // never enters byRarity, so packs never draw it.
            if (c.has("inPacks") && !c.get("inPacks").getAsBoolean()) continue;
            byRarity.computeIfAbsent(card.rarity(), r -> new ArrayList<>()).add(card);
        }
        // Products are read last, once cards and printings are filled in.
        if (set.has("products"))
            for (var e : set.getAsJsonArray("products"))
                SealedProduct.read(this, e.getAsJsonObject(), products);
    }

    /** The sealed products listed by this set. */
    public List<SealedProduct> products() { return Collections.unmodifiableList(products); }

    private static List<Integer> toppers(JsonObject b) {
        List<Integer> out = new ArrayList<>();
        if (b.has("toppers")) for (var e : b.getAsJsonArray("toppers"))
            out.add(e.getAsInt());
        return List.copyOf(out);
    }

    static PriceSeries series(JsonArray points) {
        List<LocalDate> dates = new ArrayList<>();
        List<Long> cents = new ArrayList<>();
        for (var p : points) {
            JsonArray a = p.getAsJsonArray();
            // Each point is [date string, cents], with cents read as a long.
            dates.add(LocalDate.parse(a.get(0).getAsString()));
            cents.add(a.get(1).getAsLong());
        }
        return new PriceSeries(dates, cents);
    }

    public String id() { return id; }
    public String name() { return name; }
    /** The translation key for this set's name. */
    public String nameKey() { return Names.setKey(id); }

    /** The set's name in the client's language, falling back to the set file's name. */
    public MutableComponent displayName() {
        return Component.translatableWithFallback(nameKey(), name);
    }

    public String game() { return game; }
    /** True for the critters game. */
    public boolean critters() { return CRITTERS.equals(game); }

    /** True for the duel game. */
    public boolean duel() { return DUEL.equals(game); }

    /** True for the arcane game. */
    public boolean arcane() { return ARCANE.equals(game); }

    /** True for any game other than critters, duel, arcane and antique. */
    public boolean sport() {
        // Any game string outside the four known games counts as sport, including misspellings.
        return !CRITTERS.equals(game) && !DUEL.equals(game) && !ARCANE.equals(game)
            && !ANTIQUE.equals(game);
    }

    /** True for the antique game. */
    public boolean antique() { return ANTIQUE.equals(game); }

    /** The language tag of the set's cards. */
    public String lang() { return lang; }
    public boolean english() { return ENGLISH.equals(lang); }

    /** Where this set is sold: "stores", or "sellers" for sets not sold in shops. */
    public String distribution() { return distribution; }
    public boolean inShops() { return !SELLERS.equals(distribution); }

    /** Whether this set prints plain: modern, non-English, arcane and antique sets do. */
    public boolean plainPrint() { return modern || !english() || arcane() || antique(); }

    /** This card's duel details, or null. */
    public DuelInfo duelInfo(int number) { return duel.get(number); }

    /** This card's arcane details, or null. */
    public ArcaneInfo arcaneInfo(int number) { return arcane.get(number); }

    /** This card's antique details, or null. */
    public AntiqueInfo antiqueInfo(int number) { return antique.get(number); }

    /** This card's group key, or null on sports cards and cards without one. */
    public String groupOf(int number) { return groups.get(number); }

    /** This card's sports details, or null. */
    public SportInfo sportInfo(int number) { return sport.get(number); }

    public LocalDate release() { return release; }

    /** The printings this set has, in release order. Every set carries at least
     *  {@link Variant#UNLIMITED}. */
    public List<Variant> variants() {
        // Sorting makes the order independent of the map's key order.
        List<Variant> out = new ArrayList<>(prints.keySet());
        out.sort(Variant.RELEASE_ORDER);
        return out;
    }

    /** The set's printings plus every variant any of its cards carries, in release
     *  order. */
    public List<Variant> cardVariants() {
        EnumSet<Variant> all = EnumSet.noneOf(Variant.class);
        all.addAll(prints.keySet());
        for (CardData c : cards) all.addAll(c.variants());
        List<Variant> out = new ArrayList<>(all);
        out.sort(Variant.RELEASE_ORDER);
        return out;
    }

    /** True for sets marked modern. */
    public boolean modern() { return modern; }

    /** The booster's own price series, which the unlimited print uses. */
    public PriceSeries boosterPrices() { return booster; }

    /** The card's belongsTo key, or null. */
    public String belongsTo(int number) { return belongsTo.get(number); }

    /** The card's printed key, or null. */
    public String printed(int number) { return printed.get(number); }

    /** The card's pattern at an overlay variant, or null. */
    public String pattern(int number, Variant variant) {
        Map<Variant, String> p = patterns.get(number);
        return p == null ? null : p.get(variant);
    }

    /** The card's grade row at a variant, or null. */
    public double[] gradeRow(int number, Variant variant) {
        Map<Variant, double[]> rows = grades.get(number);
        return rows == null ? null : rows.get(variant);
    }

    /** The printing at a variant, or null if this set has none. */
    public Print print(Variant variant) { return prints.get(variant); }

    /** Whether this set has a printing at the variant. */
    public boolean has(Variant variant) { return prints.containsKey(variant); }

    public boolean hasBoosters() { return !slots.isEmpty(); }

    /** The sealed box, or null for a set without one. */
    public Box box() { return box; }

    /** The cards of one booster drawn from the given random source. */
    public List<CardData> openBooster(RandomSource random) {
        List<CardData> cards = new ArrayList<>();
        for (Pull p : openPack(random)) cards.add(p.card());
        return cards;
    }

    /** Whether the pack of this seed holds a holo card. */
    public boolean holoPack(long packSeed) {
        // The one-argument openPack skips misprint rolls, so a pack's holo status depends only on
        // its seed.
        for (CardData c : openBooster(RandomSource.create(packSeed)))
            if (c.holo()) return true;
        return false;
    }

    /** The pack seeds of a box, shuffled. The box holds {@code holos} holo packs, or
     *  {@code errorHolos} at {@code errorChance}; each pack seed is redrawn up to 200
     *  times until it matches whether that pack should hold a holo. */
    public List<Long> boxPacks(long boxSeed) {
        if (box == null) return List.of();
        RandomSource random = RandomSource.create(boxSeed);
        // The error-box roll is always the first draw of the box stream, even when errorChance is
        // 0. Moving it changes every pack seed of the box.
        int holos = random.nextDouble() < box.errorChance()
            ? box.errorHolos() : box.holos();
        // The holo count is clamped to the pack count. The first holos packs are the holo targets,
        // and the shuffle below spreads them.
        holos = Math.min(holos, box.packs());
        List<Long> seeds = new ArrayList<>();
        for (int i = 0; i < box.packs(); i++) {
            boolean wantHolo = i < holos;
            long seed = random.nextLong();
            // Each check opens a whole booster, so a pack costs up to 200 checks. If none match,
            // the last drawn seed is kept unchecked, and the box can end up with more or fewer
            // holo packs than its target. Redraws consume the box stream, so later seeds depend on
            // earlier ones, but the box is still fixed by boxSeed.
            for (int tries = 0; tries < 200 && holoPack(seed) != wantHolo; tries++)
                seed = random.nextLong();
            seeds.add(seed);
        }
        // The shuffle's Random is seeded from the box stream, so the pack order is reproducible
        // from boxSeed too.
        Collections.shuffle(seeds, new Random(random.nextLong()));
        return seeds;
    }

    /** Pack weight, or null; see {@link Weight}. */
    public Weight weight() { return weight; }

    /** The pack's motif count. */
    public int motifs() { return motifs; }

    /** All cards of the set, in file order. */
    public List<CardData> cards() { return Collections.unmodifiableList(cards); }

    /** A card of this set by number, or null. */
    public CardData card(int number) {
        // This is a linear scan. With duplicate numbers the first card wins, while the
        // number-keyed maps keep the last card's data.
        for (CardData c : cards) if (c.number() == number) return c;
        return null;
    }

    /** The misprint a card has at an error variant, or null. */
    public PackError packError(int number, Variant error) {
        Map<Variant, PackError> errs = packErrors.get(number);
        return errs == null ? null : errs.get(error);
    }

    /** True when any card of the set has a misprint. */
    public boolean hasPackErrors() { return !packErrors.isEmpty(); }

    /** Open the pack of a seed at a printing. Where the set has misprints, each pull
     *  turns into its error variant at the misprint's share, rolled on a second stream
     *  so the drawn cards stay the same. */
    public List<Pull> openPack(long seed, Variant pack) {
        // Cards come from the raw seed, the same stream holoPack uses, so the holo check and the
        // opened pack agree on the cards.
        List<Pull> pulled = openPack(RandomSource.create(seed));
        // The pulls are returned as drawn, and no error stream is created.
        if (packErrors.isEmpty()) return pulled;             // no error in this set at all
        // The salted seed gives a second stream apart from the card stream. Misprint rolls never
        // change which cards are drawn, and the same seed always yields the same misprints.
        RandomSource errors = RandomSource.create(seed ^ ERROR_SALT);
        List<Pull> out = new ArrayList<>(pulled.size());
        for (Pull p : pulled) {
            Variant print = p.variantIn(pack);
            Variant error = Variant.errorOf(print);
            PackError e = error == null ? null : packError(p.card().number(), error);
            // The roll is drawn for every pull, misprint or not, so each pull position always gets
            // the same error roll from a given seed. Skipping it on misses would shift every later
            // card's roll.
            double r = errors.nextDouble();                  // always taken, hit or miss
            out.add(e != null && r < e.share() ? new Pull(p.card(), error) : p);
        }
        return out;
    }

    /** The pulls of one booster, slot by slot. A null {@code variant} means the pack's
     *  own printing. */
    public List<Pull> openPack(RandomSource random) {
        List<Pull> pulled = new ArrayList<>();
        for (Slot slot : slots) {
            for (int i = 0; i < slot.count(); i++) {
                if (slot.weighted()) {
                    Pull p = drawWeighted(slot, random);
                    // drawWeighted gives null when no pool entry has cards. The slot then adds
                    // nothing.
                    if (p != null) pulled.add(p);
                    continue;
                }
                Rarity rarity = slot.rarity();
                // A RARE slot always consumes one nextDouble, even at holoChance 0. Other rarities
                // consume none. Changing this alters every later draw from the same seed.
                if (rarity == Rarity.RARE && random.nextDouble() < slot.holoChance())
                    rarity = Rarity.RARE_HOLO;
                List<CardData> pool = byRarity.getOrDefault(rarity, List.of());
                // An empty pool adds no card and consumes no draw, so a pack can hold fewer cards
                // than its slots count.
                if (!pool.isEmpty()) pulled.add(
                    new Pull(pool.get(random.nextInt(pool.size())), null));
            }
        }
        return pulled;
    }

    /** Weighted choice over a slot's pool, then a uniform draw within the chosen
     *  entry's cards. The entry's variant rides along. Entries with no cards are left
     *  out of the draw. */
    private Pull drawWeighted(Slot slot, RandomSource random) {
        double total = 0;
        // Only entries with cards count toward the total. An entry of weight 3 with no cards
        // leaves the others' shares unchanged.
        for (Option o : slot.pool()) if (!optionPool(o).isEmpty()) total += o.weight();
        // A zero or negative total means nothing can be drawn.
        if (total <= 0) return null;
        // Example: weights 3 and 1 give a total of 4. With r = 3.5, subtracting 3 leaves 0.5, and
        // subtracting 1 leaves -0.5, so the second entry is chosen. If rounding leaves r at or
        // above 0, the last entry with cards is kept.
        double r = random.nextDouble() * total;
        Option chosen = null;
        for (Option o : slot.pool()) {
            if (optionPool(o).isEmpty()) continue;
            chosen = o;
            r -= o.weight();
            if (r < 0) break;
        }
        // chosen is never null here, because a positive total needs at least one entry with cards.
        List<CardData> pool = optionPool(chosen);
        return new Pull(pool.get(random.nextInt(pool.size())), chosen.variant());
    }

    /** The cards a pool entry can draw: its rarity, its group, and where it names a
     *  variant other than UNLIMITED, only cards that have it. Cached per entry. */
    private final Map<Option, List<CardData>> optionPools = new HashMap<>();

    private List<CardData> optionPool(Option o) {
        // The lock guards the HashMap across callers, since the building lambda runs under it.
        synchronized (optionPools) {
            return optionPools.computeIfAbsent(o, k -> {
                List<CardData> out = new ArrayList<>();
                for (CardData c : byRarity.getOrDefault(k.rarity(), List.of())) {
                    // A card whose sport() is non-null uses that group, and other cards use their
                    // group key.
                    String group = c.sport() != null ? c.sport().group() : groupOf(c.number());
                    // Objects.equals also matches null to null. An entry without a group only
                    // takes cards without one, and a grouped entry only takes cards in that group.
                    if (!Objects.equals(k.group(), group)) continue;
                    // A null or UNLIMITED variant takes every card of the rarity and group.
                    if (k.variant() != null && k.variant() != Variant.UNLIMITED
                        && !c.has(k.variant())) continue;
                    out.add(c);
                }
                // The cached list is built from byRarity, so cards left out of packs never appear
                // in it. Equal Option records share one cached entry.
                return List.copyOf(out);
            });
        }
    }

    /** A single uniform draw from one rarity pool, or null when it is empty. */
    public CardData randomCard(Rarity rarity, RandomSource random) {
        List<CardData> pool = byRarity.getOrDefault(rarity, List.of());
        return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
    }

    /** One card drawn from a single slot, or null for an unknown index or an empty
     *  pool. A plain slot draws from its rarity without the holo roll. */
    public CardData drawSlot(int index, RandomSource random) {
        if (index < 0 || index >= slots.size()) return null;
        Slot slot = slots.get(index);
        if (slot.weighted()) {
            Pull p = drawWeighted(slot, random);
            return p == null ? null : p.card();
        }
        // There is no holo roll here, so a RARE slot never yields RARE_HOLO through drawSlot.
        return randomCard(slot.rarity(), random);
    }

    /** The declared booster slots. */
    public List<Slot> slots() { return Collections.unmodifiableList(slots); }
}
