/*
 * Each rarity carries a chat colour, a sort rank and a foil flag. key() lowercases the constant
 * name for datafiles and lang keys, of() reverses it by uppercasing and looking up the constant,
 * and translationKey() builds on key(). Ranks are not unique, since many rarities share a rank,
 * and foil is set apart from rank.
 */
package com.obnerel.tcgpacks.card;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** The rarity an entry in a set can have. */
public enum Rarity {
	// Common families — rank 1-2.
	COMMON(ChatFormatting.GRAY, 1, false),
	UNCOMMON(ChatFormatting.GREEN, 2, false),
	RARE(ChatFormatting.AQUA, 4, false),
	RARE_HOLO(ChatFormatting.GOLD, 4, true),
	/**
	 * Rank 0 puts this below COMMON; BASIC_LAND is the only other rarity at 0.
	 */
	ENERGY(ChatFormatting.DARK_GRAY, 0, false),
	// Special-pull treatments — rank 5-9.
	DOUBLE_RARE(ChatFormatting.LIGHT_PURPLE, 5, true),
	ULTRA_RARE(ChatFormatting.DARK_PURPLE, 6, true),
	ILLUSTRATION_RARE(ChatFormatting.YELLOW, 7, true),
	SPECIAL_ILLUSTRATION_RARE(ChatFormatting.RED, 8, true),
	HYPER_RARE(ChatFormatting.GOLD, 9, true),
	SHINY_RARE(ChatFormatting.DARK_AQUA, 5, true),
	SHINY_ULTRA_RARE(ChatFormatting.BLUE, 7, true),
	ACE_SPEC_RARE(ChatFormatting.DARK_RED, 5, true),
	RARE_HOLO_EX(ChatFormatting.LIGHT_PURPLE, 5, true),
	RARE_HOLO_STAR(ChatFormatting.YELLOW, 7, true),
	RARE_HOLO_SPECIAL(ChatFormatting.DARK_AQUA, 4, true),
	// Sports cards.
	SPORT_BASE(ChatFormatting.GRAY, 1, false),
	/**
	 * Shares rank 2 with UNCOMMON, so sorting by rank alone cannot tell them apart.
	 */
	SPORT_ROOKIE(ChatFormatting.RED, 2, false),
	SPORT_INSERT(ChatFormatting.AQUA, 4, false),
	RARE_HOLO_LVX(ChatFormatting.WHITE, 5, true),
	RARE_SECRET(ChatFormatting.RED, 7, true),
	RARE_PRIME(ChatFormatting.YELLOW, 5, true),
	RARE_HOLO_LEGEND(ChatFormatting.RED, 7, true),
	/**
	 * One of the high ranks without foil, like WHITE_STAR at 7, showing that foil does not follow
	 * from rank.
	 */
	RUNIC_LITHOGRAPH(ChatFormatting.DARK_GREEN, 8, false),
	WHITE_STAR(ChatFormatting.WHITE, 7, false),
	WHITE_DIAMOND(ChatFormatting.WHITE, 5, false),
	RARE_BREAK(ChatFormatting.GOLD, 5, true),
	RARE_SECRET_PLAIN(ChatFormatting.RED, 7, false),
	RARE_HOLO_V(ChatFormatting.LIGHT_PURPLE, 5, true),
	RARE_HOLO_VMAX(ChatFormatting.DARK_PURPLE, 6, true),
	RARE_ULTRA_ALT(ChatFormatting.YELLOW, 8, true),
	RARE_RAINBOW(ChatFormatting.LIGHT_PURPLE, 8, true),
	RARE_RAINBOW_ALT(ChatFormatting.RED, 9, true),
	RARE_HOLO_VSTAR(ChatFormatting.GOLD, 6, true),
	TRAINER_GALLERY(ChatFormatting.AQUA, 5, true),
	TRAINER_GALLERY_ULTRA(ChatFormatting.DARK_AQUA, 6, true),
	TRAINER_GALLERY_SECRET(ChatFormatting.YELLOW, 8, true),
	RARE_HOLO_GX(ChatFormatting.LIGHT_PURPLE, 5, true),
	RARE_PRISM_STAR(ChatFormatting.GOLD, 5, true),
	RARE_RADIANT(ChatFormatting.AQUA, 5, true),
	MEGA_ATTACK_RARE(ChatFormatting.GOLD, 7, true),
	MEGA_HYPER_RARE(ChatFormatting.YELLOW, 9, true),
	ZAPPIKU_RARE(ChatFormatting.YELLOW, 4, true),
	CLASSIC_COLLECTION(ChatFormatting.GOLD, 7, true),
	FUTURISTIC_RARE(ChatFormatting.AQUA, 8, true),
	RGB_RARE(ChatFormatting.LIGHT_PURPLE, 9, true),
	SUPER_RARE(ChatFormatting.BLUE, 5, true),

	BASIC_LAND(ChatFormatting.DARK_GRAY, 0, false),
	ANTIQUE(ChatFormatting.GOLD, 4, false),
	SUBSET_COMMON(ChatFormatting.GRAY, 1, false),
	SUBSET_UNCOMMON(ChatFormatting.GREEN, 2, false),
	SUBSET_ULTRA(ChatFormatting.DARK_PURPLE, 6, true),
	AMAZING_RARE(ChatFormatting.LIGHT_PURPLE, 5, true),
	SHINY_LEGEND(ChatFormatting.DARK_AQUA, 5, true),
	CHARACTER_RARE(ChatFormatting.AQUA, 5, true),

	/**
	 * Rank 9 ties with HYPER_RARE, MEGA_HYPER_RARE, RARE_RAINBOW_ALT and RGB_RARE.
	 */
	ONYX_IVORY_RARE(ChatFormatting.WHITE, 9, true);

	/** The colour the rarity name is drawn in on a card. */
	public final ChatFormatting colour;
	/** Sort order of the rarity. */
	private final int rank;
	/** Whether cards of this rarity are foil. */
	private final boolean foil;

	Rarity(final ChatFormatting colour, final int rank, final boolean foil) {
		this.colour = colour;
		this.rank = rank;
		this.foil = foil;
	}

	/**
	 * Ties are common, so any ordering that must be total needs a second key beyond this value.
	 */
	public int rank() {
		return this.rank;
	}

	public boolean foil() {
		return this.foil;
	}

	/** The key used in set datafiles and lang keys. */
	public String key() {
		// Locale.ROOT keeps the mapping the same under any default locale; RARE_HOLO_EX becomes
		// "rare_holo_ex".
		return this.name().toLowerCase(Locale.ROOT);
	}

	public static Rarity of(final String key) {
		// An unknown key throws IllegalArgumentException from valueOf, and a null key fails on
		// toUpperCase. For example, "rare_holo" maps to RARE_HOLO.
		return Rarity.valueOf(key.toUpperCase(Locale.ROOT));
	}

	/** The lang key of this rarity's name. */
	public String translationKey() {
		// For example, RARE_HOLO gives "tcgpacks.rarity.rare_holo".
		return "tcgpacks.rarity." + this.key();
	}
}
