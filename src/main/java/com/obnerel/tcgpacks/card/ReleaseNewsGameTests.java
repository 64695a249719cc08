package com.obnerel.tcgpacks.card;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The release-news formatter against the real card databases. The tick broadcast itself is not
 * driven here.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ReleaseNewsGameTests {
	private ReleaseNewsGameTests() {}

	private static boolean has(final List<Component> lines, final String key) {
		// Only the top-level component's translation key is compared; nested arguments are not
		// searched.
		return lines.stream().anyMatch(c -> c.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
	}

	@GameTest(template = "gametest_platform")
	public static void releasesAreAnnounced(final GameTestHelper helper) {
		// Takes whichever set iterates first. With no sets at all, next() throws
		// NoSuchElementException.
		final var set = CardSets.all().iterator().next();

		// The release day itself is the announcement day.
		final var day = ReleaseNews.lines(set.release().minusDays(1), set.release());
		if (!has(day, "tcgpacks.news.set")) throw new GameTestAssertException("no line on the release day of " + set.id());

		// A day before it, nothing — release days are not early.
		final var before = ReleaseNews.lines(set.release().minusDays(2), set.release().minusDays(1));
		// Matched by the set's display name rather than the key, because other sets released that
		// day may legitimately produce set lines.
		if (before.stream().anyMatch(c -> c.getString().contains(set.displayName().getString()))) {
			throw new GameTestAssertException("announced a day early: " + set.id());
		}

		// Ten years of releases in one go come out as a summary, not a wall.
		final var decade = ReleaseNews.lines(set.release().minusDays(1), set.release().plusYears(10));
		if (decade.size() > ReleaseNews.MAX_LINES || !has(decade, "tcgpacks.news.more")) {
			throw new GameTestAssertException("ten years of releases not summed up: " + decade.size() + " lines");
		}
		helper.succeed();
	}
}
