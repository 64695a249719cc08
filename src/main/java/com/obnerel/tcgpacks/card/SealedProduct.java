package com.obnerel.tcgpacks.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A sealed product of a set: boosters, boxes, single cards, draws from rarity pools, other
 * products, coins and items, in any combination, read from the set's JSON.
 */
public record SealedProduct(
	String id,
	/** The set this product belongs to. */
	CardSet set,
	String kind,
	String name,
	LocalDate from,
	/** `null` for products still in shops today. */
	LocalDate until,
	long msrp,
	/** Day → price-points. */
	PriceSeries prices,
	List<BoosterEntry> boosters,
	List<BoxEntry> boxes,
	List<CardEntry> cards,
	/** The design of the product's coin, if it has one. */
	String coinDesign,
	int coins,
	double markup,
	/** The product's size. */
	float width, float height, float depth,
	List<ProductEntry> products,
	List<DrawEntry> draws,
	/** The coin designs one product unit gives. */
	List<String> coinDesigns,
	boolean supply,
	List<ItemEntry> items,
	/** Sellers-only stock (`distribution: "sellers"`) — not offered in card stores. */
	boolean sellersOnly,
	List<RandomBoosterEntry> randomBoosters
) {
	/** One variant's packs, drawn at random from any set in {@code sets}. */
	public record RandomBoosterEntry(List<String> sets, Variant variant, int count) {}

	/** A generic item shipped with a sealed product. */
	public record ItemEntry(String item, int count) {}

	public record BoosterEntry(String set, Variant variant, int count) {}

	public record BoxEntry(String set, Variant variant, int count) {}

	public record CardEntry(String set, int number, Variant variant, int count) {}

	/** One unit's worth of products; the purchase rolls one of them. */
	public record ProductEntry(List<String> ids, int count) {}

	/**
	 * @param slot  the slot this draw fills, or {@code -1} when it is drawn by rarity without a slot
	 */
	public record DrawEntry(String set, Variant variant, Rarity rarity, int count, int slot) {
		/** A draw without a slot. */
		public DrawEntry(String set, Variant variant, Rarity rarity, int count) {
			// -1 means no slot; bySlot() treats any slot >= 0 as slotted.
			this(set, variant, rarity, count, -1);
		}

		/** Whether this draw fills a slot. */
		public boolean bySlot() { return this.slot >= 0; }
	}

	/** Width, height and depth used when the JSON gives no size. */
	private static final float[] DEFAULT_SIZE = { 15, 20, 5 };

	static SealedProduct read(final CardSet owner, final JsonObject json, final List<SealedProduct> into) {
		// With no contents object, every content list below stays empty.
		final JsonObject c = json.has("contents") ? json.getAsJsonObject("contents") : new JsonObject();
		final var boosters = new ArrayList<BoosterEntry>();
		if (c.has("boosters")) for (final JsonElement e : c.getAsJsonArray("boosters")) {
			final var b = e.getAsJsonObject();
			// Set and count are required here, and a missing one throws. Products, items and
			// random boosters default their count to 1 instead.
			boosters.add(new BoosterEntry(b.get("set").getAsString(),
				Variant.orUnlimited(b.has("variant") ? b.get("variant").getAsString() : null),
				b.get("count").getAsInt()));
		}
		final var boxes = new ArrayList<BoxEntry>();
		if (c.has("boxes")) for (final JsonElement e : c.getAsJsonArray("boxes")) {
			final var b = e.getAsJsonObject();
			boxes.add(new BoxEntry(b.get("set").getAsString(),
				Variant.orUnlimited(b.has("variant") ? b.get("variant").getAsString() : null),
				b.get("count").getAsInt()));
		}
		final var cards = new ArrayList<CardEntry>();
		if (c.has("cards")) for (final JsonElement e : c.getAsJsonArray("cards")) {
			final var k = e.getAsJsonObject();
			cards.add(new CardEntry(k.get("set").getAsString(), k.get("number").getAsInt(),
				Variant.orUnlimited(k.has("variant") ? k.get("variant").getAsString() : null), k.get("count").getAsInt()));
		}
		final var products = new ArrayList<ProductEntry>();
		if (c.has("products")) for (final JsonElement e : c.getAsJsonArray("products")) {
			final var o = e.getAsJsonObject();
			final var ids = new ArrayList<String>();
			for (final JsonElement id : o.getAsJsonArray("ids")) ids.add(id.getAsString());
			// An entry with an empty ids list is dropped, so every kept ProductEntry has at least
			// one id to roll.
			if (!ids.isEmpty()) products.add(new ProductEntry(List.copyOf(ids),
				o.has("count") ? o.get("count").getAsInt() : 1));
		}
		final var draws = new ArrayList<DrawEntry>();
		if (c.has("draws")) for (final JsonElement e : c.getAsJsonArray("draws")) {
			final var d = e.getAsJsonObject();
			final int slot = d.has("slot") ? d.get("slot").getAsInt() : -1;
			// An unknown rarity name throws from Rarity.of and aborts reading the whole product.
			final Rarity rarity = d.has("rarity") ? Rarity.of(d.get("rarity").getAsString()) : null;
			// A draw is kept when it has a rarity, a slot or both. A slot-only draw keeps a null
			// rarity.
			if (rarity == null && slot < 0) continue; // neither a rarity nor a slot to draw by
			draws.add(new DrawEntry(d.get("set").getAsString(),
				Variant.orUnlimited(d.has("variant") ? d.get("variant").getAsString() : null),
				rarity, d.get("count").getAsInt(), slot));
		}
		final var items = new ArrayList<ItemEntry>();
		if (c.has("items")) for (final JsonElement e : c.getAsJsonArray("items")) {
			final var o = e.getAsJsonObject();
			items.add(new ItemEntry(o.get("item").getAsString(), o.has("count") ? o.get("count").getAsInt() : 1));
		}
		final var randomBoosters = new ArrayList<RandomBoosterEntry>();
		if (c.has("randomBoosters")) for (final JsonElement e : c.getAsJsonArray("randomBoosters")) {
			final var o = e.getAsJsonObject();
			final var sets = new ArrayList<String>();
			for (final JsonElement id : o.getAsJsonArray("sets")) sets.add(id.getAsString());
			// An entry with no sets is dropped, so every kept entry names at least one set.
			if (!sets.isEmpty()) randomBoosters.add(new RandomBoosterEntry(List.copyOf(sets),
				Variant.orUnlimited(o.has("variant") ? o.get("variant").getAsString() : null),
				o.has("count") ? o.get("count").getAsInt() : 1));
		}
		// Without a coin object, coinDesign stays "" and coins stays 0.
		String coinDesign = "";
		int coins = 0;
		// Without a list of designs, the single design stands in for it.
		final var designs = new ArrayList<String>();
		if (c.has("coin")) {
			final JsonObject coin = c.getAsJsonObject("coin");
			// A coin without a design falls back to "plain", and a coin without a count means one
			// coin.
			coinDesign = coin.has("design") ? coin.get("design").getAsString() : "plain";
			coins = coin.has("count") ? coin.get("count").getAsInt() : 1;
			if (coin.has("designs")) for (final var d : coin.getAsJsonArray("designs")) designs.add(d.getAsString());
		}
		// When coins is 0, designs stays empty unless the JSON listed designs explicitly.
		if (designs.isEmpty() && coins > 0) designs.add(coinDesign);
		// Cloned so that filling in sizes never changes the shared default array.
		float[] size = DEFAULT_SIZE.clone();
		if (json.has("size")) {
			final JsonArray s = json.getAsJsonArray("size");
			// A partial size keeps the defaults for the rest: [30] gives 30 x 20 x 5. Extra
			// elements are ignored.
			for (int i = 0; i < 3 && i < s.size(); i++) size[i] = s.get(i).getAsFloat();
		}
		// id, kind, name and from are required. until defaults to null and msrp to 0. prices
		// defaults to an empty series, which lets pricedByBoxes() apply. markup defaults to 0.0.
		final var p = new SealedProduct(json.get("id").getAsString(), owner, json.get("kind").getAsString(),
			json.get("name").getAsString(), LocalDate.parse(json.get("from").getAsString()),
			json.has("until") ? LocalDate.parse(json.get("until").getAsString()) : null,
			json.has("msrp") ? json.get("msrp").getAsLong() : 0, CardSet.series(json.has("prices") ? json.getAsJsonArray("prices") : new JsonArray()),
			Collections.unmodifiableList(boosters), Collections.unmodifiableList(boxes),
			Collections.unmodifiableList(cards), coinDesign, coins,
			json.has("markup") ? json.get("markup").getAsDouble() : 0.0, size[0], size[1], size[2],
			Collections.unmodifiableList(products), Collections.unmodifiableList(draws),
			Collections.unmodifiableList(designs),
			json.has("supply") && json.get("supply").getAsBoolean(),
			Collections.unmodifiableList(items),
			json.has("distribution") && "sellers".equals(json.get("distribution").getAsString()),
			Collections.unmodifiableList(randomBoosters));
		// The product is added to the caller's list and also returned.
		into.add(p);
		return p;
	}

	/** Card stores carry this stock only where the owning set does. */
	public boolean inShops() {
		// A product with no owning set is treated as carried wherever it is not sellers-only.
		return !this.sellersOnly && (this.set == null || this.set.inShops());
	}

	public boolean inStores(LocalDate day) {
		// Both ends are inclusive. A null until leaves the product on sale from its from day
		// onward.
		return !day.isBefore(this.from) && (this.until == null || !day.isAfter(this.until));
	}

	public int cardCount() {
		int n = 0;
		// These counts add up each entry's count, not the number of entries.
		for (final CardEntry k : this.cards) n += k.count();
		return n;
	}

	public int boosterCount() {
		int n = 0;
		for (final BoosterEntry b : this.boosters) n += b.count();
		return n;
	}

	/** The number of randomly drawn boosters in one unit. */
	public int randomBoosterCount() {
		int n = 0;
		for (final RandomBoosterEntry e : this.randomBoosters) n += e.count();
		return n;
	}

	/**
	 * The sets a draw for this entry pools over — known sets that have the variant, preferring
	 * those whose print is in stores on the product's release day.
	 */
	public List<CardSet> randomPool(final RandomBoosterEntry e) {
		final var all = new ArrayList<CardSet>();
		final var inShops = new ArrayList<CardSet>();
		for (final String id : e.sets()) {
			final CardSet s = CardSets.get(id);
			// Unknown set ids and sets without the variant are skipped. If none remain, the result
			// is empty, and the caller has to handle that.
			if (s == null || !s.has(e.variant())) continue;
			all.add(s);
			if (s.print(e.variant()).inStores(this.from)) inShops.add(s);
		}
		// If no listed print is in stores on the product's release day, it falls back to every
		// known set that has the variant.
		return inShops.isEmpty() ? all : inShops;
	}

	public int boxCount() {
		int n = 0;
		for (final BoxEntry b : this.boxes) n += b.count();
		return n;
	}

	public int productCount() {
		int n = 0;
		for (final ProductEntry e : this.products) n += e.count();
		return n;
	}

	public int drawCount() {
		int n = 0;
		for (final DrawEntry e : this.draws) n += e.count();
		return n;
	}

	public int itemCount() {
		int n = 0;
		for (final ItemEntry e : this.items) n += e.count();
		return n;
	}

	/** Whether the unit has any sealed contents at all (cards, coins and items alone don't count). */
	public boolean sealedContents() {
		// Loose cards, coins and items alone leave this false.
		return this.boosterCount() > 0 || this.boxCount() > 0 || this.productCount() > 0 || this.drawCount() > 0 || this.randomBoosterCount() > 0;
	}

	/** Priced from its boxes when it has boxes and no price series of its own. */
	public boolean pricedByBoxes() {
		return this.boxes.size() > 0 && this.prices.isEmpty();
	}

	public String translationKey() {
		return "tcgpacks.product." + this.id;
	}

	public MutableComponent displayName() {
		// Falls back to the JSON name when the lang file has no entry for the product.
		return Component.translatableWithFallback(this.translationKey(), this.name);
	}

	public String kindKey() {
		// There may be no entry for this key; ReleaseNews then falls back to the raw kind string.
		return "tcgpacks.product_kind." + this.kind;
	}
}
