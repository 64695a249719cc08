package com.obnerel.tcgpacks.card;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Names in lang keys. Cards and teams are keyed by a slug of their name; sets are keyed
 * by their id.
 */
public final class Names {

    private static final Pattern EX = Pattern.compile("\\bEX\\b");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern OTHER = Pattern.compile("[^a-z0-9]+");

    private Names() {
    }

    /**
     * Lowercase slug: an uppercase "EX" and symbols like gender signs, delta and star get
     * words of their own, accents are dropped and everything else becomes underscores.
     */
    public static String slug(String name) {
        // The match is case-sensitive, so "Charzodon EX" becomes "charzodon_ex_caps" while
        // "Charzodon ex" stays "charzodon_ex", and the two never share a key.
        String s = EX.matcher(name).replaceAll(" ex caps ");
        // Symbols get words before the filter below, which would otherwise turn each into an
        // underscore; "♀" and "♂" would then give the same slug. Apostrophes are removed, not
        // underscored, so "Farfetch'd" gives "farfetchd".
        s = s.replace("♀", " f ").replace("♂", " m ").replace("δ", " delta ")
                .replace("☆", " star ").replace("!", " exclamation ").replace("?", " question ")
                .replace("'", "").replace("’", "");
        // NFD splits an accented letter into its base letter and a combining mark, and dropping
        // the marks turns "é" into "e". This has to run before the filter, which would otherwise
        // replace the whole letter.
        s = MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD)).replaceAll("");
        // ROOT keeps the result independent of the default locale. Each run of other characters
        // collapses to one underscore.
        s = OTHER.matcher(s.toLowerCase(Locale.ROOT)).replaceAll("_");
        // Leading and trailing underscores come from padded words like " ex caps " at the end of a
        // name. An empty name, or one of symbols only, gives "".
        int from = 0;
        int to = s.length();
        while (from < to && s.charAt(from) == '_') {
            from++;
        }
        while (to > from && s.charAt(to - 1) == '_') {
            to--;
        }
        return s.substring(from, to);
    }

    public static String cardKey(String name) {
        return "tcgpacks.name." + slug(name);
    }

    public static String setKey(String setId) {
        // Set ids are used as they are, not slugged.
        return "tcgpacks.set." + setId;
    }

    public static String teamKey(String team) {
        return "tcgpacks.team." + slug(team);
    }

    /** The localized name, with the given name standing in when no translation exists. */
    public static MutableComponent card(String name) {
        return Component.translatableWithFallback(cardKey(name), name);
    }

    /** "Team Aqua / Team Magma": every part is translated as its own entry. */
    public static MutableComponent team(String team) {
        // Only " / " with its spaces splits. A name without it is one part.
        String[] parts = team.split(" / ");
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(" / ");
            out.append(Component.translatableWithFallback(teamKey(parts[i]), parts[i]));
        }
        return out;
    }

    public static String eraKey(String era) {
        return "tcgpacks.era." + slug(era);
    }
}
