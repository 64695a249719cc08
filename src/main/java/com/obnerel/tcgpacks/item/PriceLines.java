package com.obnerel.tcgpacks.item;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;

/** Tooltip lines about prices and availability. */
public final class PriceLines {
    private PriceLines() {}

    /** Adds the price when there is one; otherwise the release date if it is
     *  still ahead, or a line saying there is no price. */
    public static void add(List<Component> tooltip, Level level, LocalDate release, long price) {
        // Without a level there is no market date, so no line is added.
        if (level == null) return;
        // Zero or a negative price counts as no price.
        if (price > 0) {
            tooltip.add(Component.translatable("tcgpacks.tooltip.value", MoneyAPI.format(price))
                    .withStyle(ChatFormatting.YELLOW));
        } else if (release != null && Market.today(level).isBefore(release)) {
            // The date goes in as three numbers: day, month, year.
            tooltip.add(Component.translatable("tcgpacks.tooltip.unreleased",
                            release.getDayOfMonth(), release.getMonthValue(), release.getYear())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tcgpacks.tooltip.no_price").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Once the print is out, tells whether stores still sell it or only
     *  collectors have it. */
    static void stores(List<Component> tooltip, Level level, CardSet set, Variant variant) {
        CardSet.Print print = set.print(variant);
        // A variant this set was never printed in gets no line, and neither does a print before
        // its start date.
        if (level == null || print == null || Market.today(level).isBefore(print.from())) return;
        tooltip.add((Market.inStores(level, set, variant)
                        ? Component.translatable("tcgpacks.tooltip.in_stores")
                        : Component.translatable("tcgpacks.tooltip.collectors"))
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    /** The same line for a sealed product. */
    static void stores(List<Component> tooltip, Level level, SealedProduct product) {
        if (level == null || product == null || Market.today(level).isBefore(product.from())) return;
        tooltip.add((Market.inStores(level, product)
                        ? Component.translatable("tcgpacks.tooltip.in_stores")
                        : Component.translatable("tcgpacks.tooltip.collectors"))
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    /** One line listing the prices of the card's other variants; nothing if
     *  none of them has a price. */
    static void otherPrints(List<Component> tooltip, Level level, CardData card, Variant own) {
        if (level == null) return;
        MutableComponent line = null;
        for (Variant v : card.variants()) {
            // The card's own variant is left out, since its price is on another line.
            if (v == own) continue;
            long price = Market.cardPrice(level, card, v);
            // Unpriced variants are skipped, so the line exists only if at least one other variant
            // has a price.
            if (price <= 0) continue;
            Component part = Component.translatable("tcgpacks.tooltip.other_print",
                    v.label(card.set()), MoneyAPI.format(price));
            // Parts are joined with " · "; two priced variants give "A · B".
            line = line == null ? Component.empty().append(part)
                    : line.append(" · ").append(part);
        }
        if (line != null) tooltip.add(line.withStyle(ChatFormatting.DARK_GRAY));
    }
}
