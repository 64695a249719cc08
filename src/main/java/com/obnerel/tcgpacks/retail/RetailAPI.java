package com.obnerel.tcgpacks.retail;

import com.obnerel.money.api.AccountId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The sellable-goods surface: other mods register a {@link GoodsProvider} for the item stacks they sell, and the shop
 * asks it for a stack's key, price, name and category. Where more than one provider answers one stack, registration
 * order decides, first wins.
 */
public final class RetailAPI {

	/** What one registered provider sells. */
	public interface GoodsProvider {

		/**
		 * This provider's key for a stack, or null to leave it alone. Keys must not contain {@code |} (the line
		 * format); such keys are ignored.
		 */
		@Nullable
		String key(ItemStack stack);

		/** The price of a key that {@link #key} issued. */
		long price(Level level, String key);

		/** A key's display name. */
		Component name(String key);

		/** The section this provider's goods file under. */
		default String category() {
			return "goods";
		}

		/**
		 * Called when a stack of this provider's goods was sold for {@code paid}; the caller clamps the answer to
		 * the range 0 to {@code paid}. The default answers 0.
		 */
		default long sold(MinecraftServer server, AccountId account, ItemStack stack, long paid) {
			return 0L;
		}
	}

	/** A provider id and the key it issued for a stack. */
	public record Goods(ResourceLocation provider, String key) {

		/** The line form, {@code provider|key}, read back by {@link RetailAPI#parse}. */
		public String ext() {
			return provider + "|" + key;
		}
	}

	/**
	 * A LinkedHashMap keeps registration order, which is the "first wins" order in goods().
	 * Re-registering an existing id replaces the provider but keeps the id's original place in
	 * that order.
	 */
	private static final Map<ResourceLocation, GoodsProvider> PROVIDERS = new LinkedHashMap<>();

	private RetailAPI() {
	}

	/** Installs a provider, replacing one registered under {@code id}. */
	public static synchronized void register(ResourceLocation id, GoodsProvider provider) {
		PROVIDERS.put(id, provider);
	}

	/** Removes one by id, a no-op when absent. */
	public static synchronized void unregister(ResourceLocation id) {
		PROVIDERS.remove(id);
	}

	/** All registered providers, in registration order. */
	public static synchronized List<ResourceLocation> providers() {
		return Collections.unmodifiableList(new ArrayList<>(PROVIDERS.keySet()));
	}

	@Nullable
	public static synchronized GoodsProvider provider(ResourceLocation id) {
		return PROVIDERS.get(id);
	}

	/**
	 * The goods a stack answers to, or null when the stack is empty or no provider issues a usable key for it.
	 * Registration order decides among providers, first wins.
	 */
	@Nullable
	public static Goods goods(ItemStack stack) {
		if (stack.isEmpty()) return null;
		List<Map.Entry<ResourceLocation, GoodsProvider>> all;
		synchronized (RetailAPI.class) {
			// The entries are copied under the lock and the providers are called outside it. A
			// provider that registers or unregisters from inside key() then neither holds up the
			// registry nor disturbs this loop.
			all = new ArrayList<>(PROVIDERS.entrySet());
		}
		for (Map.Entry<ResourceLocation, GoodsProvider> e : all) {
			String key = e.getValue().key(stack);
			// An empty key, or one with a bar, is passed over and the next provider is asked.
			// Neither could come back through parse() as the same goods.
			if (key != null && !key.isEmpty() && key.indexOf('|') < 0) return new Goods(e.getKey(), key);
		}
		return null;
	}

	/**
	 * The line-format round trip: a {@link Goods#ext()} string back to its goods, or null for anything that is not a
	 * well-formed goods reference.
	 */
	@Nullable
	public static Goods parse(String ext) {
		// The string splits at the first bar. A missing bar (-1) or a bar in first place (0, an
		// empty id) yields null.
		int bar = ext == null ? -1 : ext.indexOf('|');
		ResourceLocation id = bar <= 0 ? null : ResourceLocation.tryParse(ext.substring(0, bar));
		// A bar in last place means an empty key, which goods() never issues, so it is rejected
		// too. For example, "tcgpacks:x|abc" gives provider tcgpacks:x and key "abc".
		return id == null || bar + 1 >= ext.length() ? null : new Goods(id, ext.substring(bar + 1));
	}

	/** The goods' price from its provider, or -1 when the provider is not registered. */
	public static long price(Level level, Goods goods) {
		GoodsProvider p = provider(goods.provider());
		// -1 is the "no provider" sentinel, so callers must test for it before treating the result
		// as a price.
		return p == null ? -1 : p.price(level, goods.key());
	}

	/** The goods' name, or the key itself when the provider is not registered. */
	public static Component name(Goods goods) {
		GoodsProvider p = provider(goods.provider());
		return p == null ? Component.literal(goods.key()) : p.name(goods.key());
	}

	/** The goods' section (see {@link GoodsProvider#category}), or "" when the provider is not registered. */
	public static String category(Goods goods) {
		GoodsProvider p = provider(goods.provider());
		return p == null ? "" : p.category();
	}

	/**
	 * Tells the provider of a sold stack about the sale and returns its answer clamped to 0 to {@code paid}, or 0 when
	 * no provider sells the stack.
	 */
	public static long sold(MinecraftServer server, AccountId account, ItemStack stack, long paid) {
		Goods goods = goods(stack);
		GoodsProvider p = goods == null ? null : provider(goods.provider());
		// The provider is found again from the stack, so the first provider that answers the stack
		// now gets the sale. With paid 30, an answer of 50 becomes 30 and an answer of -5 becomes
		// 0.
		return p == null ? 0 : Math.max(0, Math.min(paid, p.sold(server, account, stack, paid)));
	}
}
