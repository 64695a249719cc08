package com.obnerel.tcgpacks.seller;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The selling counterpart of {@link com.obnerel.tcgpacks.retail.RetailAPI}: other mods register a {@link Source} that
 * offers items for sale and prices them.
 */
public final class SellerAPI {

	/** What one query asks of every source. */
	public record Request(MinecraftServer server, String sport, LocalDate day, double level, long maxValue,
	                      RandomSource random, UUID seller, Set<String> taken) {
	}

	/** One offered item and its value; the item is copied on construction. */
	public record Offer(ItemStack item, long value) {

		public Offer {
			// The copy keeps later changes to the caller's stack out of the offer. A null item
			// throws here.
			item = item.copy();
		}
	}

	/** What one registered source offers, prices, sells and releases. */
	public interface Source {
		@Nullable
		Offer offer(Request request);

		/** This source's key for a stack, or null when it is not this source's item. */
		@Nullable
		String key(ItemStack stack);

		long value(LocalDate day, ItemStack stack);

		ItemStack sold(MinecraftServer server, UUID seller, ItemStack item, @Nullable ServerPlayer player);

		void released(MinecraftServer server, UUID seller, ItemStack item);
	}

	/** A source and the id it was registered under. */
	public record Registered(ResourceLocation id, Source source) {
	}

	/**
	 * A LinkedHashMap keeps registration order for sources(). Replacing an id keeps that id's
	 * original place in the order.
	 */
	private static final Map<ResourceLocation, Registered> SOURCES = new LinkedHashMap<>();

	private SellerAPI() {
	}

	/** Installs a source, replacing one registered under {@code id}. */
	public static synchronized void register(ResourceLocation id, Source source) {
		// The id is stored with the source, so callers of sources() see which id each entry was
		// registered under.
		SOURCES.put(id, new Registered(id, source));
	}

	/** Removes one by id, a no-op when absent. */
	public static synchronized void unregister(ResourceLocation id) {
		SOURCES.remove(id);
	}

	/** All registered sources, in registration order. */
	public static synchronized List<Registered> sources() {
		// This is a snapshot: registering or unregistering afterwards does not change a list
		// already returned.
		return Collections.unmodifiableList(new ArrayList<>(SOURCES.values()));
	}

	@Nullable
	public static synchronized Registered source(ResourceLocation id) {
		return SOURCES.get(id);
	}

	/** Whether no source is registered. */
	public static synchronized boolean isEmpty() {
		return SOURCES.isEmpty();
	}
}
