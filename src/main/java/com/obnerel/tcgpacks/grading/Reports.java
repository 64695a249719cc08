/*
 * Turns a grading Condition into chat or tooltip lines and formats grade ranges using
 * Grades.format. analysis builds a headline with the condition tier and estimate, then one line of
 * the four sub-grade ranges, then optional lines for a misprint and for a bought card.
 */
package com.obnerel.tcgpacks.grading;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Shared rendering of condition reports and grade ranges. */
public final class Reports {

    private Reports() {}

    /** A grade range as text; equal ends collapse to a single grade. */
    public static String range(int low, int high) {
        // Different ends are joined by an en dash: low 8 and high 9 give both formatted grades
        // with a dash between.
        return low == high ? Grades.format(low)
                : Grades.format(low) + "\u2013" + Grades.format(high);
    }

    /**
     * The condition report as chat/tooltip lines.
     */
    public static List<Component> analysis(Condition c) {
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable("tcgpacks.condition.line",
                Component.translatable(c.tier().translationKey()),
                range(c.estimateLow(), c.estimateHigh())).withStyle(ChatFormatting.AQUA));
        MutableComponent subs = Component.empty();
        // Four sub-grades, indexed 0 to 3 into Grades.SUBS for their keys, separated by a middle
        // dot with none before the first.
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                subs.append(" \u00b7 ");
            }
            subs.append(Component.translatable("tcgpacks.grade.sub." + Grades.SUBS[i],
                    range(c.low(i), c.high(i))));
        }
        out.add(subs.withStyle(ChatFormatting.GRAY));
        // The misprint line appears only when the condition names a misprint kind.
        Misprint m = c.misprintKind();
        if (m != null) {
            out.add(Component.translatable("tcgpacks.tooltip.one_off",
                            Component.translatable(m.translationKey()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (c.bought()) {
            out.add(Component.translatable("tcgpacks.condition.bought")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return out;
    }
}
