package com.obnerel.tcgpacks.card;

import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The overworld clock's channel: once a second, the sets and products that have come out since
 * the last checked calendar day are read out in chat. The last day is kept in the overworld's
 * saved data.
 *
 * <p>First contact is just recorded — no backlog of release announcements is handed out. A jump
 * backwards or of more than {@link #MAX_JUMP_DAYS} days is recorded silently as well.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class ReleaseNews {
	/** The longest forward jump in days that is still announced. */
	static final int MAX_JUMP_DAYS = 400;
	/** Announcements per check — one release day can hold the whole rotation. */
	static final int MAX_LINES = 6;

	private ReleaseNews() {}

	@SubscribeEvent
	static void onServerTick(final ServerTickEvent.Post event) {
		final var server = event.getServer();
		// Once every 20 ticks, which is one second at the normal tick rate.
		if (server.getTickCount() % 20 != 0) return;

		for (final var line : check(server.overworld())) {
			server.getPlayerList().broadcastSystemMessage(line, false);
		}
	}

	/** Announcement lines for what was released since the last check. */
	static List<Component> check(final ServerLevel overworld) {
		final var today = CalendarAPI.today(overworld);
		// The ledger is stored under this name, so renaming it starts a fresh ledger; its first
		// check is then recorded silently.
		final var data = overworld.getDataStorage().computeIfAbsent(Data.FACTORY, "tcgpacks_release_news");
		final var day = today.toEpochDay();

		// The MIN_VALUE test has to come first. With MIN_VALUE stored, day - data.day would
		// overflow instead of failing the jump check.
		if (data.day == Long.MIN_VALUE || day < data.day || day - data.day > MAX_JUMP_DAYS) {
			data.set(day);
			return List.of();
		}
		if (day == data.day) return List.of();

		// Read the old day before set() overwrites it.
		final var after = LocalDate.ofEpochDay(data.day);
		data.set(day);
		return lines(after, today);
	}

	/** Everything released after {@code after}, up to and including {@code today}. */
	static List<Component> lines(LocalDate after, LocalDate today) {
		// Sets are listed before products, so when the list is cut down, products are dropped
		// first.
		var out = new ArrayList<Component>();
		for (final CardSet set : CardSets.all()) {
			// The window is half-open, (after, today]. With after = Mar 1 and today = Mar 3,
			// releases on Mar 2 and Mar 3 are announced. Mar 1 was already covered by the previous
			// check.
			if (set.release().isAfter(after) && !set.release().isAfter(today)) {
				out.add(Component.translatable("tcgpacks.news.set", set.displayName().withStyle(ChatFormatting.GOLD)));
			}
		}
		for (final SealedProduct product : CardSets.products()) {
			if (product.from().isAfter(after) && !product.from().isAfter(today)) {
				out.add(Component.translatable("tcgpacks.news.product",
					product.displayName().withStyle(ChatFormatting.AQUA),
					Component.translatableWithFallback(product.kindKey(), product.kind())));
			}
		}
		if (out.size() > MAX_LINES) {
			// The summary line takes the place of one kept line, so the total stays at MAX_LINES.
			// For example, 9 lines keep the first 5 plus "4 more".
			final int more = out.size() - MAX_LINES + 1;
			out = new ArrayList<>(out.subList(0, MAX_LINES - 1));
			out.add(Component.translatable("tcgpacks.news.more", more));
		}
		return out;
	}

	/** The ledger — the last day a check ran for, overworld scoped. */
	static final class Data extends SavedData {
		static final Factory<Data> FACTORY = new Factory<>(Data::new, Data::load, null);

		long day = Long.MIN_VALUE;

		static Data load(final CompoundTag tag, final HolderLookup.Provider registries) {
			final var data = new Data();
			// A tag without Day leaves MIN_VALUE, and the next check is treated as first contact.
			if (tag.contains("Day")) data.day = tag.getLong("Day");
			return data;
		}

		void set(final long newDay) {
			this.day = newDay;
			// Without setDirty the new day would not be written back to the save.
			this.setDirty();
		}

		@Override
		public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
			tag.putLong("Day", this.day);
			return tag;
		}
	}
}
