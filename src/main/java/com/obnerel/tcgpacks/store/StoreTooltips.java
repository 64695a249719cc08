package com.obnerel.tcgpacks.store;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Shared help lines for the store fixtures' item tooltips. */
public final class StoreTooltips {
    private StoreTooltips() {
    }

    /** Appends "block.tcgpacks.<block>.tooltip.1..lines" as gray lines. */
    public static void add(List<Component> tooltip, String block, int lines) {
        for (int i = 1; i <= lines; i++) {
            tooltip.add(Component.translatable(
                    "block.tcgpacks." + block + ".tooltip." + i).withStyle(ChatFormatting.GRAY));
        }
    }
}
